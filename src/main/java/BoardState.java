import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BoardState {

    BoardState next;
    BoardState prevByPriority;
    static BoardState head;
    BoardState nextByZ;
    BoardState prevByZ;
    static BoardState headByZ;
    int objectType = -1;
    int layoutId;
    int status;
    int dataFlags;
    int lives = 3;
    int depth;
    int priority;
    short[] attributes;
    int[] counters = new int[15];
    static int[] scratch = new int[32];
    Sprite sprite;
    SoundPlayer animPlayer;
    BoardState child;
    static BoardState player;
    static BoardState[] shotPool;
    static BoardState target;
    public static int nextShotSlot;
    public static int shotSlot;
    public static int level;
    public static BoardState leftPointer;
    public static BoardState rightPointer;
    public static int ringsAtDeath;
    public static boolean paused;
    public static boolean paused2;
    int posX;
    int posY;
    int velocity;
    int velocityY;
    int moveX;
    int moveY;
    int animOffsetX;
    int animOffsetY;
    int goalX;
    int goalY;
    int[] bounds = new int[4];
    int[] sweptBounds = new int[4];
    static int[] offsetRect = new int[4];
    static int[] bestExtents = new int[4];
    static int[] collisionBuffer = new int[4];
    int pathNodeId;
    public static boolean noDropHpCheat;
    public static boolean noHurtCheat;
    public static int debugPage;
    public static int keyUpLeft = 7;
    public static int keyDownLeft = 13;
    public static int keyDownRight = 15;
    public static int keyUpRight = 9;
    public static int keyUp = 1;
    public static int keyDown = 2;
    public static int keyJump = 6;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean jumpHeld;
    public static boolean upLeftPressed;
    public static boolean upRightPressed;
    public static boolean upLeftHeld;
    public static boolean upRightHeld;
    public static boolean downLeftHeld;
    public static boolean downRightHeld;
    public static boolean downLeftPressed;
    public static boolean downRightPressed;
    public static boolean fireKeyPressed;
    public static boolean fireKeyHeld;
    public static boolean forcedKnockback;
    public static int forcedKnockbackLeft;
    public static boolean disabled;
    public static int count;
    public static int activeKey;
    public static int[] ammoCounts = new int[10];
    public static int blinkTimer;
    public static BoardState usableObject;
    public static boolean bonusReady;
    public static BoardState swingAnchor;
    private static int powerUp;
    public static boolean inWater;
    public static int waterSurfaceY;
    public static int switchState;
    public static int orbitAngle;
    public static int zoneSwitchValue;
    public static boolean checkpointFading;
    public static int effectTimer;
    public static int powerUpEnergy;
    public static int energyTickTime;
    public static int entityCount;
    public static boolean turnFramePending;
    public static BoardState activeSprite;
    public static int queuedKey;
    public static long queuedKeyTime;
    public static BoardState targetActor;
    public static short messageY;
    public static int trailIndex;
    public static int[] trailBuffer = new int[15];
    public static int levelDataCount;
    public static int[] comboFlags = new int[15];
    public static int historyIndex;
    public static int[] historyBuffer = new int[25];
    static int backgroundOffsetX;
    static int backgroundOffsetY;
    static int[] swarmX = new int[60];
    static int[] swarmY = new int[60];
    static boolean debugFreeMove;
    static int debugMoveStep = 4096;
    public static int[][] spriteQueue = new int[64][8];
    public static int spriteQueueCount;
    static BoardState cameraZone;
    static BoardState templateZone;
    static int cameraLeft;
    static int cameraTop;
    static int maxSpeedX;
    static int maxSpeedY;
    static BoardState followSubject;
    static BoardState enemySprite;
    static BoardState bulletSprite;
    static boolean autoScroll;
    static int autoScrollSpeed;
    static int autoScrollX;
    public static int shakeSign;
    public static int shakeX;
    public static int shakeY;
    static int[] targetCounts;
    public int category;
    public int actionId;
    public int previousState;
    public int nextState;
    public int[] stateRecords;
    public int stateIndex;
    public int stateDuration;
    public int stateTime;
    public static int remappedCategory;
    public static int remappedActionId;
    public int[] sequenceTable;
    public int sequenceHeader;
    public int sequenceEntry;
    int contactMask;
    int flagBits;
    int contactId;
    int supportId;
    int lastSupportId;
    int lastContactId;
    int lastHighFlags;
    static int[] eventQueue = new int[20];
    static int eventCount = 0;
    static int contactPasses = 0;
    static final int[] cornerOffsetX = new int[]{128, -128, 128, -128};
    static final int[] cornerOffsetY = new int[]{-128, -128, 128, 128};
    private static final short[] stepOffsetX = new short[]{1, 1, 0, 0};
    private static final short[] stepOffsetY = new short[]{1, 1, -1, -1};
    static final int[] neighborOffsets = {-1, 0, 0, -1, 1, 0, 0, 1};
    static final int[] autoTileTable = new int[]{4, 264, 7, 261, 8, 1, 5, 6, 519, 773, 0, 258, 517, 518, 2, 3};

    private void syncAnimation() {
        if ((this.dataFlags & 256) != 0) {
        } else {
            if (hasDataFlag(8)) {
                animOffsetX = BaseCanvas.toFixed(getOffsetX());
                animOffsetY = BaseCanvas.toFixed(getOffsetY());
            }
            if (animPlayer != null && !hasStatus(262144)) {
                int previousAnimation = animPlayer.animId;
                int previousFrame = animPlayer.frame;
                // Status 512 stores the animation and frame from before this tick's update in
                // counters 12 and 11.
                if (hasStatus(512)) {
                    counters[12] = previousAnimation;
                    counters[11] = previousFrame;
                }
                // restart a looping animation once it has run out
                if (hasStatus(32768) && isAnimationDone()) {
                    animPlayer.setAnimation(previousAnimation, 1);
                }
                animPlayer.update(GameScreen.frameStep);
                updateBounds();
                // A frame number lower than before the update means the animation wrapped, so the
                // tracked offsets start again from zero.
                if (hasDataFlag(8) && animPlayer.frame < previousFrame) {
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
        if (templateZone == null) {
            cameraZone = getTemplate();
        }
        for (int i = 0; i < GameScreen.layoutCount; i++) {
            short[] layout;
            if ((layout = GameScreen.levelLayouts[i]) != null) {
                int visible = 0;
                // 12352 is 8192 + 4096 + 64. A layout that is already live (4096), marked removed
                // (8192) or has bit 64 set is not instantiated again.
                if ((layout[4] & 12352) == 0 && hitTest(layout, BaseCanvas.toFixed(layout[2]), BaseCanvas.toFixed(layout[3]))) {
                    visible = 1;
                }
                // Clearing 8192 once such a layout is out of view lets it spawn again when it next
                // comes into view. The listed types keep the mark.
                if ((layout[4] & 8192) != 0 && layout[0] != 21 && layout[0] != 11 && layout[0] != 13 && layout[0] != 3 && layout[0] != 4 && layout[0] != 40 && layout[0] != 5 && !hitTest(layout, BaseCanvas.toFixed(layout[2]), BaseCanvas.toFixed(layout[3]))) {
                    layout[4] &= -8193;
                }
                if (visible != 0) {
                    if (layout[0] == 11) {
                        // A type-11 layout in state 2 moves to state 1 only when claimSlot
                        // succeeds.
                        if (layout[6] == 2 && claimSlot(layout[2], layout[3], false, false)) {
                            layout[6] = 1;
                        }
                    }
                    instantiate(layout);
                }
            }
        }
    }

    private static boolean hitTest(short[] layout, int locationX, int locationY) {
        // Type 1, types 200 and up, and the layout whose id equals the template's layoutId are
        // always treated as visible.
        if (layout[0] == 1 || layout[0] >= 200 || layout[1] == getTemplate().layoutId) {
            return true;
        }
        if (layout[0] == 23 || layout[0] == 24 || layout[0] == 68) {
            return true;
        }
        if (layout[0] == 91 || (layout[0] == 0 && (layout[13] & 4) != 0)) {
            return true;
        }
        boolean visible;
        if (layout[0] == 0 || layout[0] == 37) {
            // type 37 keeps its size data two slots further on
            int shift = 0;
            if (layout[0] == 37) {
                shift = 2;
            }
            visible = isRectVisible(locationX, locationY,
                    BaseCanvas.toFixed(layout[10 + shift]) * layout[8 + shift],
                    BaseCanvas.toFixed(layout[11 + shift]) * layout[9 + shift]);
        } else if (layout[0] == 3 && layout[1] != templateZone.layoutId && player != null) {
            // Type 3 counts as visible only while the player's position lies inside the layout's
            // rectangle.
            bestExtents[0] = BaseCanvas.toFixed(layout[2]);
            bestExtents[1] = BaseCanvas.toFixed(layout[3]);
            bestExtents[2] = BaseCanvas.toFixed(layout[2] + layout[6]);
            bestExtents[3] = BaseCanvas.toFixed(layout[3] + layout[7]);
            // With layout flag 8 and a nonzero slot 8, the bottom grows by 12288. If the height is
            // under 320, the top is then set 81920 above the new bottom.
            if ((layout[12] & 8) != 0 && layout[8] != 0) {
                bestExtents[3] += 12288;
                if (layout[7] < 320) {
                    bestExtents[1] = bestExtents[3] - 81920;
                }
            }
            visible = pointInRect(player.posX, player.posY, bestExtents);
        } else if (layout[0] == 19) {
            visible = isRectVisible(locationX, locationY, BaseCanvas.toFixed(layout[6]), BaseCanvas.toFixed(layout[7]));
        } else if (layout[0] == 4) {
            visible = isRectVisible(locationX, locationY, BaseCanvas.toFixed(layout[6]), BaseCanvas.toFixed(layout[7]));
        } else if (layout[0] == 61) {
            visible = isRectVisible(locationX, locationY, BaseCanvas.toFixed(layout[7]), BaseCanvas.toFixed(layout[8]));
        } else if (layout[0] == 2) {
            visible = isRectVisible(locationX + BaseCanvas.toFixed(layout[8]),
                    locationY + BaseCanvas.toFixed(layout[9]),
                    BaseCanvas.toFixed(layout[10]),
                    BaseCanvas.toFixed(layout[11]));
        } else if (layout[0] == 33) {
            visible = isRectVisible(locationX, locationY, BaseCanvas.toFixed(layout[10]) * layout[9], 0);
        } else if (layout[0] == 51) {
            visible = isRectVisible(locationX, locationY, BaseCanvas.toFixed(layout[7]), BaseCanvas.toFixed(layout[8]));
        } else if (layout[0] == 29 || layout[0] == 30 || layout[0] == 65) {
            visible = isShapeVisible(layout);
        } else if (layout[0] == 53) {
            visible = isRectVisible(BaseCanvas.toFixed(layout[2]),
                    BaseCanvas.toFixed(layout[3]),
                    BaseCanvas.toFixed(layout[9]),
                    BaseCanvas.toFixed(layout[10]));
        } else if (layout[0] == 18) {
            visible = isRectVisible(BaseCanvas.toFixed(layout[2]),
                    BaseCanvas.toFixed(layout[3]),
                    BaseCanvas.toFixed(layout[12]),
                    BaseCanvas.toFixed(layout[13]));
        } else if (layout[0] == 35) {
            visible = isRectVisible(BaseCanvas.toFixed(layout[2]),
                    BaseCanvas.toFixed(layout[3]),
                    BaseCanvas.toFixed(layout[15]),
                    BaseCanvas.toFixed(layout[16]));
        } else if (layout[0] == 59) {
            // Type 59 is widened by 61440 on each side, so its width is (width + 61440) * 2.
            visible = isRectVisible(BaseCanvas.toFixed(layout[2]) - 61440,
                    BaseCanvas.toFixed(layout[3]),
                    (BaseCanvas.toFixed(layout[8]) + 61440) * 2,
                    BaseCanvas.toFixed(layout[9]));
        } else if (layout[0] == 64) {
            visible = isRectVisible(BaseCanvas.toFixed(layout[2]),
                    BaseCanvas.toFixed(layout[3]),
                    BaseCanvas.toFixed(layout[12]),
                    BaseCanvas.toFixed(layout[13]));
        } else if (layout[0] == 60) {
            // Type 60 uses a square of side slot8 * slot9 centred on its position.
            int size = BaseCanvas.toFixed(layout[8] * layout[9]);
            visible = isRectVisible(locationX - (size >> 1), locationY - (size >> 1), size, size);
        } else if ((layout[5] & 1024) != 0) {
            // This is a fixed 480 by 640 box centred on the position.
            visible = isRectVisible(locationX - 240, locationY - 320, 480, 640);
        } else {
            visible = isPointVisible(locationX, locationY);
        }
        return visible;
    }

    public static int getGroup(short[] layout) {
        short spriteIndex = -1;
        if (layout[0] == 0) {
            spriteIndex = layout[7];
        } else if (layout[0] < 200) {
            // Negative typeGroups entries mean the type has no sprite group. Types 200 and up
            // always return -1.
            if (GameScreen.typeGroups[layout[0]] >= 0) {
                spriteIndex = GameScreen.typeGroups[layout[0]];
            }
        }
        return spriteIndex;
    }

    public static long flagsForType(int type) {
        long typeBits = 0;
        if (type != -1) {
            // Java masks a long shift count to six bits, so type 65 sets the same bit as type 1.
            // Type -1 sets no bit of its own, and the extra bits below are added only for the
            // listed types.
            typeBits = 1L << type;
        }

        if (type == 1) {
            typeBits |= 8;
            typeBits |= 4096;
        } else if (type == 30) {
            typeBits |= 1L << 31;
            typeBits |= 1L << 54;
        } else if (type == 40) {
            typeBits |= 1L << 33;
        } else if (type == 41) {
            typeBits |= 1L << 24;
            typeBits |= 1L << 5;
        } else if (type == 44) {
            typeBits |= 1L << 39;
        } else if (type == 46) {
            typeBits |= 1L << 19;
            typeBits |= 1L << 20;
            typeBits |= 1L << 5;
            typeBits |= 1L << 22;
        } else if (type == 38) {
            typeBits |= 1L << 5;
            typeBits |= 1L << 22;
        } else if (type == 55) {
            typeBits |= 1L << 5;
            typeBits |= 1L << 31;
        }
        return typeBits;
    }


    final void deactivate(boolean removeRequested) {
        boolean remove = removeRequested;
        // Removal is forced for data flag 1 outside states 13 and 40. It is also forced for a
        // state-11 object with status 4 and supportId -1 once posY is more than 40 * 1024 = 40960
        // below cameraTop.
        if (hasDataFlag(1) && objectType != 13 && objectType != 40 || objectType == 11 && hasStatus(4) && supportId == -1 && posY > cameraTop + 40 * 1024) {
            remove = true;
        }
        if (remove) {
            // A handler result of 2 vetoes the change, and the object stays fully live. Event 101
            // is sent for removal and 100 for a plain deactivation.
            if (handleEvent(this, 101, 0) == 2) {
                return;
            }
        } else if (handleEvent(this, 100, 0) == 2) {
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
            GameScreen.layoutsById.remove(new Integer(layoutId));
            GameScreen.levelLayouts[attributes[attributes.length - 1]] = null;
        }
        destroy();

    }

    private void activate() {
        attributes[4] |= 4096;
        setStatus(4096);
        applyAction();
        // The object with state 1 becomes the player when it is activated.
        if (objectType == 1) {
            player = this;
            setTarget(this, true);
        }
    }

    final boolean hasStatus(int mask) {
        if ((status & mask) != 0) {
            return true;
        }
        return false;
    }

    private boolean hasDataFlag(int flag) {
        if ((dataFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    final void setStatus(int mask) {
        status |= mask;
    }

    final void clearStatus(int mask) {
        status &= ~mask;
    }


    private boolean isMirrored() {
        return hasStatus(1);
    }

    private void setMirrored(boolean flipped) {
        if (flipped == hasStatus(1)) {
            return;
        }
        if (flipped) {
            status |= 1;
        } else {
            status &= -2;
        }
        // The left and right edges are swapped and negated so the box mirrors about the origin.
        // For example, left -10 and right 30 become left -30 and right 10. The early return above
        // prevents a second swap from undoing this.
        int oldLeft = bounds[0];
        bounds[0] = -bounds[2];
        bounds[2] = -oldLeft;
    }

    private void flipHorizontal() {
        setMirrored(!isMirrored());
        velocity = -velocity;
    }

    /**
     * State 58 with actions 2002 or 2004 changes state instead of turning around. Every other case
     * mirrors the object and reverses its velocity.
     */
    private void turnAround() {
        switch (objectType) {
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
        int randomValue = BaseCanvas.nextRandom();
        if (randomValue < 0) {
            randomValue = -randomValue;
        }
        // The result is inclusive of both ends. For example, min 2 and max 5 gives min plus a
        // remainder of 0 to 3, so one of 2, 3, 4 or 5.
        return min + randomValue % (max - min + 1);
    }

    private int getHitBoxCount(int animation, int frame) {
        if (animation < 0) {
            animation = animPlayer.animId;
            frame = animPlayer.frame;
        }
        return sprite.getHitBoxCount(sprite.getFrameIndex(animation, frame));

    }

    /**
     * Yields an all-zero box when there is no sprite, no current animation, or status 32 is set.
     * An animation below zero means the current animation and frame.
     */
    private int[] computeBounds(int[] out, int index, int animation, int frame) {
        if (sprite != null && animPlayer.animId != -1 && !hasStatus(32)) {
            if (animation < 0) {
                animation = animPlayer.animId;
                frame = animPlayer.frame;
            }
            if ((sprite.flags & 32768) != 0) {
                sprite.getHitBox(animation, frame, index, out, status & 2);
                // A zero-width hitbox yields an all-zero box.
                if (out[2] == 0) {
                    out[3] = out[2];
                    out[0] = out[3];
                    out[1] = out[3];
                    return out;
                }
                int animationFrame = sprite.animationStart[animation] + frame;
                int frameOffsetX = 0;
                int frameOffsetY = 0;
                // With data flag 8, frame offsets are tracked in animOffsetX/Y, so they are not
                // added to the box again.
                if (!hasDataFlag(8)) {
                    frameOffsetX = sprite.getOffsetX(animationFrame);
                    frameOffsetY = sprite.getOffsetY(animationFrame);
                }
                out[0] = BaseCanvas.toFixed(out[0] + frameOffsetX);
                out[1] = BaseCanvas.toFixed(out[1] + frameOffsetY);
                out[2] = out[0] + BaseCanvas.toFixed(out[2]);
                out[3] = out[1] + BaseCanvas.toFixed(out[3]);
            } else if (index == 0) {
                sprite.getFrameBounds(out, animation, frame, 0, 0, status & 2);
                out[0] = BaseCanvas.toFixed(out[0]);
                out[1] = BaseCanvas.toFixed(out[1]);
                out[2] = BaseCanvas.toFixed(out[2]);
                out[3] = BaseCanvas.toFixed(out[3]);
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
        if (sprite == null || animPlayer.animId == -1) {
            return 0;
        }
        int animationFrame = sprite.animationStart[animPlayer.animId] + animPlayer.frame;
        // Only the X offset is negated when mirrored; the Y offset is unchanged.
        if (isMirrored()) {
            return -sprite.getOffsetX(animationFrame);
        }
        return sprite.getOffsetX(animationFrame);
    }

    private int getOffsetY() {
        if (sprite == null || animPlayer.animId == -1) {
            return 0;
        }
        return sprite.getOffsetY(sprite.animationStart[animPlayer.animId] + animPlayer.frame);
    }

    public final void setAnimation(int animation, int mode) {
        if (hasDataFlag(8)) {
            if (animation != animPlayer.animId) {
                animOffsetX = 0;
                animOffsetY = 0;
            } else {
                animOffsetX = BaseCanvas.toFixed(getOffsetX());
                animOffsetY = BaseCanvas.toFixed(getOffsetY());
            }
        }
        if (animPlayer == null) {
            System.out.println(new StringBuffer().append("_animationPlayer is NNNNNUUUUULLLLLLLLLL!!!!!!!!!!!!!!!!   ").append(objectType).toString());
        }
        int loops = -1;
        int newPosY = posY;
        if ((mode & 2) != 0) {
            loops = 1;
        }
        // Mode 1 forces a restart. Setting animation -1 first makes an unchanged animation start
        // again.
        if ((mode & 1) != 0 && animPlayer.animId == animation) {
            animPlayer.setAnimation(-1, loops);
        }
        // Modes 4 and 8 keep the bottom edge (bounds[3]) or top edge (bounds[1]) in place across
        // the switch. For example, with posY 0, old bounds[3] 100 and new bounds[3] 60, posY
        // becomes 100 - 60 = 40.
        if ((mode & 4) != 0) {
            newPosY += bounds[3];
        }
        if ((mode & 8) != 0) {
            newPosY += bounds[1];
        }
        animPlayer.setAnimation(animation, loops);
        if ((mode & 16) != 0) {
            animPlayer.setFrame(animPlayer.getFrameCount() - 1);
        }
        updateBounds();
        if ((mode & 4) != 0) {
            newPosY -= bounds[3];
        }
        if ((mode & 8) != 0) {
            newPosY -= bounds[1];
        }
        posY = newPosY;
        // Mode 32 sets status 262144, which makes syncAnimation stop stepping this animation.
        if ((mode & 32) == 0) {
            clearStatus(262144);
        } else {
            setStatus(262144);
        }
        if ((mode & 64) == 0) {
        } else {
            velocity = 0;
            setVelocityY(0);
        }
    }


    private boolean isAnimationDone() {
        if (animPlayer != null && !animPlayer.isFinished()) {
            return false;
        }
        return true;
    }


    static BoardState spawnFromData(short[] levelLayout, int newState, int animation, int x, int y, int status) {
        // The copy has one extra slot at the end that holds this layout's index in levelLayouts.
        // deactivate() reads that slot to null the entry.
        short[] copy = new short[levelLayout.length + 1];
        System.arraycopy(levelLayout, 0, copy, 0, levelLayout.length);
        copy[0] = (short) newState;
        // nextObjectId is post-incremented, so each spawned layout gets a fresh id, which is also its
        // layoutsById key.
        copy[1] = (short) GameScreen.nextObjectId++;
        copy[2] = (short) BaseCanvas.fromFixed(x);
        copy[3] = (short) BaseCanvas.fromFixed(y);
        // Bit 16384 marks a spawned layout. deactivate() removes only those from layoutsById and
        // levelLayouts.
        copy[4] = (short) (status | 16384);
        copy[6] = (short) animation;
        copy[copy.length - 1] = (short) GameScreen.layoutCount;
        GameScreen.levelLayouts[GameScreen.layoutCount++] = copy;
        GameScreen.layoutsById.put(new Integer(copy[1]), copy);
        return instantiate(copy);
    }

    private static BoardState spawnNew(int state, int animation, int x, int y, int status, int dataFlags, int layoutLength) {
        // spawnFromData writes slots 0 to 6, so the layout needs at least 7 entries. A larger
        // layoutLength keeps the extra slots at zero.
        short[] layout = new short[Math.max(7, layoutLength)];
        layout[5] = (short) dataFlags;
        return spawnFromData(layout, state, animation, x, y, status);
    }


    private static BoardState instantiate(short[] layout) {
        // Bit 4096 is set by load() and cleared by deactivate(). While it is set, the existing
        // object is looked up by id instead of building a duplicate.
        if ((layout[4] & 4096) != 0) {
            return find(layout[1], false);
        }
        BoardState newObject = new BoardState();
        newObject.load(layout);
        insertIntoLists(newObject);
        return newObject;
    }

    /**
     * Moves an entry only when it is out of order with a neighbour, for example after its depth
     * changed. It unlinks the entry and re-inserts it by walking from headByZ.
     */
    static void resortZ(BoardState entry) {
        if (entry.nextByZ != null && (entry.depth > entry.nextByZ.depth || entry.depth == entry.nextByZ.depth && entry.layoutId >= entry.nextByZ.layoutId)
                || entry.prevByZ != null && (entry.depth < entry.prevByZ.depth || entry.depth == entry.prevByZ.depth && entry.layoutId < entry.prevByZ.layoutId)) {
            // With no preceding node (prevByZ) the entry is headByZ, so headByZ passes to the
            // following one.
            BoardState following = entry.nextByZ;
            BoardState preceding = entry.prevByZ;
            if (following != null) {
                following.prevByZ = preceding;
            }
            if (preceding == null) {
                headByZ = following;
            } else {
                preceding.nextByZ = following;
            }
            insertZ(entry);
        }
    }

    private static void insertIntoLists(BoardState entry) {
        // Only entries with priority below 10001 join the priority list; every entry joins the
        // z-list. destroy() uses the same test, so priority must not cross 10001 while an entry is
        // linked, or it gets unlinked from a list it is not in.
        if (entry.priority < 10001) {
            insertPriority(entry);
        }
        insertZ(entry);
    }

    /**
     * The priority list is sorted by ascending priority, with layoutId breaking ties. runFrame
     * relies on this to stop its movement pass at the first priority of 10000 or more.
     */
    private static void insertPriority(BoardState entry) {
        BoardState lastSibling = null;
        BoardState sibling = head;
        while (sibling != null && (entry.priority > sibling.priority || entry.priority == sibling.priority && entry.layoutId >= sibling.layoutId)) {
            lastSibling = sibling;
            sibling = sibling.next;
        }
        entry.prevByPriority = lastSibling;
        entry.next = sibling;
        if (lastSibling == null) {
            head = entry;
        } else {
            lastSibling.next = entry;
        }
        if (sibling != null) {
            sibling.prevByPriority = entry;
        }
    }

    /**
     * The z-list runs forward through nextByZ and back through prevByZ, starting at headByZ with the
     * smallest depth. Equal depths are ordered by layoutId, and the >= test puts a new entry
     * after an existing one with the same layoutId.
     */
    private static void insertZ(BoardState entry) {
        BoardState lastSibling = null;
        BoardState sibling = headByZ;
        while (sibling != null && (entry.depth > sibling.depth || entry.depth == sibling.depth && entry.layoutId >= sibling.layoutId)) {
            lastSibling = sibling;
            sibling = sibling.nextByZ;
        }
        entry.prevByZ = lastSibling;
        entry.nextByZ = sibling;
        if (lastSibling == null) {
            headByZ = entry;
        } else {
            lastSibling.nextByZ = entry;
        }
        if (sibling != null) {
            sibling.prevByZ = entry;
        }
    }

    private void destroy() {
        if (priority < 10001) {
            unlinkPriority();
        }
        unlinkZ();
        GameScreen.liveObjects.remove(new Integer(layoutId));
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
        if (prevByZ != null) {
            prevByZ.nextByZ = nextByZ;
        } else {
            headByZ = nextByZ;
        }
        if (nextByZ != null) {
            nextByZ.prevByZ = prevByZ;
        }
    }

    static void destroyAll() {
        while (head != null) {
            head.destroy();
        }
        // The first loop empties the priority list. Entries with priority 10001 or more are only on
        // the z-list, so they are cleared here. Each destroy() unlinks the current head, which is
        // what ends both loops.
        while (headByZ != null) {
            headByZ.destroy();
        }
    }

    static void tickAll() {
        for (BoardState entry = headByZ; entry != null; entry = entry.nextByZ) {
            entry.draw();
            // Animation stepping is skipped while GameScreen.redrawOnly is set; actions still run.
            if (!GameScreen.redrawOnly) {
                entry.syncAnimation();
            }
        }
    }

    static void runFrame() {
        refreshInputState();
        runScriptedSprites();
        // Because the list is sorted by priority, stopping at the first priority of 10000 or more skips
        // every later entry as well.
        for (BoardState entry = head; entry != null && entry.priority < 10000; entry = entry.next) {
            entry.updateMovement();
        }
        inWater = false;
        zoneSwitchValue = 0;
        for (BoardState entry = head; entry != null; entry = entry.next) {
            if (!entry.hasStatus(32768)) {
                if (entry.hasStatus(136) && !entry.hasStatus(16) && entry.priority < 200) {
                    // The contact loop starts each entry from its own sweptBounds. It repeats
                    // updateContacts/processEvents until processEvents reports no further move,
                    // and contactPasses counts the passes.
                    System.arraycopy(entry.sweptBounds, 0, bestExtents, 0, entry.sweptBounds.length);
                    entry.resetFrame();
                    contactPasses = 0;
                    boolean moved;
                    do {
                        entry.updateContacts();
                        moved = entry.processEvents();
                        contactPasses++;
                    } while (moved);
                }
                entry.applyOffset();
                entry.updateLayout();
            }
        }
    }


    private void load(short[] layout) {
        // Registering by id lets instantiate() and findCachedFrame return this object while layout
        // bit 4096 stays set.
        GameScreen.liveObjects.put(new Integer(layout[1]), this);
        layout[4] |= 4096;
        objectType = layout[0];
        layoutId = layout[1];
        dataFlags = layout[5];
        // attributes shares the layout array rather than copying it, so later flag edits show up
        // in levelLayouts.
        attributes = layout;
        lives = 3;
        animOffsetX = 0;
        animOffsetY = 0;
        for (int i = counters.length - 1; i >= 0; i--) {
            counters[i] = 0;
        }
        status = layout[4];
        setPosition(BaseCanvas.toFixed(layout[2]), BaseCanvas.toFixed(layout[3]));
        sprite = null;
        int group = getGroup(layout);

        // Types 63 and 15 always use the first effect sprite. Other types use their group's
        // sprite, or none when the group is -1.
        if (objectType != 63 && objectType != 15) {
            if (group != -1) {
                sprite = GameScreen.sprites[group];
            }
        } else {
            sprite = GameScreen.effectList[0];
        }

        if (sprite != null) {
            animPlayer = new SoundPlayer(sprite, layout[2], layout[3]);
        }
        updateBounds();
        activate();
    }


	/**
	 * Returns the object with the given key. If there is none and createIfMissing is set,
	 * creates it from its data, unless bits 0x8000 and 0x2000 are both set in attributes[4].
	 */
	public static BoardState find(int key, boolean createIfMissing) {
		BoardState found = null;
		short[] layout;

		// A key of zero or less returns null without a lookup. A stored object is returned whether
		// or not createIfMissing is set.
		if (
				key > 0
				&& (found = (BoardState) GameScreen.liveObjects.get(new Integer(key))) == null
				&& createIfMissing
				&& (layout = (short[]) GameScreen.layoutsById.get(new Integer(key))) != null
				&& !((layout[4] & 32768) != 0 && (layout[4] & 8192) != 0)
			) {
			found = instantiate(layout);
		}
		return found;
	}

	public static short[] getData(int key) {
		if (key > 0) {
			return (short[]) GameScreen.layoutsById.get(new Integer(key));
		}
		return null;
	}
	/**
	 * Splits a positioned object, e.g. ground, into two or more separate objects.
	 * 
	 * @param offset Index in attributes from which the repeat counts and spacings are stored.
	 */
	private void splitRepeated(int offset) {
		BoardState spawned;

		// A zero or negative count is raised to 1, so an unset count gives a single instance.
		attributes[offset] = (short) Math.max(attributes[offset], 1);
		attributes[offset + 1] = (short) Math.max(attributes[offset + 1], 1);
		short countX = attributes[offset]; // How many repeats horizontally
		short countY = attributes[offset + 1]; // How many repeats vertically

		// The counts are zeroed in attributes before the copies are made, so no copy carries a repeat
		// count and none can be split again. The loop uses the counts saved just above.
		attributes[offset] = 0;
		attributes[offset + 1] = 0;
		
		short cellY = attributes[3];
		
		if (countX > 1 || countY > 1) {
			for (int j = 0; j < countY; j++) {
				short cellX = attributes[2];
				for (int i = 0; i < countX; i++) {
					// Cell (0,0) is skipped because this object stays as the first instance.
					if (j != 0 || i != 0) {
						short[] copy = new short[attributes.length];
						System.arraycopy(attributes, 0, copy, 0, attributes.length);
						copy[4] = (short) (copy[4] & -4097);
						copy[2] = cellX;	
						copy[3] = cellY;
						
						if (
							(spawned = spawnFromData(
								copy, objectType, copy[6], BaseCanvas.toFixed(copy[2]), BaseCanvas.toFixed(copy[3]), copy[4]
							)) != null
						) {
							// Copies have bit 4096 cleared in their data, and bit 16384 cleared in
							// both the data and the status.
							spawned.attributes[4] = (short) (spawned.attributes[4] & -16385);
							spawned.clearStatus(16384);	
						}
					}

					// Each column moves x by the step at offset+2 plus the extra at offset+4, and
					// moves y by offset+5. Example: attributes[2]=100, step 16, extra 2 gives columns
					// at 100, 118 and 136.
					cellX = (short) (cellX + attributes[offset + 2] + attributes[offset + 4]);
					cellY += attributes[offset + 5];
				}

				// Each row restarts from attributes[3] plus the row step, so the per-column y shift
				// does not build up across rows. Example: attributes[3]=10, step 20 puts row 1 at y=30.
				cellY = (short) (attributes[3] + (j + 1) * attributes[offset + 3]);
			}
		}
	}
	/**
	 * Rotates the point (x, y) around (pivotX, pivotY) by angle.
	 * Writes the rotated point to scratch[2] and scratch[3].
	 *
	 * @param x       point x coordinate (fixed-point)
	 * @param y       point y coordinate (fixed-point)
	 * @param angle   rotation angle
	 * @param pivotX rotation origin x (fixed-point)
	 * @param pivotY rotation origin y (fixed-point)
	 */
	private static void rotatePoint(int x, int y, int angle, int pivotX, int pivotY) {
		// The result goes into the shared static scratch, so it must be read before the next call.
		// The products are formed in int before scaleDown, so the offsets times the cos/sin range
		// must fit.
		scratch[2] = pivotX + BaseCanvas.fromFixed((x - pivotX) * BaseCanvas.cos(angle)
				- (y - pivotY) * BaseCanvas.sin(angle));
		scratch[3] = pivotY + BaseCanvas.fromFixed((y - pivotY) * BaseCanvas.cos(angle)
				+ (x - pivotX) * BaseCanvas.sin(angle));
	}

	/**
	 * Computes a polar-coordinate offset from (originX, originY) and stores the
	 * result in scratch: scratch[2] = originX + radius*cos(angle),
	 * scratch[3] = originY + radius*sin(angle).
	 * Uses BaseCanvas.cos and BaseCanvas.sin.
	 *
	 * @param radius  fixed-point distance
	 * @param angle   rotation angle
	 * @param originX base x coordinate
	 * @param originY base y coordinate
	 */
	private static void setPolarOffset(int radius, int angle, int originX, int originY) {
		scratch[2] = originX + BaseCanvas.mul(radius, BaseCanvas.cos(angle));
		scratch[3] = originY + BaseCanvas.mul(radius, BaseCanvas.sin(angle));
	}

	private void applyOffset() {
		// Status 16 freezes the position against the offset.
		if (!hasStatus(16)) {
			posX += moveX;
			posY += moveY;
		}
	}

	private void updateAbsoluteRect() {
		setAbsoluteRect(moveX, moveY, false);
	}

	/**
	 * Sets the position of a rectangle, e.g. the object's rectangle.
	 * 
	 * Used e.g. to find the position of a clicked object. It sets
	 * directly the four values needed, x and x+ and y and y+, in order
	 * to compare positions and detect collisions.
	 * 
	 * @param keepBase Whether to skip recomputing sweptBounds from bounds and the position.
	 */
	private void setAbsoluteRect(int shiftX, int shiftY, boolean keepBase) {
		if (bounds[2] - bounds[0] != 0 && bounds[3] - bounds[1] != 0) {
			// With keepBase set, the shift is added to whatever sweptBounds already holds.
			if (!keepBase) {
				sweptBounds[0] = bounds[0] + posX;
				sweptBounds[1] = bounds[1] + posY;
				sweptBounds[2] = bounds[2] + posX;
				sweptBounds[3] = bounds[3] + posY;
			}
			
			int xEdge = 0;
			int yEdge = 1;

			if (shiftX >= 0) {
				xEdge = 2;
			}
			if (shiftY >= 0) {
				yEdge = 3;
			}
			
			// A non-negative shift extends the right or bottom edge and a negative one extends the
			// left or top edge, so the rect grows towards the movement.
			sweptBounds[xEdge] += shiftX;
			sweptBounds[yEdge] += shiftY;
			
			// Type 3 also moves the opposite edge, so its rect shifts instead of growing. Example:
			// [0,0,10,10] with shiftX=4 becomes [0,0,14,10], or [4,0,14,10] for state 3.
			if (objectType == 3) {
				sweptBounds[2 - xEdge] += shiftX;
				sweptBounds[4 - yEdge] += shiftY;
			}
		} else {
			sweptBounds[0] = 0;
			sweptBounds[1] = 0;
			sweptBounds[2] = 0;
			sweptBounds[3] = 0;
		}
	}
	/**
	 * Checks whether the flag is present in flagBits.
	 * 
	 * @param flag A flag 
	 * @return True, false
	 */
	private boolean hasFlagBit(int flag) {
		if ((flagBits & flag) != 0)
			return true;
		return false;
	}
/**
 * Multiplies the value, in fixed point, by GameScreen.frameDelta.
 * 
 * @param inputValue Input value.
 * @return Scaled value.
 */
private static int multiplyFixed(int inputValue) {
	return BaseCanvas.mul(inputValue, GameScreen.frameDelta);
}

/**
 * Computes the Cohen-Sutherland code of the point (x, y)
 * relative to the rectangle.
 *
 */
private static int computeOutCode(int x, int y, int xmin, int ymin, int xmax, int ymax) {
	// These bit meanings differ from pointOutCode (there 1 is left and 8 is y above rect[3]), so
	// codes from the two methods must not be mixed.
	int code = 0;

	if (y > ymax)
		code = 1; // top

	if (y < ymin)
		code = 2 | code; // bottom

	if (x > xmax)
		code = 4 | code; // right

	if (x < xmin)
		code = 8 | code; // left

	return code;
}

/**
 * Clips a segment to a rectangle.
 *
 * @return true if the segment lies partly or wholly in rect.
 */
private static boolean clipSegmentToRect(int x0, int y0, int x1, int y1, int[] rect) {
	return clipSegment(x0, y0, x1, y1, rect[0], rect[1], rect[2], rect[3]);
}

/**
 * Cohen–Sutherland method – clips a segment to a rectangle.
 * Returns true if the segment is visible (partly/wholly).
 */
private static boolean clipSegment(
	int x0, int y0, int x1, int y1,
	int xmin, int ymin, int xmax, int ymax) {
	int startCode = computeOutCode(x0, y0, xmin, ymin, xmax, ymax);
	int endCode = computeOutCode(x1, y1, xmin, ymin, xmax, ymax);
	boolean accept = false;

	int x = 0;
	int y = 0;
	while (true) {
		if ((startCode | endCode) == 0) {
			// both inside – accept
			accept = true;
			break;
		} else if ((startCode & endCode) != 0) {
			// both outside
			break;
		} else {
			int outerCode = (startCode != 0) ? startCode : endCode;

			// clipping to an edge
			if ((outerCode & 1) != 0) { // top
				// The divisor cannot be zero here. If both ends had the same y beyond an edge,
				// both codes would share that bit and the segment would already be rejected. The
				// same holds for x below.
				x = x0 + (x1 - x0) * (ymax - y0) / (y1 - y0);
				y = ymax;
			} else if ((outerCode & 2) != 0) { // bottom
				x = x0 + (x1 - x0) * (ymin - y0) / (y1 - y0);
				y = ymin;
			} else if ((outerCode & 4) != 0) { // right
				y = y0 + (y1 - y0) * (xmax - x0) / (x1 - x0);
				x = xmax;
			} else if ((outerCode & 8) != 0) { // left
				y = y0 + (y1 - y0) * (xmin - x0) / (x1 - x0);
				x = xmin;
			}

			// update the point and its code
			if (outerCode == startCode) {
				x0 = x;
				y0 = y;
				startCode = computeOutCode(x0, y0, xmin, ymin, xmax, ymax);
			} else {
				x1 = x;
				y1 = y;
				endCode = computeOutCode(x1, y1, xmin, ymin, xmax, ymax);
			}
		}
	}
	// The clipped endpoints stay local, so only visibility is reported.
	return accept;
}

	/**
	 * Sets X velocity.
	 * 
	 * @param velocity Vx
	 */
	private void setVelocityX(int velocity) {
		if (this.velocity != velocity)
			this.velocity = velocity;
	}

	/**
	 * Sets Y velocity.
	 * 
	 * @param velocityY Vy
	 */
	private void setVelocityY(int velocityY) {
		if (this.velocityY != velocityY)
			this.velocityY = velocityY;
	}

	/**
	 * Scales the value by frameDelta and adds it to velocity. (In maths: Vx += a * frameDelta)
	 * 
	 */
	private void addScaledX(int acceleration) {
		this.velocity += multiplyFixed(acceleration);
	}

	/**
	 * Scales the value by frameDelta and adds it to velocityY. (In maths: Vy += a * frameDelta)
	 */
	private void addScaledY(int acceleration) {
		this.velocityY += multiplyFixed(acceleration);
	}

	/**
	 * Sets a velocity of magnitude speed in the direction given by (directionX, directionY).
	 */
	private void setPolar(int speed, int directionX, int directionY) {
		setPolarVector(speed, BaseCanvas.atan2(directionX, directionY));
	}
	
	private void setPolarVector(int speed, int direction) {
		velocity = BaseCanvas.mul(speed, BaseCanvas.cos(direction));
		setVelocityY(BaseCanvas.mul(speed, BaseCanvas.sin(direction)));
	}
	/**
	 * Returns the excess of the value beyond the threshold ±limit, or 0 when the value lies within
	 * the threshold.
	 * 
	 * @param value Input value
	 * @param limit Threshold
	 * @return Excess beyond the threshold
	 */
	private static int excessBeyond(int value, int limit) {
		int excess;
		
		// Example with limit 5: value 7 gives 2, value -7 gives -2, and value 3 gives 0.
		if (value > limit )
			excess = value - limit;
		else if (value < -limit)
			excess = value + limit;
		else
			excess = 0;
		
		return excess;
	}

	final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	private static int rectCenterX(int[] rect) {
		// Addition binds before the shift, and the shift rounds towards negative infinity.
		// Example: (-3 + 0) >> 1 = -2.
		return rect[0] + rect[2] >> 1;
	}

	private static int rectCenterY(int[] rect) {
		return rect[1] + rect[3] >> 1;
	}
	
	private static int rectWidth(int[] rect) {
		return rect[2] - rect[0];
	}

	private static int rectHeight(int[] rect) {
		return rect[3] - rect[1];
	}

	private static boolean rectsOverlap(int[] first, int[] second) {
		// Only zero width is rejected here. Edges that touch count as overlapping.
		if (first[2] - first[0] == 0)
			return false;

		if (second[2] - second[0] == 0)
			return false;

		if (first[2] < second[0])
			return false;

		if (first[0] > second[2])
			return false;

		if (first[3] < second[1])
			return false;

		if (first[1] > second[3])
			return false;

		return true;
	}

	private static int pointOutCode(int x, int y, int[] rect) {
		int code = 0;

		if (x < rect[0])
			code = 1;

		if (x > rect[2])
			code |= 4;

		if (y < rect[1])
			code |= 2;

		if (y > rect[3])
			code |= 8;

		return code;
	}

	/**
	 * True when inner lies entirely inside outer.
	 */
	private static boolean rectContains(int[] inner, int[] outer) {
		if (inner[2] - inner[0] == 0)
			return false;

		if (outer[2] - outer[0] == 0)
			return false;

		if (inner[0] < outer[0])
			return false;

		if (inner[2] > outer[2])
			return false;

		if (inner[1] < outer[1])
			return false;

		if (inner[3] > outer[3])
			return false;

		return true;
	}

	static boolean pointInRect(int x, int y, int[] rect) {
		if (x < rect[0])
			return false;

		if (x > rect[2])
			return false;

		if (y < rect[1])
			return false;

		if (y > rect[3])
			return false;

		return true;
	}
	private boolean overlapsRect(int[] rect) {
		if (bounds[2] - bounds[0] == 0)
			return false;

		// rect is moved into this object's local space instead of moving the local bounds out.
		int dx = -posX;
		int dy = -posY;

		if (bounds[2] < rect[0] + dx)
			return false;

		if (bounds[0] > rect[2] + dx)
			return false;

		if (bounds[3] < rect[1] + dy)
			return false;

		if (bounds[1] > rect[3] + dy)
			return false;

		return true;
	}

	private boolean overlapsFrame(BoardState other) {
		if (bounds[2] - bounds[0] == 0)
			return false;

		if (other.bounds[2] - other.bounds[0] == 0)
			return false;

		// The other rect is moved into this object's local frame by the difference of the two
		// origins.
		int dx = other.posX - posX;
		int dy = other.posY - posY;

		if (bounds[2] < other.bounds[0] + dx)
			return false;

		if (bounds[0] > other.bounds[2] + dx)
			return false;

		if (bounds[3] < other.bounds[1] + dy)
			return false;

		if (bounds[1] > other.bounds[3] + dy)
			return false;

		return true;
	}
	
	private int[] toWorldRect(int[] rect) {
		int left = rect[0];
		int right = rect[2];

		// This returns the shared static offsetRect, so the next call overwrites the result.
		offsetRect[0] = posX + left;
		offsetRect[1] = posY + rect[1];
		offsetRect[2] = posX + right;
		offsetRect[3] = posY + rect[3];
		return offsetRect;
	}
	
	private int[] getScreenRect() {
		int[] bufRect = computeBounds(collisionBuffer, 1, -1, -1);
		int tempLeft;
		// The x edges are flipped around zero: [l, r] becomes [-r, -l]. The result lives in the
		// shared collisionBuffer.
		if (isMirrored()) {
			tempLeft = bufRect[0];
			bufRect[0] = -bufRect[2];
			bufRect[2] = -tempLeft;
		}
		return bufRect;
	}

	private void updateBounds() {
		int numSlices = 0;
		int sliceX = 0;
		int sliceY = 0;

		if (objectType == 4 || objectType == 19) {
			bounds[0] = 0;
			bounds[1] = 0;
			bounds[2] = BaseCanvas.toFixed(attributes[6]);
			bounds[3] = BaseCanvas.toFixed(attributes[7]);
		} else if (objectType == 3) {
			bounds[0] = 0;
			bounds[1] = 0;
			bounds[2] = 61440;
			bounds[3] = 81920;
		} else if (objectType == 51) {
			bounds[0] = 0;
			bounds[1] = 0;
			bounds[2] = BaseCanvas.toFixed(attributes[7]);
			bounds[3] = BaseCanvas.toFixed(attributes[8]);
		} else if (objectType == 61) {
			bounds[0] = 0;
			bounds[1] = 0;
			bounds[2] = BaseCanvas.toFixed(attributes[7]);
			bounds[3] = BaseCanvas.toFixed(attributes[8]);
		} else if (objectType == 2) {
			bounds[0] = BaseCanvas.toFixed(attributes[8]);
			bounds[1] = BaseCanvas.toFixed(attributes[9]);
			bounds[2] = BaseCanvas.toFixed(attributes[8] + attributes[10]);
			bounds[3] = BaseCanvas.toFixed(attributes[9] + attributes[11]);
		} else if (objectType == 1 && category == 720896) {
			bounds[0] = -2048; //Left
			bounds[1] = -7680; //Top
			bounds[2] = 2048; //Right
			bounds[3] = 0; //Bottom

			// Under status 2 the box is flipped vertically: top -7680 and bottom 0 become top 0
			// and bottom 7680.
			if (hasStatus(2)) {
				int temp = bounds[1];
				bounds[1] = -bounds[3];
				bounds[3] = -temp;
			}
		} else if (objectType == 7 && actionId == 2006) {
			computeBounds(bounds, 1, -1, -1);
		} else {
			computeBounds(bounds, 0, -1, -1);
		}

		if (objectType == 0 || objectType == 37) {
			int shift = 0;

			if (objectType == 37)
				shift = 2;

			sliceX = attributes[8 + shift];
			sliceY = attributes[9 + shift];

			// The rect is extended by the step times (count - 1). Example: 3 slices with a step of
			// 16 add toFixed(32). Type 37 reads its values two indices later.
			numSlices = attributes[10 + shift] * (sliceX - 1);
			sliceX = BaseCanvas.toFixed(numSlices);
			numSlices = attributes[11 + shift] * (sliceY - 1);
			sliceY = BaseCanvas.toFixed(numSlices);

			bounds[2] += sliceX;
			bounds[3] += sliceY;
		} else if (objectType == 33) {
			int extraSegments = attributes[9] - 1;
			
			numSlices = attributes[10] * extraSegments;
			sliceX = BaseCanvas.toFixed(numSlices);
			
			bounds[2] += sliceX;
		}
		
		// Mirroring comes after the slice extension, so the extended width is flipped as well.
		if (isMirrored()) {
			numSlices = bounds[0];
			bounds[0] = -bounds[2];
			bounds[2] = -numSlices;
		}

		if (objectType == 52) {
			int shapeId = attributes[7];
			if (shapeId != -1) {
				int[] points = GameScreen.shapePoints[shapeId];
				// The one-unit padding keeps a horizontal or vertical segment from getting a zero
				// width, which the overlap tests treat as empty. These bounds are set after
				// mirroring and are not flipped. Index -1 keeps the computed bounds.
				bounds[0] = Math.min(points[0], points[2]) - 1;
				bounds[1] = Math.min(points[1], points[3]) - 1;
				bounds[2] = Math.max(points[0], points[2]) + 1;
				bounds[3] = Math.max(points[1], points[3]) + 1;
			}
		} else if (objectType == 87) {
			int shapeId = attributes[7];
			if (shapeId != -1) {
				int[] points = GameScreen.shapePoints[shapeId];
				bounds[0] = Math.min(points[0], points[2]) - 1;
				bounds[1] = Math.min(points[1], points[3]) - 1;
				bounds[2] = Math.max(points[0], points[2]) + 1;
				bounds[3] = Math.max(points[1], points[3]) + 1;
			}
		}

		// This must run last so the absolute rect follows the new local bounds.
		updateAbsoluteRect();
	}

  private static int[] lookupRow(int index) {
    return ConstantTables2.allTables[index];
  }

  // Reacts to an event raised against this actor by another one; the result code tells the caller how to go on.
  public final int handleEvent(BoardState other, int event, int arg) {
    // Return codes used here: 1 by default, 2 from some state branches, and 3 only from event 8 on
    // a state-1 actor.
    int i;
    // The if/else-if guarded block and the per-state switch further down are not exclusive. Unless
    // a branch returns early, an event handled here still reaches the second switch.
    if (event == 2 && hasDataFlag(1) && other.objectType == 7)
      switch (this.objectType) {
        case 13:
          changeStateIndex(-1, 0);
          break;
        case 16:
          if (this.actionId != 1001 && this.actionId != 1002 && this.actionId != 1000
              && !shotPool[shotSlot].hasStatus(32)) {
            this.lives--;
            if (this.lives <= 0) {
              changeState(0, 1001, 0);
              this.dataFlags &= 0xFFFFFFFE;
              break;
            }
            changeState(0, 2001, 0);
            // The speed is made positive first so that the next check alone picks the sign. The
            // result always points away from the player's x.
            if (this.velocity < 0)
              this.velocity = -this.velocity;
            if (player.posX > this.posX)
              this.velocity = -this.velocity;
            break;
          }
          break;
        case 56:
        case 42:
          if (this.actionId != 1002) {
            // Inside this branch other.objectType is always 7, so this reduces to "other.actionId is
            // 2006 or 2002". Only in that case is the state-16 spawn skipped.
            boolean skipShell = !(other.objectType == 7 && (other.objectType != 7
                || (other.actionId != 2006 && other.actionId != 2002)));
            if (this.child != null && this.child.objectType == 84)
              skipShell = true;
            if (!skipShell)
              spawnNew(16, 0, this.posX, this.posY, 0, 0, 0);
            addQueuedSprite(256, -1, 3, 3, 0, this.posX,
                this.posY + rectCenterY(this.bounds));
            changeStateIndex(ConstantTables2.GONE, 0);
          }
          break;
        case 44:
          if (this.actionId != 2003 && this.actionId != 2004 && this.actionId != 2005) {
            changeStateIndex(2008, 0);
            break;
          }
          changeStateIndex(ConstantTables2.GONE, 0);
          break;
        case 72:
          if (this.actionId == 3010) {
            this.lives--;
            if (this.lives <= 0) {
              changeState(0, 3004, 0);
              break;
            }
            changeState(0, 3002, 0);
          }
          break;
        case 66:
          changeStateIndex(2002, 0);
          break;
        case 75:
          if (this.actionId != 2017 && this.actionId != 2018 && this.actionId != 2019
              && this.actionId != 2020)
            break;
          // Each check below sees the action changed by the one before it. The new actions fall
          // outside 2017..2020, so at most one mapping applies. The early return skips the
          // per-state switch.
          setMirrored(this.posX < player.posX);
          if (this.actionId == 2017)
            changeState(0, 2021, 0);
          if (this.actionId == 2018)
            changeState(0, 2022, 0);
          if (this.actionId == 2019)
            changeState(0, 2023, 0);
          if (this.actionId == 2020)
            changeState(0, 2024, 0);
          return 1;
        case 77:
        case 94:
          break;
        case 90:
          if (disabled) {
            target.lives--;
            changeState(0, 2005, 0);
          }
          break;
        case 84:
          if (hasFlag(256)) {
            clearFlag(256);
            this.lives--;
            changeState(0, 3004, 0);
          }
          break;
        case 40:
          // Action 2005 forces lives to 1, so it goes straight to the bomb and action 1002 rather
          // than to 2004.
          if (this.actionId == 2005)
            this.lives = 1;
          if (this.actionId != 2004) {
            if (this.lives > 1) {
              changeState(0, 2004, 0);
              break;
            }
            spawnBomb(this.attributes[11], this.posX, this.posY
                + this.bounds[1] - 4096);
            changeState(0, 1002, 0);
          }
          break;
        default:
          if (this.objectType == 10 && this.attributes[11] == 2)
            break;
          if (this.objectType == 10) {
            if (this.attributes[11] == 6) {
              if (shotPool[shotSlot].hasStatus(32)) {
                if (player.isMirrored() != isMirrored()) {
                  changeState(0, 38, 0);
                  break;
                }
              } else if (shotPool[shotSlot].actionId == 2001
                  && shotPool[shotSlot].isMirrored() != isMirrored()) {
                changeState(0, 38, 0);
                break;
              }
            }
            if (this.attributes[11] == 7 && this.actionId == 204)
              break;
          }
          // As above, other.objectType is 7 in this branch, so only actions 2006 and 2002 produce the
          // sprite instead of a state-16 spawn.
          if (other.objectType == 7 && (other.objectType != 7
              || (other.actionId == 2006 || other.actionId == 2002))) {
            addQueuedSprite(256, -1, 3, 3, 0, this.posX,
                this.posY + rectCenterY(this.bounds));
          } else {
            int shellY = this.posY;
            if (hasStatus(2048))
              shellY += rectHeight(this.bounds);
            BoardState shell = spawnNew(16, 0, this.posX, shellY, 0, 0, 0);
            if (this.child != null && this.child.objectType == 15) {
              shell.child = this.child;
              this.child = null;
            }
          }
          changeStateIndex(ConstantTables2.GONE, 0);
          break;
      }
    else if (event == 13) {
      boolean fromFormGiver = (other.objectType == 64 && other.actionId == 2002) || other.objectType == 77;
      if (this.objectType != 1 || !fromFormGiver)
        return 1;
      other.counters[4] = 20;
      boolean inForm550 = false;
      boolean inForm551 = false;
      if (this.category == 720896 && (this.actionId == 550
          || this.actionId == 552 || this.actionId == 553))
        inForm550 = true;
      if (this.category == 720896
          && (this.actionId == 551 || this.actionId == 554))
        inForm551 = true;
      // Outside category 720896 the actor enters it: arg 0 gives action 551, otherwise 550. Inside
      // it, arg 0 moves 550/552/553 to 551, and arg 1 moves 551/554 to 550.
      if (this.category != 720896) {
        if (arg == 0) {
          changeState(720896, 551, 0);
          return 1;
        }
        changeState(720896, 550, 0);
        return 1;
      }
      if (inForm550) {
        if (arg == 0) {
          changeState(720896, 551, 0);
          return 1;
        }
      } else if (inForm551 && arg == 1) {
        changeState(720896, 550, 0);
        return 1;
      }
      // Reached only when no action switch happened above. The sprite is queued, the energy tick time is reset
      // and the energy refilled to 128, as entering forms 550 and 551 does.
      addQueuedSprite(256, this.layoutId, 3, 5, 0, this.posX, this.posY);
      energyTickTime = 0;
      powerUpEnergy = 128;
    }
    switch (this.objectType) {
      case 10:
        if (event == 12 || event == 11) {
          if (this.attributes[11] == 9 && this.actionId == 205)
            changeState(0, 206, 0);
          break;
        }
        if (event == 2 && other.objectType == 91) {
          this.lives = 0;
          changeState(0, 1002, 0);
          return 2;
        }
        if (event == 101 && this.child != null && this.child.objectType == 15)
          this.child.counters[0] = this.child.counters[0] - 1;
        break;
      case 1:
        switch (event) {
          case 6:
            if (this.category == 131072 && this.actionId != 201
                && this.actionId != 204)
              changeState(65536, 0, 0);
            break;
          case 2:
            if (other.objectType == 81) {
              if (other.actionId == 2002) {
                changeState(65536, 49, 0);
                other.changeState(0, 2003, 0);
              }
              break;
            }
            if (isSpecialAction() && other.objectType == 84 && other.hasFlag(256)) {
              other.clearFlag(256);
              other.lives--;
              other.changeState(0, 3004, 0);
              break;
            }
            if (other.objectType == 92)
              other.changeStateIndex(2004, 0);
            // Any of these conditions makes the hit have no effect on this actor.
            if ((other.objectType == 84 && (other.hasStatus(32)
                || other.actionId == 2029 || other.actionId == 2006
                || other.actionId == 2030 || other.actionId == 2007))
              || (other.objectType == 94 && (other.actionId == 2010
                || other.actionId == 2009 || other.actionId == 2011))
              || isPowerUp(1) || this.category == 327680
              || this.actionId == 16 || this.actionId == 39
              || blinkTimer != 0)
              break;
            if (noHurtCheat) {
              blinkTimer = 40;
              break;
            }
            if (other != null && other.objectType == 57
                && (other.actionId == 2003 || other.actionId == 2004 || other.actionId == 2005))
              break;
            boolean hitByBubble = other != null && other.objectType == 57
                && other.actionId == 2006;
            if (hitByBubble) {
              tryStartShot();
              if (this.actionId == 43)
                return 1;
            }
            if ((hitByBubble || other.objectType == 74) && target != null
                && target.objectType == 67 && (target.actionId == 3000
                || target.actionId == 3007 || target.actionId == 3006))
              target.changeState(0, 3003, 0);
            if (other != null && other.objectType == 43) {
              if (other.actionId != 2000) {
                changeState(131072, 16, 0);
                addQueuedSprite(256, this.layoutId, 3, 19, 0, this.posX,
                    this.posY);
                // Integer division truncates, so a velocity of 4000 becomes 5000 and one of 3
                // stays at 3.
                this.velocity += this.velocity / 4;
              }
              break;
            }
            if (other != null && other.objectType == 16) {
              changeState(131072, 16, 0);
              break;
            }
            // ringCount caps the scatter count at 10 and uses the lives before the hit. Lives above
            // 20 lose 20 (35 becomes 15). Lives from 1 to 20 drop to 0 (7 becomes 0). Zero or less
            // becomes -1, which is the only value that takes the event-15 path below.
            if (blinkTimer == 0) {
              int ringCount = 10;
              int livesBefore = this.lives;
              if (this.lives < 10)
                ringCount = this.lives;
              if (this.lives > 20) {
                this.lives -= 20;
              } else if (this.lives > 0) {
                this.lives = 0;
              } else {
                this.lives = -1;
              }
              // A ready bonus cancels the loss and the scatter. livesBefore keeps the pre-hit value
              // for these restores.
              if (bonusReady) {
                this.lives = livesBefore;
                ringCount = 0;
              }
              if (noDropHpCheat)
                this.lives++;
              if (hitByBubble) {
                if (this.category != 524288)
                  this.lives = livesBefore;
                other.changeState(0, 2007, 0);
                other.dataFlags &= 0xFFFFFF7F;
              }
              // Zero lives still counts as surviving. Only -1 goes to the event-15 handling below.
              if (this.lives >= 0) {
                blinkTimer = 40;
                spawnShot(22, -1, -1);
                if (this.category != 458752) {
                  if (hitByBubble && this.category != 524288) {
                    blinkTimer = 0;
                    // Knockback speed is 30720, doubled to 61440 for category 131072. The sign
                    // pushes this actor away from other's x.
                    int knockbackSpeed = 30720;
                    if (this.category == 131072)
                      knockbackSpeed <<= 1;
                    changeState(524288, 44, 0);
                    if (this.posX > other.posX) {
                      this.velocity = knockbackSpeed;
                    } else {
                      this.velocity = -knockbackSpeed;
                    }
                  } else {
                    if (hitByBubble && this.category == 524288)
                      addQueuedSprite(256, this.layoutId, 33, 9, 0, this.posX,
                          this.posY);
                    // previousState carries a category in its high 16 bits and an action in its low
                    // 16 bits. This enters action 556 unless it is already the current one.
                    if ((this.previousState & 0xFFFF0000) == 720896 && (this.previousState & 0xFFFF) != 556)
                      changeState(720896, 556, 0);
                    if (other != null && (other.objectType == 37 || other.objectType == 77)) {
                      changeState(131072, 39, 0);
                    } else if (other.objectType == 10 && other.attributes[11] == 7
                            && other.actionId == 204) {
                      changeState(131072, 39, 0);
                    } else {
                      changeState(131072, 16, 0);
                    }
                  }
                } else if (this.category == 458752 && isPowerUp(4)) {
                  changeState(720896, 556, 0);
                }
                // Scatters ringCount items. counters[3] of each one starts at mediumOffset and
                // steps by twice the remaining width split over ringCount-1 gaps. For example, a
                // width of 90 and ringCount of 10 give a step of 180/9 = 20. With ringCount of 1
                // the single item gets baseAngle. With ringCount of 0 nothing is spawned.
                if (!bonusReady && isPowerUp(0) && this.category != 524288) {
                  i = Offsets.mediumOffset;
                  int angleStep = 0;
                  int ringX = this.posX;
                  if (ringCount > 1) {
                    angleStep = (BaseCanvas.baseAngle - Offsets.mediumOffset) * 2 / (ringCount - 1);
                  } else {
                    i = BaseCanvas.baseAngle;
                  }
                  for (int m = 0; m < ringCount; m++) {
                    BoardState ring;
                    if ((ring = spawnBomb(0, ringX, this.posY
                        + rectCenterY(this.bounds))).bounds[1] < this.bounds[1]) {
                      ring.posY += this.bounds[1] - ring.bounds[1];
                    }
                    ring.changeState(0, 2020, 0);
                    ring.velocity = 0;
                    ring.velocityY = -51200;
                    ring.counters[4] = 1;
                    if (hasStatus(2048)) {
                      ring.velocityY = -ring.velocityY;
                      ring.setStatus(2048);
                    }
                    if (Math.abs(ring.velocityY) < 2048) {
                      if (ring.velocityY > 0) {
                        ring.velocityY = 2048;
                      } else {
                        ring.velocityY = -2048;
                      }
                    }
                    ring.counters[3] = i;
                    i += angleStep;
                  }
                }
              } else {
                // Recursive call. It takes the state-1 event-15 branch for this same actor.
                handleEvent(this, 15, 0);
              }
              // The bonus is used up by one hit, except in category 524288.
              if (bonusReady && this.category != 524288)
                bonusReady = false;
              if (this.category != 524288 && !isPowerUp(0)
                  && !isPowerUp(1)) {
                GameScreen.autoFire = false;
                powerUpEnergy = 0;
                setPowerUp(0);
              }
            }
            break;
          case 101:
            GameScreen.enterScreen(15);
            break;
          case 8:
            if (this.actionId != 218 && this.actionId != 27) {
              // changeState may set a velocity. Saving it first keeps an actor that stood still at
              // zero.
              int previousVelocity = this.velocity;
              changeState(131072, 214, 0);
              count &= 0xFFFFFFFD;
              if (previousVelocity == 0)
                this.velocity = 0;
              return 3;
            }
            break;
          case 15:
            if (this.category != 327680) {
              if (isPowerUp(1)) {
                setPowerUp(0);
                addQueuedSprite(256, -1, 3, 5, 0, this.posX, this.posY);
              }
              // The value is clamped at zero, so -1 lives stores 0.
              ringsAtDeath = (this.lives >= 0) ? this.lives : 0;
              ammoCounts[1] = ammoCounts[1] - 1;
              player.changeState(327680, 28, 0);
              GameScreen.playCue(0, 21);
            }
            break;
        }
        break;
      case 3:
        if (event == 100 || event == 101) {
          if (player.category == 327680)
            return 2;
          if (cameraZone == this)
            setActive(null);
        }
        break;
      case 21:
        if (event == 2) {
          if (this.actionId == 2002) {
            changeState(0, 2006, 0);
            this.contactMask &= 0xFFFFFFF0;
            BoardState boardState = spawnNew(21, 6, this.posX, this.posY - 5120, 0, 0,
                10);
            boardState.changeState(0, 2007, 0);
          }
          break;
        }
        // Only actions 2007 to 2009 with a target present attach this actor to the target on
        // events 100/101.
        if ((event != 100 && event != 101)
            || (this.actionId != 2008 && this.actionId != 2009 && this.actionId != 2007)
            || target == null)
          break;
        target.child = this;
        applyFlags(8);
        this.posX = cameraLeft - 4096;
        this.velocity = 0;
        return 2;
      case 44:
        if (this.child != null && this.child.objectType == 44) {
          if (event == 100)
            applyFlags(4);
          if (event == 101)
            this.child.counters[0] = this.child.counters[0] - 1;
        }
        if (this.actionId != 2003 && this.actionId != 2004 && this.actionId != 2005)
          changeStateIndex(2008, 0);
        break;
      case 47:
        if (this.child != null && this.child.objectType == 15) {
          if (event == 100)
            applyFlags(4);
          if (event == 101)
            this.child.counters[0] = this.child.counters[0] - 1;
        }
        break;
      case 52:
        if (event == 9 && this.attributes[9] == 0) {
          if (other.objectType == 11)
            return 1;
          // The new counters[1] is old + im while other already stood on this actor last frame
          // (other.lastSupportId, its last supportId, is this layoutId), or 3*im on the frame it lands.
          // attributes[8] must be nonzero, because it is the divisor.
          int i1 = this.counters[1];
          int k = BaseCanvas.scale(3);
          int m = this.counters[0];
          int j = this.posX
              + BaseCanvas.mul(3072, BaseCanvas.sin(m));
          int im = (other.posX - j) * k
              / BaseCanvas.toFixed(this.attributes[8]);
          if (other.lastSupportId != this.layoutId)
            i1 = im << 1;
          this.counters[1] = i1 + im;
        }
        break;
      case 60:
        if (event == 100 || event == 101) {
          int columnCount = this.attributes[8];
          int column = 0;
          BoardState columnObject;
          // Uses counters[3] up to counters[2 + attributes[8]], so attributes[8] must be at most
          // 12 with 15 counters.
          while (column < columnCount) {
            if ((columnObject = find(this.counters[3 + column], false)) != null)
              columnObject.deactivate(true);
            column++;
          }
        }
        break;
      case 7:
        if (event == 7) {
          i = 1;
          if (other.objectType == 29 || other.objectType == 57 || other.objectType == 74)
            i = 2;
          int effectKind = 256;
          // The sprite's 256/257 choice follows this actor's mirroring while the bonus is ready,
          // and the player's mirroring otherwise.
          if (bonusReady) {
            if (isMirrored())
              effectKind = 257;
          } else if (player.isMirrored()) {
            effectKind = 257;
          }
          addQueuedSprite(effectKind, -1, 3, i, 0, this.posX, this.posY);
          if (i == 2)
            changeState(0, 0, 0);
        }
        break;
      case 28:
        if (event == 9 && this.actionId == 2000 && other.objectType == 1) {
          changeStateIndex(-1, 0);
          int linkedId = this.attributes[8];
          BoardState boardState;
          // A negative attributes[8] means there is no linked frame to update.
          if (linkedId >= 0 && (boardState = find(linkedId, true)) != null
              && boardState.actionId == 2005)
            boardState.changeState(0, 2003, 0);
        }
        break;
      case 67:
        if (event == 2 && other.objectType == 57)
          changeState(0, 3002, 0);
        break;
      case 72:
        if (this.actionId == 3010) {
          this.lives--;
          if (this.lives <= 0) {
            changeState(0, 3004, 0);
            break;
          }
          changeState(0, 3002, 0);
        }
        break;
      case 74:
        if (event == 2) {
          if (other.hasDataFlag(1024)) {
            other.handleEvent(this, 2, 0);
            break;
          }
          if (other.hasDataFlag(1)) {
            other.lives--;
            // Only the decrement that reaches exactly 0 triggers the kill, so values already below
            // 0 do not trigger it again.
            if (other.lives == 0) {
              other.changeState(0, 1002, 0);
              addQueuedSprite(256, -1, 3, 3, 0, other.posX, other.posY);
            }
          }
        }
        break;
      case 75:
        if (event == 2 && this.actionId != 2014) {
          this.lives--;
          if (this.lives > 0) {
            this.counters[6] = 3;
            changeState(0, 2014, 0);
            spawnBomb(1, this.posX, this.posY);
            break;
          }
          changeState(0, 1002, 0);
        }
        break;
      case 77:
        if (event == 2 && other.objectType != 7 && this.actionId != 2001
            && this.actionId != 1002 && this.counters[11] == 0) {
          addQueuedSprite(264, this.layoutId, 3, 40, 0, 0, 0);
          this.lives--;
          if (this.lives > 0) {
            this.counters[11] = 40;
            break;
          }
          changeState(0, 1002, 0);
        }
        break;
      case 78:
        if (other.objectType == 7 && event == 2)
          changeState(0, 2001, 0);
        break;
      case 84:
        if (other != null && (other.objectType == 16 | other.objectType == 1) && hasFlag(256)) {
          this.lives--;
          changeState(0, 3004, 0);
          if (other.objectType == 16)
            other.changeState(0, 1001, 0);
        }
        break;
      case 90:
        if (other.objectType == 1 && this.actionId == 2003) {
          target.lives--;
          if (!disabled) {
            changeState(0, 2004, 0);
          } else {
            changeState(0, 2005, 0);
          }
          spawnShot(25, -1, -1);
        }
        break;
      case 92:
        if (event == 100 || event == 101)
          changeState(0, 2000, 0);
        break;
      case 94:
        if (other != null && other.objectType == 16
            && this.attributes[7] == 2) {
          this.lives--;
          changeState(0, 2014, 0);
          other.changeState(0, 1001, 0);
        }
        break;
      case 16:
        if (event == 101 && this.child != null && this.child.objectType == 15)
          this.child.counters[0] = this.child.counters[0] - 1;
        break;
      case 11:
        if (this.child != null && this.child.objectType == 15 && (event == 101 || event == 100))
          this.child.counters[0] = this.child.counters[0] - 1;
        // Grid spawner with attributes[8] columns and attributes[9] rows. Cell (0,0) is this
        // actor, and counters[0] counts the copies made so far. Each call spawns exactly one new
        // cell and returns 1. For example, 3 columns by 2 rows give 5 copies over 5 calls. The
        // call after the last copy clears both sizes and returns 2.
        if (event == 10 && arg == 0) {
          int columns = this.attributes[8];
          int rows = this.attributes[9];
          short cellY = this.attributes[3];
          int cellIndex = 0;
          for (i = 0; i < rows; i++) {
            short cellX = this.attributes[2];
            for (int column = 0; column < columns; column++) {
              if (i != 0 || column != 0) {
                if (this.counters[0] == cellIndex) {
                  BoardState spawned;
                  this.counters[0] = this.counters[0] + 1;
                  // The copy clears the 0x1000 bit of attributes[4] and zeroes the sizes, so
                  // copies never spawn their own grids.
                  short[] copy = new short[this.attributes.length];
                  System.arraycopy(this.attributes, 0, copy, 0,
                      this.attributes.length);
                  copy[4] = (short)(copy[4] & 0xFFFFEFFF);
                  copy[2] = cellX;
                  copy[3] = cellY;
                  copy[8] = 0;
                  copy[9] = 0;
                  if ((spawned = spawnFromData(copy, 11, copy[6], BaseCanvas
                    .toFixed(copy[2]), BaseCanvas
                    .toFixed(copy[3]), copy[4])) != null) {
                    spawned.attributes[4] = (short)(spawned.attributes[4] & 0xFFFFBFFF);
                    spawned.clearStatus(16384);
                  }
                  // No sprite is queued when the actor triggers itself.
                  if (other != this)
                    addQueuedSprite(256, this.layoutId, 6, 6, 0,
                        BaseCanvas.toFixed(cellX),
                        BaseCanvas.toFixed(cellY));
                  return 1;
                }
                cellIndex++;
              }
              // Across a row x moves by attributes[10] + attributes[12] and y by attributes[13].
              // Each row restarts y at attributes[3] + row * attributes[11].
              cellX += this.attributes[10];
              cellX += this.attributes[12];
              cellY += this.attributes[13];
            }
            cellY = (short)(this.attributes[3] + (i + 1) * this.attributes[11]);
          }
          this.attributes[8] = 0;
          this.attributes[9] = 0;
          return 2;
        }
        break;
      case 56:
        // Only negative values other than -2 make events 100/101 reset this actor and return 2.
        if (this.attributes[12] != -2 && this.attributes[12] < 0
            && (event == 101 || event == 100)) {
          changeState(0, 0, 0);
          return 2;
        }
        break;
    }
    return 1;
  }

    // Sets up timers, flags, tables and spawned objects for the current state.
    private void applyAction() {
        // stateTable holds a row a case chose for committing after the switch. hasRegion marks
        // states whose attributes 7..10 describe a region to normalize.
        int[] stateTable = null;
        boolean hasRegion = false;
        if (this.animPlayer != null && this.animPlayer.getAnimationCount() > this.attributes[6]) {
            this.setAnimation(this.attributes[6], 0);
        }
        this.setStateTable(null, 0);
        this.depth = 50;
        // primaryTable is a flat list of state and value pairs. The first pair matching this.objectType
        // sets the depth, otherwise 50 stays. The table must have even length, or the last lookup
        // reads past its end.
        for (int i = 0; i < ConstantTables.primaryTable.length; i += 2) {
            if (ConstantTables.primaryTable[i] == this.objectType) {
                this.depth = ConstantTables.primaryTable[i + 1];
                break;
            }
        }
        this.priority = 50;
        // The same pair lookup in secondaryTable gives the priority, defaulting to 50. Cases below
        // that assign depth or priority run later, so their values win over both tables.
        for (int j = 0; j < ConstantTables.secondaryTable.length; j += 2) {
            if (ConstantTables.secondaryTable[j] == this.objectType) {
                this.priority = ConstantTables.secondaryTable[j + 1];
                break;
            }
        }
        switch (this.objectType) {
            case 0: {
                if ((this.attributes[13] & 0x4) != 0x0) {
                    this.setStatus(64);
                }
                // Zero or negative values in attributes 8 and 9 become 1.
                this.attributes[8] = (short)Math.max(this.attributes[8], 1);
                this.attributes[9] = (short)Math.max(this.attributes[9], 1);
                if (this.attributes[13] == 1 && this.animPlayer != null) {
                    this.animPlayer.setFrame(BaseCanvas.randomInt(0, this.animPlayer.getFrameCount()));
                }
                // The depth comes from attributes[12], replacing any value from primaryTable.
                this.depth = this.attributes[12];
                break;
            }
            case 1: {
                // player and shotPool are static, so a second object entering state 1
                // replaces the first one's children array.
                player = this;
                stateTable = lookupRow(0);
                shotPool = new BoardState[5];
                for (int slot = 0; slot < 5; ++slot) {
                    shotPool[slot] = spawnNew(7, 0, this.posX, this.posY, 72, 0, 0);
                    // spawnNew may return null, and such entries stay null in shotPool, so
                    // readers of the array must check each slot.
                    if (shotPool[slot] != null) {
                        // Bit 0x4000 is removed from both the data word attributes[4] and the live
                        // status, since 16384 equals 0x4000.
                        shotPool[slot].attributes[4] &= ~0x4000;
                        shotPool[slot].clearStatus(16384);
                    }
                }
                // Index 1 of the stage statistics is kept
                for (int stat = ammoCounts.length - 1; stat >= 0; --stat) {
                    if (stat != 1) {
                        ammoCounts[stat] = 0;
                    }
                }
                count = 0;
                blinkTimer = 0;
                activeKey = 0;
                usableObject = null;
                bonusReady = false;
                setPowerUp(0);
                swingAnchor = null;
                this.counters[7] = 0;
                break;
            }
            case 3: {
                setActive(this);
                this.applyFrame(this.attributes[13]);
                this.setStateTable(lookupRow(2), 0);
                if (this.attributes[8] == 1) {
                    this.setStatus(128);
                    // This assigns rather than ORs. contactMask takes attributes[12] with bit 0x8
                    // cleared.
                    this.contactMask = this.attributes[12] & 0xFFFFFFF7;
                }
                if (this.pathNodeId > 0) {
                    this.changeState(0, 2, 0);
                    // 30720 and 40960 are 120 and 160 shifted left by 8, the fixed-point scale
                    // that posX >> 8 undoes below.
                    this.posX -= 30720;
                    this.posY -= 40960;
                    this.goalX = this.posX;
                    this.goalY = this.posY;
                    if (this.attributes[8] != 4 && this.attributes[8] != 3) {
                        // templateZone must be set before this runs, unless attributes[8] is 3 or
                        // 4.
                        this.attributes[2] = templateZone.attributes[2];
                        this.attributes[3] = templateZone.attributes[3];
                        this.attributes[6] = templateZone.attributes[6];
                        this.attributes[7] = templateZone.attributes[7];
                    }
                    this.dataFlags |= 0x800;
                    // Clears bits 0x8 and 0x2.
                    this.contactMask &= 0xFFFFFFF5;
                    break;
                }
                break;
            }
            case 4: {
                stateTable = lookupRow(3);
                break;
            }
            case 5: {
                stateTable = lookupRow(18);
                break;
            }
            case 6: {
                this.setStateTable(lookupRow(17), 1);
                if (this.stateRecords == null) {
                    this.changeState(0, 2009, 0);
                    break;
                }
                break;
            }
            case 7: {
                stateTable = lookupRow(4);
                break;
            }
            case 10: {
                hasRegion = true;
                this.dataFlags |= 0x1;
                this.contactMask |= 0x1C00;
                this.contactMask |= 0x2;
                this.setStatus(140);
                // Sub-types 3 and 4 share row 5 with sub-type 0. A value with no case, such as 8,
                // keeps the previous lives and leaves stateTable null.
                switch (this.attributes[11]) {
                    case 0: {
                        this.lives = 1;
                        stateTable = lookupRow(5);
                        break;
                    }
                    case 1: {
                        this.lives = 1;
                        stateTable = lookupRow(6);
                        // sprite must be non-null for sub-type 1.
                        this.sprite.setPalette(1);
                        break;
                    }
                    case 2: {
                        this.lives = 3;
                        stateTable = lookupRow(7);
                        break;
                    }
                    case 3: {
                        this.lives = 1;
                        stateTable = lookupRow(5);
                        break;
                    }
                    case 4: {
                        this.lives = 1;
                        stateTable = lookupRow(5);
                        break;
                    }
                    case 5: {
                        this.lives = 1;
                        stateTable = lookupRow(8);
                        break;
                    }
                    case 6: {
                        this.lives = 1;
                        stateTable = lookupRow(10);
                        this.contactMask |= 0x5;
                        this.contactMask &= 0xFFFFE7FF;
                        break;
                    }
                    case 7: {
                        this.lives = 1;
                        stateTable = lookupRow(9);
                        break;
                    }
                    case 9: {
                        this.lives = 1;
                        stateTable = lookupRow(45);
                        break;
                    }
                }
                if (this.hasStatus(2048)) {
                    this.setFlipped(true);
                    break;
                }
                break;
            }
            case 11: {
                if (this.hasStatus(4)) {
                    this.contactMask |= 0x1E00;
                    this.setStatus(8);
                }
                if (this.attributes[7] == 11) {
                    this.contactMask |= 0x1E00;
                    this.setStatus(8);
                }
                // Any positive value in attributes 18..20 sets status 256.
                for (int n = 0; n < 3; ++n) {
                    if (this.attributes[18 + n] > 0) {
                        this.setStatus(256);
                    }
                }
                this.priority = 50;
                this.setStateTable(lookupRow(13), 1);
                this.attributes[8] = (short)Math.max(this.attributes[8], 1);
                this.attributes[9] = (short)Math.max(this.attributes[9], 1);
                if (!this.hasStatus(64) && (this.attributes[8] > 1 || this.attributes[9] > 1)) {
                    // Repeats handleEvent until it returns something other than 1. This runs only
                    // when status 64 is clear and the size in attributes 8 or 9 exceeds 1.
                    while (1 == handleEvent(this, 10, 0)) {}
                }
                if (this.attributes[15] > 0) {
                    this.applyFrame(this.attributes[15]);
                    break;
                }
                break;
            }
            case 12: {
                int bit = 0;
                if (this.attributes[8] > 0 && this.attributes[8] < 64) {
                    // Index of the highest set bit
                    while (this.attributes[8] >> bit != 1) {
                        ++bit;
                    }
                    this.setAnimation(this.attributes[6] - 20 - bit, 0);
                }
                this.setStateTable(lookupRow(19), 1);
                if (this.attributes[8] > 0) {
                    this.setAnimation(this.attributes[6], 0);
                }
                if (this.attributes[7] == -1 && this.attributes[8] == 0) {
                    this.setStatus(32);
                }
                if (this.attributes[7] < -1) {
                    if (this.actionId == 0) {
                        this.changeState(0, 2002, 0);
                        break;
                    }
                    this.changeState(0, 2007, 0);
                    break;
                }
                else {
                    break;
                }
            }
            case 13: {
                this.dataFlags |= 0x11;
                this.contactMask |= 0x1C00;
                this.contactMask |= 0x7;
                this.setStatus(128);
                stateTable = lookupRow(22);
                break;
            }
            case 14: {
                this.contactMask |= 0x2;
                this.setStatus(128);
                stateTable = lookupRow(14);
                break;
            }
            case 15: {
                stateTable = lookupRow(23);
                this.setStateTable(stateTable, 0);
                this.setAnimation(0, 0);
                if (this.attributes[13] > 0) {
                    this.changeState(0, 2000, 0);
                }
                // The status bits are taken whole from attributes[4].
                this.setStatus(this.attributes[4]);
                break;
            }
            case 16: {
                this.lives = 2;
                this.dataFlags |= 0x831;
                this.contactMask |= 0x7;
                this.contactMask |= 0x400;
                stateTable = lookupRow(16);
                break;
            }
            case 18: {
                stateTable = lookupRow(24);
                this.dataFlags |= 0x828;
                this.applyFrame(this.attributes[9]);
                if (this.attributes[10] != -1) {
                    this.setStatus(256);
                    find(this.attributes[10], true);
                }
                if (this.attributes[7] < 0) {
                    if (this.hasStatus(2)) {
                        this.clearStatus(2);
                        // With status 2, the clip rect is refreshed and bounds[1] is copied from
                        // bounds[3] before the shape is allocated from bounds.
                        this.updateBounds();
                        this.bounds[1] = this.bounds[3];
                    }
                    // The id from allocShape is narrowed to short and then used as an index into
                    // GameScreen.shapeFlags, so it must fit both.
                    this.attributes[7] = (short)this.allocShape(this.bounds);
                    this.updateBounds();
                    if (this.attributes[11] == 1) {
                        GameScreen.shapeFlags[this.attributes[7]] |= 0x20;
                    }
                }
                if (this.hasStatus(2)) {
                    this.clearStatus(2);
                }
                if (this.attributes[8] == 1) {
                    this.setStateTable(stateTable, 0);
                    this.changeState(0, 2, 0);
                    break;
                }
                break;
            }
            case 19: {
                this.setStatus(128);
                break;
            }
            case 21: {
                this.dataFlags |= 0x8;
                this.setStateTable(lookupRow(21), 1);
                // Actions 2007 and 2008 override the table depth with 41 and set counters[0] to 3.
                if (this.actionId == 2007 || this.actionId == 2008) {
                    this.depth = 41;
                    this.counters[0] = 3;
                    break;
                }
                if (this.actionId == 2000) {
                    if (this.hasStatus(8)) {
                        this.priority = 50;
                        break;
                    }
                    break;
                }
                else {
                    this.contactMask |= 0xF;
                    this.dataFlags |= 0x10;
                    this.setStatus(128);
                    this.priority = 100;
                    break;
                }
            }
            case 23: {
                stateTable = lookupRow(25);
                break;
            }
            case 24: {
                stateTable = lookupRow(26);
                this.setStateTable(stateTable, 0);
                this.changeState(0, 2, 0);
                this.setPosition(cameraLeft + BaseCanvas.toFixed(this.attributes[2]), cameraTop + BaseCanvas.toFixed(this.attributes[3]));
                // The bounds 1280 and 3840 are 5 and 15 shifted left by 8. The result is negated.
                this.velocity = -BaseCanvas.randomInt(1280, 3840);
                break;
            }
            case 25: {
                this.setStateTable(lookupRow(27), 1);
                break;
            }
            case 28: {
                this.setStatus(128);
                this.contactMask |= 0x2;
                this.setStateTable(lookupRow(28), 0);
                if (this.attributes[6] == 3) {
                    this.changeState(0, 2005, 0);
                    break;
                }
                break;
            }
            case 29: {
                this.setStatus(128);
                this.contactMask |= 0x7;
                this.dataFlags |= 0x10;
                this.setStateTable(lookupRow(29), 0);
                final short slotId = this.attributes[14];
                if (slotId >= 0) {
                    final short[] layout = getData(slotId);
                    if (layout != null) {
                        layout[4] |= 0x40;
                    }
                    // Both lookups may return null. Action 2001 is chosen only when the slot
                    // exists.
                    final BoardState slot = find(slotId, true);
                    if (slot != null) {
                        slot.clearStatus(4);
                        this.changeState(0, 2001, 0);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 30: {
                this.setStatus(136);
                this.dataFlags |= 0x30;
                this.contactMask |= 0x1C00;
                this.contactMask |= 0x2;
                this.setStateTable(lookupRow(30), 0);
                break;
            }
            case 32: {
                this.dataFlags |= 0x22;
                this.contactMask |= 0x2;
                this.setStatus(128);
                this.setStateTable(lookupRow(32), 0);
                if (this.attributes[7] <= 0) {
                    this.attributes[7] = (short)this.allocShape(this.bounds);
                }
                this.dataFlags |= 0x8;
                this.applyFrame(this.attributes[10]);
                break;
            }
            case 33: {
                this.setStateTable(lookupRow(33), 0);
                if (this.attributes[8] > 0) {
                    this.changeState(0, 2000, 0);
                }
                else {
                    this.changeState(0, 2001, 0);
                }
                if (this.attributes[11] != -1) {
                    this.setStatus(256);
                    find(this.attributes[11], true);
                }
                this.dataFlags |= 0x22;
                this.contactMask |= 0xA;
                this.setStatus(128);
                if (this.attributes[7] <= 0) {
                    this.attributes[7] = (short)this.allocShape(this.bounds);
                    break;
                }
                break;
            }
            case 34: {
                this.splitRepeated(7);
                break;
            }
            case 35: {
                this.setStatus(256);
                this.applyFrame(this.attributes[13]);
                if (this.attributes[7] == 0) {
                    this.counters[1] = BaseCanvas.scale(this.attributes[14]) / 10;
                }
                int linkedCount = 0;
                // Every positive slot id is counted, even when find returns null.
                for (int slotIndex = 0; slotIndex < 4; ++slotIndex) {
                    final short slotId = this.attributes[8 + slotIndex];
                    if (slotId > 0) {
                        final BoardState slot = find(slotId, true);
                        if (slot != null) {
                            slot.setStatus(64);
                        }
                        ++linkedCount;
                    }
                }
                // At least one of attributes 8..11 must be positive. With none, linkedCount is 0
                // and the integer division throws ArithmeticException.
                this.counters[2] = BaseCanvas.angleRange / linkedCount;
                break;
            }
            case 36: {
                this.setStateTable(lookupRow(34), 0);
                break;
            }
            case 37: {
                this.applyFrame(this.attributes[9]);
                this.attributes[10] = (short)Math.max(this.attributes[10], 1);
                this.attributes[11] = (short)Math.max(this.attributes[11], 1);
                break;
            }
            case 40: {
                hasRegion = true;
                this.lives = getTargetCount(this.layoutId);
                this.dataFlags |= 0x11;
                this.contactMask |= 0x1C00;
                this.setStatus(140);
                this.setStateTable(lookupRow(35), 0);
                if (this.attributes[6] == 0) {
                    this.contactMask |= 0x7;
                    this.changeState(0, 2005, 0);
                    break;
                }
                this.contactMask |= 0x2;
                this.changeState(0, 2003, 0);
                break;
            }
            case 41: {
                this.dataFlags |= 0x22;
                this.contactMask |= 0xF;
                this.setStatus(128);
                if (this.attributes[7] < 0) {
                    this.attributes[7] = (short)this.allocShape(this.bounds);
                }
                this.setStateTable(lookupRow(36), 0);
                this.splitRepeated(8);
                break;
            }
            case 42: {
                this.dataFlags |= 0x1;
                this.setStatus(128);
                this.contactMask |= 0x1E00;
                stateTable = lookupRow(38);
                this.applyFrame(this.attributes[7]);
                break;
            }
            case 43: {
                hasRegion = true;
                stateTable = lookupRow(39);
                this.setStatus(140);
                this.contactMask |= 0x1C07;
                this.dataFlags |= 0x90;
                break;
            }
            case 44: {
                this.setStateTable(lookupRow(37), 1);
                this.setStatus(128);
                this.contactMask |= 0x1E00;
                this.dataFlags |= 0x1;
                break;
            }
            case 47: {
                stateTable = lookupRow(41);
                this.setStatus(136);
                this.contactMask |= 0x1E00;
                this.dataFlags |= 0x80;
                break;
            }
            case 48: {
                stateTable = lookupRow(43);
                this.setStatus(136);
                this.contactMask |= 0x1E00;
                this.dataFlags |= 0x80;
                this.applyFrame(this.attributes[7]);
                break;
            }
            case 49: {
                stateTable = lookupRow(42);
                this.setStatus(128);
                this.contactMask |= 0x1E00;
                this.dataFlags |= 0x80;
                break;
            }
            case 50: {
                this.setStateTable(lookupRow(44), 0);
                this.dataFlags |= 0x80;
                if (this.attributes[6] == 3) {
                    this.setStatus(128);
                    this.contactMask |= 0x1E00;
                    this.priority = 100;
                    this.changeState(0, 206, 0);
                    break;
                }
                break;
            }
            case 52: {
                this.dataFlags |= 0x22;
                this.contactMask |= 0x2;
                this.setStatus(256);
                this.setStatus(128);
                if (this.attributes[7] <= 0) {
                    this.attributes[7] = (short)this.allocShape(this.bounds);
                    break;
                }
                final short previous = this.attributes[7];
                // attributes[7] is -1 while updateBounds runs, the same condition a first
                // allocation sees. The shape is then rebuilt under its previous id.
                this.attributes[7] = -1;
                this.updateBounds();
                this.attributes[7] = (short)this.allocShapeAt(this.bounds, previous);
                break;
            }
            case 54: {
                this.setStatus(32);
                break;
            }
            case 55: {
                // contactMask is replaced, not combined, by attributes[13].
                this.contactMask = this.attributes[13];
                // Assigns rather than ORs, dropping any flag bits set earlier.
                this.dataFlags = 48;
                this.setStatus(128);
                break;
            }
            case 56: {
                this.dataFlags |= 0x1;
                this.contactMask |= 0x1C00;
                this.contactMask |= 0x2;
                this.setStatus(128);
                this.clearStatus(12);
                this.setStateTable(lookupRow(11), 0);
                if (this.attributes[12] > 0) {
                    this.applyFrame(this.attributes[12]);
                    this.changeState(0, 40, 0);
                }
                else if (this.attributes[12] == -2) {
                    this.changeState(0, 2001, 0);
                }
                break;
            }
            case 57: {
                this.setStateTable(lookupRow(46), 1);
                this.lives = 1;
                if (this.actionId == 2006) {
                    this.setStatus(128);
                    this.contactMask |= 0x1E00;
                    this.dataFlags |= 0x80;
                }
                else {
                    this.setStatus(140);
                    this.dataFlags |= 0x1;
                    this.contactMask |= 0x1802;
                }
                this.counters[0] = 0;
                break;
            }
            case 58: {
                hasRegion = true;
                this.lives = 1;
                this.setStateTable(lookupRow(47), 0);
                this.setStatus(140);
                this.contactMask |= 0x1C02;
                this.dataFlags |= 0x81;
                break;
            }
            case 59: {
                this.applyFrame(this.attributes[7]);
                this.setStateTable(lookupRow(40), 0);
                this.dataFlags |= 0x30;
                this.dataFlags |= 0x800;
                this.contactMask |= 0xF;
                this.setStatus(136);
                break;
            }
            case 60: {
                this.setStatus(256);
                stateTable = lookupRow(52);
                // At least one column is always spawned.
                this.attributes[8] = (short)Math.max(this.attributes[8], 1);
                final short columnCount = this.attributes[8];
                final int middle = columnCount >> 1;
                // counters[0] holds the middle column's X in plain units while columns are placed,
                // and becomes fixed point only after the loop. Example: columnCount 5,
                // attributes[2] 100 and spacing 10 put columns at 100..140, with the middle one,
                // index 2, at 120.
                this.counters[0] = this.attributes[2] + columnCount / 2 * this.attributes[9];
                short columnX = this.attributes[2];
                final int slope = BaseCanvas.scale(this.attributes[11]);
                int extraFlags = 0;
                if (this.hasStatus(2)) {
                    extraFlags = 2;
                    this.clearStatus(2);
                }
                // Spawns a row of objects along a line through the middle one
                for (int column = 0; column < columnCount; ++column) {
                    final short[] data = new short[14];
                    // columnY follows a line of slope tan(attributes[11]) through (counters[0],
                    // attributes[3]). BaseCanvas.cos(slope) must not be zero.
                    final int columnY = this.attributes[3] + (columnX - this.counters[0]) * BaseCanvas.sin(slope) / BaseCanvas.cos(slope);
                    data[2] = columnX;
                    data[3] = (short)columnY;
                    data[6] = this.attributes[6];
                    if (middle == column) {
                        data[6] = 20;
                    }
                    data[4] = (short)(0x40 | extraFlags);
                    data[5] = 2;
                    data[7] = -1;
                    data[8] = 1;
                    data[9] = -1;
                    data[10] = -1;
                    data[11] = 0;
                    final BoardState spawned = spawnFromData(data, 18, data[6], BaseCanvas.toFixed(data[2]), BaseCanvas.toFixed(data[3]), data[4]);
                    // Each spawned id goes into counters[3 + column], so with 15 counters a row
                    // holds at most 12 columns. spawnFromData must return an object here, because
                    // the result is used without a check.
                    this.counters[3 + column] = spawned.attributes[1];
                    if (middle == column) {
                        // The middle object gets one extra depth tick and is re-sorted in depth
                        // after that change.
                        ++spawned.depth;
                        resortZ(spawned);
                    }
                    columnX += this.attributes[9];
                }
                this.counters[0] = BaseCanvas.toFixed(this.counters[0]);
                this.counters[2] = BaseCanvas.scale(this.attributes[11]);
                this.counters[1] = BaseCanvas.toFixed(this.attributes[9]);
                break;
            }
            case 61: {
                this.setStateTable(lookupRow(57), 0);
                break;
            }
            case 62: {
                stateTable = lookupRow(53);
                break;
            }
            case 63: {
                this.setStateTable(lookupRow(54), 0);
                this.contactMask |= 0x1E00;
                this.setStatus(128);
                this.setStatus(256);
                if (this.attributes[8] == 0) {
                    this.changeState(0, 2000, 0);
                }
                else {
                    this.changeState(0, 2001, 0);
                }
                this.counters[3] = this.attributes[7];
                if (this.attributes[9] != -1) {
                    this.setStatus(256);
                    find(this.attributes[9], true);
                    break;
                }
                break;
            }
            case 64: {
                this.dataFlags |= 0x231;
                this.contactMask |= 0x1C00;
                this.contactMask |= 0xA;
                this.setStatus(128);
                stateTable = lookupRow(12);
                if (this.attributes[8] > 0) {
                    this.actionId = 40;
                    this.applyFrame(this.attributes[8]);
                    this.setStateTable(stateTable, 0);
                    this.changeState(0, 40, 0);
                    break;
                }
                break;
            }
            case 65: {
                this.setStateTable(lookupRow(55), 0);
                break;
            }
            case 66: {
                this.setStatus(136);
                this.contactMask |= 0x1C00;
                this.dataFlags |= 0x1;
                this.setStateTable(lookupRow(56), 0);
                break;
            }
            case 67: {
                this.lives = 5;
                this.setStateTable(lookupRow(49), 0);
                this.setStatus(140);
                this.dataFlags |= 0x401;
                this.dataFlags |= 0x200;
                this.contactMask |= 0x2;
                this.contactMask |= 0x1E00;
                this.counters[6] = 0;
                break;
            }
            case 68: {
                this.counters[0] = -1;
                this.attributes[2] = 120;
                this.attributes[3] = 160;
                int minValue = 0;
                int maxValue = 0;
                int steps = 0;
                int margin = 0;
                int pointCount = 0;
                int offset = 0;
                switch (this.animPlayer.animId) {
                    case 4: {
                        minValue = -120;
                        maxValue = 120;
                        steps = 24;
                        pointCount = 10;
                        offset = 0;
                        break;
                    }
                    case 5: {
                        minValue = -120;
                        maxValue = 120;
                        steps = 12;
                        pointCount = 20;
                        offset = 10;
                        break;
                    }
                    case 6: {
                        minValue = -120;
                        maxValue = 120;
                        steps = 8;
                        pointCount = 30;
                        offset = 30;
                        break;
                    }
                }
                // Only modes 4, 5 and 6 set steps; any other animId leaves steps 0 and this division
                // throws. Spacing is 240 / steps, giving 10, 20 or 30.
                final int spacing = (maxValue - minValue) / steps;
                // Unary minus binds before the shift, so steps 24 gives low -12 and high 12.
                final int low = -steps >> 1;
                final int high = steps >> 1;
                // The modes fill separate slices of swarmX and swarmY: 0..9, 10..29 and 30..59. Both
                // arrays need at least 60 entries. Each coordinate is a random multiple of spacing
                // drawn between low and high.
                for (int point = 0; point < pointCount; ++point) {
                    swarmX[offset + point] = BaseCanvas.randomInt(low, high) * spacing;
                    swarmY[offset + point] = BaseCanvas.randomInt(low, high) * spacing;
                }
                break;
            }
            case 69: {
                for (int slotIndex = 7; slotIndex <= 10; ++slotIndex) {
                    if (this.attributes[slotIndex] != -1) {
                        this.setStatus(256);
                        find(this.attributes[slotIndex], true);
                    }
                }
                break;
            }
            case 70: {
                this.contactMask |= 0x2;
                this.setStatus(128);
                stateTable = lookupRow(15);
                break;
            }
            case 71: {
                this.setStatus(136);
                this.contactMask |= 0xF;
                this.contactMask |= 0x1800;
                break;
            }
            case 72: {
                this.setStateTable(lookupRow(58), 1);
                // Action 3012 only gets the table; its lives, status and flags stay as they were.
                if (this.actionId == 3012) {
                    break;
                }
                this.lives = 5;
                this.setStatus(136);
                this.dataFlags |= 0x411;
                this.dataFlags |= 0x80;
                this.contactMask |= 0x2;
                this.contactMask |= 0x1E00;
                break;
            }
            case 74: {
                this.lives = 1;
                this.setStatus(136);
                this.contactMask |= 0x1C00;
                this.setStateTable(lookupRow(31), 0);
                break;
            }
            case 75: {
                this.lives = 5;
                hasRegion = true;
                this.setStateTable(lookupRow(66), 1);
                this.setStatus(136);
                this.contactMask |= 0x1E00;
                this.dataFlags |= 0x80;
                // Action ids 2017 to 2020 keep their action and get only flag 0x1. Any other
                // action is switched to 2001 with flags 0x401. The region code after the switch
                // tests the same ids.
                if (this.actionId == 2017 || this.actionId == 2018 || this.actionId == 2019 || this.actionId == 2020) {
                    this.dataFlags |= 0x1;
                    break;
                }
                this.changeState(0, 2001, 0);
                this.dataFlags |= 0x401;
                break;
            }
            case 76: {
                hasRegion = true;
                this.setStateTable(lookupRow(65), 0);
                this.setStatus(136);
                this.contactMask |= 0x1E00;
                this.dataFlags |= 0x80;
                break;
            }
            case 77: {
                this.lives = 5;
                hasRegion = true;
                this.setStateTable(lookupRow(63), 1);
                this.setStatus(136);
                this.contactMask |= 0x1E00;
                this.dataFlags |= 0x80;
                this.changeState(0, 2014, 0);
                this.dataFlags |= 0x401;
                break;
            }
            case 78: {
                this.setStatus(140);
                this.contactMask |= 0x1E00;
                this.setStateTable(lookupRow(48), 0);
                this.priority = 50;
                break;
            }
            case 80: {
                this.contactMask |= 0x1E00;
                this.dataFlags |= 0x80;
                this.priority = 50;
                this.setStateTable(lookupRow(64), 1);
                break;
            }
            case 81: {
                this.setStateTable(lookupRow(69), 0);
                this.setStatus(128);
                this.dataFlags |= 0x10;
                this.contactMask |= 0xF;
                break;
            }
            case 84: {
                this.lives = 5;
                hasRegion = true;
                this.setStateTable(lookupRow(67), 1);
                this.setStatus(392);
                this.contactMask |= 0x1E00;
                this.contactMask |= 0x2;
                this.dataFlags |= 0x80;
                this.dataFlags |= 0x1;
                this.clearStatus(32);
                break;
            }
            case 86: {
                this.setStateTable(lookupRow(50), 0);
                this.setStatus(136);
                this.dataFlags |= 0x10;
                this.contactMask |= 0x7;
                break;
            }
            case 87: {
                this.setStateTable(lookupRow(51), 0);
                this.dataFlags |= 0x12;
                this.contactMask |= 0x2;
                this.setStatus(384);
                if (this.attributes[7] <= 0) {
                    this.attributes[7] = (short)this.allocShape(this.bounds);
                }
                else {
                    final short previous = this.attributes[7];
                    // Same rebuild as state 52. The old id is kept while the clip rect is
                    // recomputed with attributes[7] at -1.
                    this.attributes[7] = -1;
                    this.updateBounds();
                    this.attributes[7] = (short)this.allocShapeAt(this.bounds, previous);
                }
                this.counters[1] = 0;
                break;
            }
            case 88: {
                this.setStateTable(lookupRow(20), 1);
                applyFlags(8);
                break;
            }
            case 89: {
                this.lives = 5;
                hasRegion = true;
                this.setStateTable(lookupRow(59), 1);
                this.dataFlags |= 0x400;
                break;
            }
            case 90: {
                this.setStateTable(lookupRow(60), 1);
                this.setStatus(1664);
                this.contactMask |= 0xF;
                this.dataFlags |= 0x11;
                break;
            }
            case 91: {
                hasRegion = true;
                this.setStateTable(lookupRow(61), 1);
                this.setStatus(160);
                this.contactMask |= 0xE00;
                this.dataFlags |= 0x281;
                break;
            }
            case 92: {
                this.setStateTable(lookupRow(62), 1);
                this.setStatus(172);
                this.contactMask |= 0x1E00;
                this.dataFlags |= 0x201;
                break;
            }
            case 93: {
                this.dataFlags |= 0x12;
                this.contactMask |= 0x2;
                this.setStatus(128);
                if (this.attributes[7] <= 0) {
                    this.attributes[7] = (short)this.allocShape(this.bounds);
                    break;
                }
                break;
            }
            case 94: {
                this.lives = 3;
                this.setStateTable(lookupRow(68), 1);
                this.setStatus(136);
                this.contactMask |= 0x1E00;
                this.dataFlags |= 0x80;
                this.dataFlags |= 0x401;
                // Values 1 and 0 in attributes[7] replace the table depth with 51 and 53.
                if (this.attributes[7] == 1) {
                    this.depth = 51;
                    break;
                }
                if (this.attributes[7] == 0) {
                    this.depth = 53;
                    break;
                }
                break;
            }
        }
        if (this.hasDataFlag(1024)) {
            reset();
        }
        // Cases that only chose a row into stateTable are committed here, and only while
        // stateRecords is still null. Rows set inside a case take effect there.
        if (this.stateRecords == null) {
            this.setStateTable(stateTable, 0);
        }
        this.setAltTable(null, 0);
        boolean normalizeRegion = false;
        // Regions are normalized only when some value in attributes 7..10 is zero or negative;
        // four positive values are kept as they are. Example: 7..10 = -16, -8, 32, 16 with posX >>
        // 8 = 100 and posY >> 8 = 50 gives corners 84, 42 and 116, 58.
        if (hasRegion && (this.attributes[7] <= 0 || this.attributes[8] <= 0 || this.attributes[9] <= 0 || this.attributes[10] <= 0)) {
            normalizeRegion = true;
        }
        // Turns the relative region in attributes 7..10 into absolute, ordered corners
        if (normalizeRegion) {
            // Sizes are added to the offsets before the position is added, so 9 and 10 become far
            // corners. Results are stored back as shorts and wrap past 32767.
            this.attributes[9] += this.attributes[7];
            this.attributes[10] += this.attributes[8];
            this.attributes[7] += this.posX >> 8;
            this.attributes[8] += this.posY >> 8;
            this.attributes[9] += this.posX >> 8;
            this.attributes[10] += this.posY >> 8;
            // A negative width or height leaves the corners reversed; the swaps put the minimum in
            // 7 and 8 and the maximum in 9 and 10.
            if (this.attributes[7] > this.attributes[9]) {
                final short swap = this.attributes[7];
                this.attributes[7] = this.attributes[9];
                this.attributes[9] = swap;
            }
            if (this.attributes[8] > this.attributes[10]) {
                final short swap = this.attributes[8];
                this.attributes[8] = this.attributes[10];
                this.attributes[10] = swap;
            }
            switch (this.objectType) {
                // State 75 snaps to the top edge of its region, to the right edge when mirrored
                // and the left edge otherwise. Action ids 2017 to 2020 keep their position,
                // matching the test in case 75 above.
                case 75: {
                    if (this.actionId == 2017 || this.actionId == 2018 || this.actionId == 2019 || this.actionId == 2020) {
                        break;
                    }
                    this.posY = this.attributes[8] << 8;
                    if (this.isMirrored()) {
                        this.posX = this.attributes[9] << 8;
                        break;
                    }
                    this.posX = this.attributes[7] << 8;
                    break;
                }
            }
        }
    }

	private BoardState findNearby(int matchFlags, int wantedState, int id, int dist)
	{
		BoardState cur = null;
		// Walks the whole list from head and returns the first match in list order, not the
		// closest one.
		for(cur = head; cur != null; cur = cur.next)
		{
			// Entries with data flag 0x02 are never matched. A negative id matches any category
			// and action.
			if(cur.hasDataFlag(0x02) || wantedState != cur.objectType || id >= 0 && id != (cur.category + cur.actionId))
				continue;
			// Only horizontal distance is checked here; the vertical test happens only when flag 2
			// is given.
			if(Math.abs(posX - cur.posX) > dist)
				continue; //Too far away
			if((matchFlags & 1) != 0 && isMirrored() != (cur.posX < posX))
				continue; //Incorrect mirroring
			if((matchFlags & 4) != 0 && isMirrored() != (cur.velocity > 0))
				continue; //Moving the wrong way
			if((matchFlags & 2) != 0 && (posY + bounds[1] > cur.posY + cur.bounds[3] || cur.posY + cur.bounds[1] > posY + bounds[3]))
				continue; //Not in the same vertical space
			return cur;
		}
		/* Never found one */
		return null;
	}

	private BoardState spawnBoxed(int[] rectangle, int facingBits)
	{
		// Slots 7 to 10 hold x, y, width and height in whole units; updateHitbox reads the same
		// slots back for state 55.
		short[] data = new short[14];
		/* Set the attributes here */
		data[7] = (short)(rectangle[0] >> 8);
		// Subtraction binds tighter than the shift, so this is the width in whole units. A
		// rectangle from 0x0200 to 0x0A00 gives x 2 and width 8.
		data[9] = (short)(rectangle[2] - rectangle[0] >> 8);
		data[8] = (short)(rectangle[1] >> 8);
		data[10] = (short)(rectangle[3] - rectangle[1] >> 8);
		data[13] = (short)facingBits;
		data[11] = (short)this.layoutId;
		BoardState spawn = spawnFromData(data, 55, 0, posX, posY, 0);
		if(spawn != null)
		{
			spawn.attributes[4] &= ~0x4000;
			spawn.clearStatus(0x4000);
		}
		return spawn;
	}

	private void updateHitbox(boolean solid)
	{
		if(objectType == 55)
		{
			if(solid)
			{
				// Passing true makes the hitbox solid. False sets 0x20 and collapses the bounds to
				// zero.
				status &= ~0x20;
			} else status |= 0x20;
			if((status & 0x20) == 0)
			{
				// Bounds are offsets from posX and posY with 8 fractional bits. Attributes 2, 3,
				// 8, 4 give bounds 0x200, 0x300, 0xA00, 0x700.
				bounds[0] = attributes[7] << 8;
				bounds[1] = attributes[8] << 8;
				bounds[2] = (attributes[7] + attributes[9]) << 8;
				bounds[3] = (attributes[8] + attributes[10]) << 8;
			} else
			{
				bounds[0] = 0;
				bounds[2] = 0;
				bounds[1] = 0;
				bounds[3] = 0;
			}
		}
	}

	/* Reflects the velocity off a surface running along (x, y) */
	private void reflectVelocity(int x, int y)
	{
		int normalX = -y;
		int normalY = x;
		// Both normal components are shifted down by 8 before squaring so the sum of squares stays
		// small; the root is shifted back up on the next step. A zero-length surface leaves the
		// velocity untouched.
		long lx = normalX >> 8;
		long ly = normalY >> 8;
		int length;
		if((length = BaseCanvas.sqrt(lx * lx + ly * ly)) == 0)
		{
			return;
		}
		length <<= 8;
		// For a flat surface such as (256, 0), the normal is (0, 256), so cos is zero and only
		// velocityY changes.
		int cos = BaseCanvas.fixedDiv(normalX, length);
		int sin = BaseCanvas.fixedDiv(normalY, length);
		// a is the velocity component along the unit normal; subtracting that projection twice
		// mirrors the velocity across the surface.
		int a = BaseCanvas.mul(velocity, cos) + BaseCanvas.mul(velocityY, sin);
		int d = -BaseCanvas.mul(a, sin);
		a = -BaseCanvas.mul(a, cos);
		velocity = velocity + a;
		velocityY = velocityY + d;
		// Applying a and d a second time is what reflects rather than just cancels the normal
		// component; removing this pair would make the object slide along the surface instead.
		velocity = velocity + a;
		velocityY = velocityY + d;
	}

	private static int clampStep(int value, int step, int limit, boolean isNegative)
	{
		int result;
		if(isNegative)
		{
			// The result never goes past -limit or +limit, whichever side it is moving toward.
			if((result = value - multiplyFixed(step)) < -limit)
			{
				result = -limit;
			}
		} else if((result = value + multiplyFixed(step)) > limit)
		{
			result = limit;
		}
		return result;
	}

	private static int clampLimit(int value, int step, int limit, boolean isNegative)
	{
		// A value already beyond the limit is left unchanged; it is never pulled back toward the
		// limit.
		return Math.abs(value) > limit ? value : clampStep(value, step, limit, isNegative);
	}

	private int getFrame(boolean animIsFrozen)
	{
		switch(objectType)
		{
		case 1:
			if(category == 0x10000)
			{
				switch(actionId)
				{
				case 1: if(isAirborne()) return 55; break;
				case 0: if(hasFlagBit(0x20) && !isPowerUp(1)) return 16; break;
				case 9: return hasFlagBit(0x20) && !isPowerUp(1) ? (bonusReady ? 49 : 48) : bonusReady ? 21 : 19;
				case 27: return hasFlagBit(0x20) && !isPowerUp(1) ? 48 : 19;
				case 20: if(isAirborne()) return 53; break;
				case 41: if(isPowerUp(1)) return 40; break;
				default: break;
				}
			}
			if(category == 0x20000)
			{
				switch(actionId)
				{
				case 9: return bonusReady ? 22 : 20;
				case 218:
				case 219:
				case 220:
					if(isPowerUp(1)) return 40;
					break;
				default: break;
				}
			}
			break;
		case 10:
			if(actionId == 1012 && (isPowerUp(1) || forcedKnockback)) return 19;
			break;
		case 16:
			if(animIsFrozen && actionId == 1000)
			{
				// The random pick is stored in counters[0] so later frames reuse it until the
				// animation is frozen again.
				counters[0] = randomInRange(0, 3);
			}
			return actionId == 1000 ? 0 + counters[0] : (actionId == 1001) ? 8 + counters[0] : lives == 1 ? 17 + counters[0] : 4 + counters[0];
		case 18:
			return (player.hasStatus(0x800) && attributes[6] == 20 || attributes[6] == 23) ? (actionId != 2000 && actionId != 2002 ? attributes[6] : (attributes[6] + 2)) : actionId == 2000 || actionId == 2002 ? (attributes[6] + 1) : attributes[6];
		case 6:
			return attributes[7];
		case 12:
			if(actionId == 0 || actionId == 2004 || actionId == 2000 || actionId == 2005) return attributes[6]; 
			break;
		}
		/* No frame override */
		return ConstantTables2.KEEP;
	}

	private boolean updateAction(int category, int actionId)
	{
		// The statics are always overwritten with the requested pair, even when no remap happens.
		remappedCategory = category;
		remappedActionId = actionId;
		if(objectType == 1 && isPowerUp(1))
		{
			if(category == 0x10000 || category == 0x20000 || category == 0x30000)
			{
				switch(actionId)
				{
				case 201:
				case 202:
				case 203:
					remappedActionId = 403;
					break;
				case 215:
					remappedActionId = 407;
					break;
				case 204:
				case 205:
				case 206:
					remappedActionId = 404;
					break;
				case 209:
					remappedActionId = 405;
					break;
				case 10:
					remappedActionId = 406;
					break;
				case 0:
				case 20:
					remappedActionId = 401;
					break;
				}
			}
		}
		// True only when a remap took place for state 1 facing direction 1.
		return !(remappedCategory == category && remappedActionId == actionId);
	}

	private boolean handleEvent(int newCategory, int inputAction)
	{
		int combinedId = newCategory + inputAction;
		// This save check runs before the state switch, so it applies to every state carrying data
		// flag 0x400.
		if(hasDataFlag(0x400) && combinedId == ConstantTables2.GONE)
		{
			// Both values are narrowed to a byte when stored.
			GameScreen.saveData[1] = (byte)ammoCounts[1];
			GameScreen.saveData[0] = (byte)player.lives;
			GameScreen.saveGame(true);
			return true;
		}
		switch(objectType)
		{
		case 1: {
			if(this.category != newCategory)
			{
				// Changing category always resets count, whatever the new category is.
				count = 0;
				if(newCategory == 0x70000)
				{
					effectTimer = 100;
					int value = 1;
					if(this.category == 0x20000 && stateTime > 500 || isSpecialAction())
					{
						value = 2;
					}
					if(this.category != 0xB0000)
					{
						addQueuedSprite(256, layoutId, 31, value, 0, posX, posY - 30 * 256);
					}
				}
			}
			switch(combinedId)
			{
			case 0x10002: {
				int kind = 264;
				if(isMirrored())
				{
					kind = 265;
				}
				addQueuedSprite(kind, layoutId, 3, 10, 0, 0, 0);
				break;
			}
			case 0x200CA:
			case 0x200CD: if(hasFlagBit(0x20)) {
				if(isPowerUp(1)) { addQueuedSprite(0x0100, layoutId, 1, 18, 0, posX, posY); }
			} else if(hasFlagBit(0x40)) {
				addQueuedSprite(256, layoutId, 0x1F, 1, 0, posX, posY);
			} else {
				addQueuedSprite(0x0100, layoutId, 3, 9, 0, posX, posY);
			} break;
			case 0x200D3:
			case 0x200D4: count |= 2; counters[1] = posX; counters[2] = posY; counters[0] = 0; break;
			case 0x200D8: dataFlags |= 0x08; break;
			default: break;
			}
			// activeKey is kept only for the listed actions; any other action in category
			// 0x20000 clears it.
			if(this.category == 0x20000 && (actionId != 212 && actionId != 211) && actionId != 204 && actionId != 206 && actionId != 207 && (actionId != 201 && actionId != 203) && actionId != 216 && actionId != 217) 
			{
				activeKey = 0;
			}
		} break;
		case 5: switch(inputAction)
		{
		case 0x7D0: if(player.category != 0x50000) { GameScreen.saveState(layoutId, attributes[7], posY); } break;
		} break;
		case 6: {
			switch(inputAction)
			{
			case 0x7D3:
			case 0x7E0: if(actionId != 2004 && actionId != 2003 && actionId != 2016) {
				child = spawnNew(6, 17, posX, posY, 0, 0, attributes.length);
				child.depth = depth - 1;
				resortZ(child);
				child.attributes[7] = attributes[7];
				child.attributes[8] = attributes[8];
				child.attributes[13] = attributes[13];
			} break;
			}
		} break;
		case 7: {
			switch(inputAction)
			{
			case 2000: counters[1] = 0; break;
			case 0x0: counters[2]++; break;
			}
		} break;
		case 13: {
			int ringCount = 0;
			// Any other input leaves ringCount at zero, so no bolts spawn.
			if(inputAction == 0x3EB) ringCount = 3;
			else if(inputAction == 0x3EC) ringCount = 5;
			else if(inputAction == 0x3ED) ringCount = 10;
			else if(inputAction == 0x3EA) ringCount = 15;
			int ringAngle = Offsets.mediumOffset;
			int angleStep = 0;
			int ringX = posX;
			// Half of the width beyond 0x0F00 sets how far each bolt may stray sideways.
			int maxVariance = rectWidth(bounds) - 0x0F00 >> 0x1;
			if(ringCount > 1)
			{
				// Spreads the bolt angles evenly from mediumOffset to the far side of centerAngle.
				angleStep = (BaseCanvas.baseAngle - Offsets.mediumOffset) * 2 / (ringCount - 1);
			} else
			{
				ringAngle = BaseCanvas.baseAngle; //Aim for centre
			}
			for(int p = 0; p < ringCount; p++)
			{
				ringX += BaseCanvas.fromFixed(maxVariance * BaseCanvas.sin(ringAngle));
				BoardState ring;
				if((ring = spawnBomb(0, ringX, posY + rectCenterY(bounds))).bounds[1] < bounds[1])
				{
					ring.posY += bounds[1] - ring.bounds[1];
				}
				ring.changeState(0, 2020, 0);
				ring.velocity = 0;
				ring.velocityY = BaseCanvas.fromFixed(-(97280 * BaseCanvas.cos(ringAngle) + 40960));
				// Status 0x800 on the source mirrors the bolt vertically and is copied to the
				// bolt.
				if(hasStatus(0x800)) {
					ring.velocityY = -ring.velocityY;
					ring.setStatus(0x800);
				}
				/* Keep a minimum vertical speed */
				if(Math.abs(ring.velocityY) < 0x800)
				{
					if(ring.velocityY > 0) {
						ring.velocityY = 0x800;
					} else {
						ring.velocityY = -0x800;
					}
				}
				ring.counters[3] = ringAngle;
				ringAngle += angleStep;
			} break;
		}
		case 15: switch(inputAction)
		{
		case 2000: {
			short[] data = null;
			BoardState faucet;
			switch(attributes[11])
			{
			case 0x0000:
			case 0x0001:
			case 0x0002:
			case 0x0003:
			case 0x0004:
			case 0x0005:
			case 0x0006:
				data = new short[17];
				data[11] = attributes[11];
				data[15] = (short)(attributes[11] - 0x0002);
				for(int k = 0; k < 4; k++)
				{
					data[7 + k] = attributes[7 + k];
				}
				break;
			case 0x0007:
			case 0x0008:
			case 0x0009:
				data = new short[17];
				data[15] = attributes[11];
				for(int k = 0; k < 4; k++)
				{
					data[7 + k] = attributes[7 + k];
				}
				break;
			case 0x000A:
				data = new short[17];
				// With attribute 0x0A this gives data[11] = 7 and data[15] = 5.
				data[11] = (short)(attributes[11] - 0x0003);
				data[15] = (short)(attributes[11] - 0x0005);
				for(int k = 0; k < 4; k++)
				{
					data[7 + k] = attributes[7 + k];
				}
				break;
			case 0x000B:
				data = new short[21];
				data[7] = 0x000B;
				break;
			}
			switch(attributes[11])
			{
			case 0x0008: faucet = spawnFromData(data, 49, 0, posX, posY, 0); break;
			case 0x0007: faucet = spawnFromData(data, 47, 0, posX, posY, 0); break;
			case 0x000B: faucet = spawnFromData(data, 0x000B, 0x001D, posX, posY, 0); break;
			default:
				faucet = spawnFromData(data, 10, 0, posX, posY, 0);
				if(attributes[11] == 0x000A)
				{
					faucet.attributes[16] = 30;
					faucet.attributes[17] = 30;
				}
				break;
			}
			if(faucet == null)
			{
				break;
			}
			if(isMirrored())
			{
				faucet.flipHorizontal();
			}
			counters[0]++;
			// Links the spawned object back to this one; counters[0] counts how many were spawned.
			faucet.child = this;
			break;
		}
		// Returning false when out of view reports the event as not handled.
		case 2001: if(!isInsideView()) return false; if((attributes[4] & 0x20) == 0) spawnShot(28, -1, -1); break;
		} break;
		case 18: {
			switch(inputAction)
			{
			case 0x2: attributes[8] = 1; break;
			}
		} break;
		case 44: { switch(inputAction)
		{
		case 0x7D6: contactMask |= (0x01 << 1); dataFlags |= 0x10; break;
		} } break;
		case 62: {
			switch(inputAction)
			{
			case 2000: if(player.category != 0x10000) return false; player.setPosition(posX, posY); player.moveX = 0; player.moveY = 0; player.changeState(0x10000, 47, 0); break;
			}
		} break;
		case 84: {
			BoardState shield, handle;
			// Both lookups happen for every input, but they are used only by the shield and handle
			// cases.
			shield = find(attributes[13], true);
			handle = find(attributes[14], true);
			switch(inputAction)
			{
			case 2006:
			case 2029:
				counters[7] = 0;
				break;
			case 2007:
			case 2030:
				counters[7] = 15;
				break;
			case 2026:
				historyIndex = 0;
				for(int x = historyBuffer.length - 1; x >= 0; x--)
				{
					historyBuffer[x] = 0;
				}
				break;
			case 2064:
				shield.counters[7] = 0;
				shield.counters[6] = 0;
				shield.changeStateIndex(2005, 0);
				break;
			case 2069:
				shield.counters[6] = 0;
				shield.changeStateIndex(2006, 0);
				break;
			case 2070:
				shield.changeStateIndex(2009, 0);
				handle.changeStateIndex(2015, 0);
				this.posY = shield.posY;
				break;
			case 2071:
				shield.changeStateIndex(2011, 0);
				handle.changeStateIndex(2017, 0);
				break;
			case 2072:
				shield.changeStateIndex(2010, 0);
				handle.changeStateIndex(2016, 0);
				break;
			case 3004: {
				// Only the low byte is tested; the write replaces the whole counter. 1 steps to 3
				// at two lives or fewer, else to 2, and 2 or 3 step back to 1.
				int b = counters[8] & 0xFF;
				if(b == 1)
				{
					clearStatus(0x4);
					counters[8] = lives <= 2 ? 3 : 2;
				} else if(b == 2 || b == 3)
				{
					counters[8] = 1;
				}
				break;
			}
			}
			break;
		}
		}
		// True means the event was handled.
		return true;
	}

	private boolean handleMessage(int newCategory, int newActionId)
	{
		int combinedId = newCategory + newActionId;
		switch(objectType)
		{
		case 1:
			if(combinedId == 0x200D8)
				dataFlags &= ~0x08;
			if(sprite != GameScreen.sprites[1] && (newCategory != 0xB0000 && !(newCategory == 0x70000 && newActionId >= 320) || newActionId == 555 || newActionId == 556))
			{
				sprite = GameScreen.sprites[1];
				animPlayer.setSprite(sprite);
				setStatus(0x4);
				addQueuedSprite(256, layoutId, 3, 5, 0, posX, posY);
				if(hasStatus(0x800))
				{
					setFlipped(true);
				}
			}
			if(newCategory == 0x50000 && (this.category == 0x70000 || this.category == 0xB0000)) {
				sprite = GameScreen.sprites[1];
				animPlayer.setSprite(sprite);
				setStatus(0x4);
			}
			if(this.actionId == 52)
			{
				GameScreen.playCue(0, 22);
				for(BoardState object = head; object != null; object = object.next)
				{
					if(object.objectType == 11) object.setStatus(0x20);
				}
				GameScreen.enterScreen(17);
			}
			if(this.actionId == 14 && child != null && child.attributes[7] == -2)
			{
				child.setStatus(0x20);
				child.changeState(0, 2011, 0);
				child = null;
			}
			break;
		case 6: {
			if(this.actionId == 2004 && (newActionId != 2003 || this.actionId != 2016))
			{
				child.changeState(0, 2007, 0);
				break;
			}
			int index;
			if(this.actionId == 2008 && (index = GameScreen.indexOfId(attributes[13])) >= 0)
			{
				GameScreen.blockFlags[index] &= ~2;
				GameScreen.finishBlock(index);
			}
			break;
		}
		case 10: {
			switch(this.actionId)
			{
			case 202: addQueuedSprite(256, -1, 3, 12, 0, posX, posY + (2 * rectHeight(bounds))); break;
			case 1002:
				if(lives != 0)
				{
					// With lives left, this combined id resets the state and reports the message
					// as not handled.
					if(combinedId == ConstantTables2.GONE) { changeState(0, 0, 0); return false; }
				} else {
					addQueuedSprite(256, -1, 3, 3, 0, posX, posY);
				}
				break;
			case 1012: forcedKnockback = false; break;
			} break;
		}
		case 14: {
			switch(this.actionId)
			{
			case 11: player.changeStateIndex(-1, 0); player.setVelocityY(-163840); spawnShot(25, -1, -1); break;
			} break;
		}
		case 16: {
			switch(this.actionId)
			{
			case 2002: addQueuedSprite(256, -1, 3, 3, 0, posX, posY); break; 
			case 1000: setStatus(0x80 | 0x08 | 0x04); break;
			} break;
		}
		case 21: {
			switch(newActionId)
			{
			case 2009: 
				// The banner reset happens only the first time, because bonusReady is set just
				// below.
				if(!bonusReady)
				{
					GameScreen.autoFire = false;
					GameScreen.bannerReset = true;
				}
				addQueuedSprite(256, -1, 6, 7, 0, posX, posY);
				bonusReady = true;
				for(int k = 0; k < shotPool.length; k++)
				{
					shotPool[k].changeState(0, 0, 0);
				} 
				// Ensures a direction is set, defaulting to 0.
				if(!isPowerUp(0) && !isPowerUp(1)) setPowerUp(0);
				if(target != null)
				{
						target.child = this;
						changeState(0, 2008, 0);
						applyFlags(0x08);
						posX = cameraLeft - 0x1000;
						velocity = 0;
				} else {
					changeStateIndex(-1, 0);
				}
				break;
			case 2000: addQueuedSprite(256, -1, 3, 5, 0, posX, posY); setStatus(0x40); break;
			} break;
		}
		case 25: {
			if(this.actionId == 2000 || this.actionId == 2001)
			{
				// Other player categories skip the reset and report handled; a zero offset reports
				// not handled.
				if(player.category != 0xB0000) return true;
				if(this.actionId == 2000)
				{
					if(player.moveY == 0) return false;
				} else {
					if(player.moveX == 0) return false;
				}
				energyTickTime = 0;
				powerUpEnergy = 128;
			} break;
		}
		case 42:
		case 56: {
			switch(newActionId)
			{
			case 1002: addQueuedSprite(256, -1, 3, 3, 0, posX, posY + (rectCenterY(bounds))); break;
			} break;
		}
		case 57: {
			switch(this.actionId)
			{
			case 1002: if(lives == 0) addQueuedSprite(256, -1, 3, 3, 0, posX, posY); break;
			} break;
		}
		case 58: {
			switch(this.actionId)
			{
			case 2006:
			case 1002: if(lives == 0) addQueuedSprite(256, -1, 3, 3, 0, posX, posY); break;
			} break;
		}
		case 70: {
			switch(this.actionId)
			{
			case 11: player.changeStateIndex(-1, 0); player.setVelocityY(-92160); spawnShot(25, -1, -1); break;
			} break;
		}
		case 62: {
			switch(this.actionId)
			{
			// Any value other than 1 becomes 1.
			case 2001: if (switchState != 1) switchState = 1; else switchState = 0; player.changeState(0x10000, 0, 0); break;
			default: break;
			}
		} break;
		case 90: {
			switch(this.actionId)
			{
			// Three effects sit at a quarter width left, at the centre and a quarter width right.
			case 2002: setShake(0x1000); addQueuedSprite(256, -1, 3, 12, 0, posX - (rectWidth(bounds) >> 2), posY); addQueuedSprite(256, -1, 3, 12, 0, posX, posY); addQueuedSprite(256, -1, 3, 12, 0, posX + (rectWidth(bounds) >> 2), posY); break;
			case 2003: int blockIndex; 
				// After 2004 sets disabled, 2003 no longer finishes the block.
				if(!disabled && (blockIndex = GameScreen.indexOfId(target.attributes[19])) >= 0) {
					GameScreen.blockFlags[blockIndex] &= ~2;
					GameScreen.finishBlock(blockIndex);
				} break;
			case 2004: disabled = true; break;
			case 2009: target.changeState(0, 2023, 0); break;
			default: break;
			} break;
		}
		}
		return true;
	}


    /**
     * Applies the state-specific effects of this actor's current action.
     */
    private void handleCommand(int previousCategory, int previousActionId) {
        // Sums a category and an action id into one code. Action ids here stay far below the 65536
        // category step, so one sum names both: 458752 + 323 = 459075, and 131072 + 204 = 131276.
        int combinedCode = category + actionId;
        // The record word at stateIndex + 6 carries the state's flags. Bit 0x80 halts horizontal
        // motion once attributes[9] equals attributes[7], and bit 131072 requests a message.
        int recordFlags = stateRecords[stateIndex + 6];
        if ((recordFlags & 0x80) != 0 && attributes[9] == attributes[7]) {
            velocity = 0;
            if (objectType == 10 && actionId == 1) {
                setAnimation(0, 0);
            }
        }
        if ((recordFlags & 131072) != 0) {
            // The message id is the word's top byte. For example, 0x05020000 shows message 5. The
            // mask keeps the sign bit and >> is arithmetic, so a top byte of 0x80 or more gives a
            // negative id.
            GameScreen.playCue(1, (recordFlags & ~0xffffff) >> 24);
        }
        switch (objectType) {
            case 1:
                if (previousActionId == 9 || previousActionId == 27) {
                    velocityY = 0;
                }
                if (actionId == 44) {
                    // The activeSprite is created once and then reused. Each later action 44 only
                    // re-flags it and clears its frame offsets.
                    if (activeSprite == null) {
                        activeSprite = spawnNew(57, 0, posX, posY, 0, 0, 10);
                    }
                    activeSprite.setStatus(32);
                    activeSprite.stateRecords = null;
                    return;
                }
                if (category == 65536 && (actionId == 1 || actionId == 2 || actionId == 20)) {
                    tryGrabLedge();
                }
                if (category == 720896) {
                    switch (actionId) {
                        case 550:
                            addQueuedSprite(256, layoutId, 3, 5, 0, posX, posY);
                            bonusReady = false;
                            // The autofire and banner reset happen only when the energy had already
                            // run out. The energy is then refilled to 128.
                            if (powerUpEnergy <= 0) {
                                GameScreen.autoFire = false;
                                GameScreen.bannerReset = true;
                            }
                            energyTickTime = 0;
                            powerUpEnergy = 128;
                            sprite = GameScreen.sprites[5];
                            animPlayer.setSprite(sprite);
                            break;
                        case 551:
                            addQueuedSprite(256, layoutId, 3, 5, 0, posX, posY);
                            bonusReady = false;
                            if (powerUpEnergy <= 0) {
                                GameScreen.autoFire = false;
                                GameScreen.bannerReset = true;
                            }
                            energyTickTime = 0;
                            powerUpEnergy = 128;
                            sprite = GameScreen.sprites[22];
                            animPlayer.setSprite(sprite);
                            if (hasStatus(2048)) {
                                setFlipped(false);
                            }
                            break;
                        case 555:
                        case 556:
                            // Actions 555 and 556 react only when previousCategory is 458752.
                            if (previousCategory == 458752) {
                                changeState(458752, 300, 0);
                            }
                            break;
                        case 557:
                            addQueuedSprite(256, layoutId, 3, 5, 0, posX, posY);
                            sprite = GameScreen.sprites[54];
                            animPlayer.setSprite(sprite);
                            clearStatus(4);
                            break;
                        default:
                            break;
                    }
                }
                if (combinedCode == 459075) {
                    setPowerUp(5);
                }
                if (combinedCode == 459073 || combinedCode == 459077) {
                    setPowerUp(4);
                }
                // Codes 131273, 131275, 131276, 131278 and 131279 (category 131072 with actions
                // 201, 203, 204, 206 and 207) skip the speed setup below and only check
                // previousActionId 20.
                if (combinedCode != 131276 && combinedCode != 131278 && combinedCode != 131273
                        && combinedCode != 131275 && combinedCode != 131279) {
                    if (combinedCode == 65537 && !isAirborne()) {
                        // 15360 is in the same fixed-point units as posX. The sign follows
                        // isMirrored().
                        velocity = 15360;
                        if (isMirrored()) {
                            velocity = -velocity;
                        }
                    }
                    if (actionId == 52 && counters[7] == 0) {
                        stateDuration = 500;
                    }
                    // A boosted actor returns early, so the break below runs only when isAirborne()
                    // is false. Action 2 then moves at 61440 in its facing direction.
                    if (isAirborne()) {
                        if (actionId == 2) {
                            velocity = 61440;
                            if (isMirrored()) {
                                velocity = -velocity;
                            }
                        }
                        return;
                    }
                    break;
                }
                if (previousActionId == 20) {
                    return;
                }
                break;
            case 7: 
            if (actionId != 2007 && actionId != 2009 && actionId != 2011) {
                    if (actionId == 2008) {
                        clearStatus(8);
                        if (previousState == 2009) {
                            // This gives 5000 - 900 * level, so level 2 yields 3200. level is
                            // static, so every actor in state 7 shares the count that action 2009
                            // raises and action 2012 resets.
                            stateDuration = 5000 - (3 * level * 300);
                        } else {
                            stateDuration = 5000;
                        }
                    } else if (actionId == 2012) {
                        level = 0;
                    }
                } else {
                    stateDuration = 300;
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
                            // 15 gives a stateDuration of 1500.
                            stateDuration = attributes[16] * 100;
                        }
                        break;
                    case 7:
                        if (actionId == 0 || actionId == 1) {
                            stateDuration = attributes[16] * 100;
                        }
                        if (actionId == 204) {
                            stateDuration = attributes[17] * 100;
                        }
                        break;
                    case 9:
                        if (actionId == 203) {
                            stateDuration = attributes[16] * 100;
                        }
                        if (actionId == 205) {
                            stateDuration = attributes[17] * 100;
                            if (attributes[12] <= 0) {
                                // A non-positive attributes[12] means no target has been chosen
                                // yet. The nearest candidate's layoutId is cached there as a
                                // short id.
                                int[] rect = getScreenRect();
                                attributes[12] = (short) spawnBoxed(rect, 2).layoutId;
                            }
                            BoardState hitbox = find(attributes[12], true);
                            hitbox.updateHitbox(true);
                            // This break skips the disabling block below, so action 205 only ever
                            // enables the target.
                            break;
                        }
                        if (actionId != 206 && attributes[12] > 0) {
                            BoardState hitbox = find(attributes[12], true);
                            hitbox.updateHitbox(false);
                        }
                        break;
                    default:
                        break;
                }
                // && binds tighter than ||, so this continues only when actionId is 1002 and
                // either isPowerUp(1) or forcedKnockback holds.
                if (!isPowerUp(1) && !forcedKnockback || actionId != 1002) {
                    break;
                }
                velocity = 46080;
                if (forcedKnockback) {
                    if (forcedKnockbackLeft == 1) {
                        velocity = -velocity;
                    }
                } else if (player.posX > posX) {
                    velocity = -velocity;
                }
                setAnimation(19, 2);
                return;
            case 11: 
            {
                    int spriteAnim = -1;
                    boolean spawnCollectEffect = false;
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
                            spriteAnim = 6;
                            attributes[7] = 0;
                            int[] frameBounds = new int[4];
                            sprite.getFrameBounds(frameBounds, animPlayer.animId, animPlayer.frame, 0, 0, status);
                            // goalX and goalY are screen coordinates, offset by the frame's
                            // top-left corner so the sprite's corner lands at (149, 3). They are
                            // converted with toFixed before use.
                            goalX = 149 - frameBounds[0];
                            goalY = 3 - frameBounds[1];
                            if (counters[6] == 0) {
                                GameScreen.playCue(1, 3);
                            }
                            break;
                        }
                        case 2003:
                            clearStatus(140);
                            if (counters[5] == 0) {
                                GameScreen.playCue(1, 20);
                            }
                            // counters[5] counts actors spawned by this action. After ten, flag 4
                            // is applied instead of spawning.
                            if (counters[5] < 10) {
                                BoardState pickup = spawnNew(11, 0, posX, posY, 0, 0, 21);
                                pickup.counters[6] = 1;
                                pickup.changeState(655360, 2001, 0);
                                counters[5]++;
                            } else {
                                applyFlags(4);
                            }
                            break;
                        case 2005: {
                            spawnCollectEffect = true;
                            ammoCounts[3]++;
                            boolean spawnedLayout = (attributes[4] & 0x4000) != 0;
                            claimSlot(attributes[2], attributes[3], true, spawnedLayout);
                            spriteAnim = 7;
                            attributes[7] = 2;
                            goalX = 90;
                            goalY = 320;
                            break;
                        }
                        case 2007:
                            spawnCollectEffect = true;
                            if (ammoCounts[1] < 99) {
                                ammoCounts[1]++;
                            }
                            spriteAnim = 6;
                            attributes[7] = 3;
                            goalX = 16;
                            goalY = 42;
                            break;
                        case 2009:
                            spawnCollectEffect = true;
                            player.lives = ammoCounts[0];
                            spriteAnim = 6;
                            goalX = 56;
                            goalY = 8;
                            break;
                        case 2011:
                            spawnCollectEffect = true;
                            ammoCounts[4]++;
                            spriteAnim = 6;
                            attributes[7] = 4;
                            goalX = 188;
                            goalY = 22;
                            break;
                        case 2013:
                            spawnCollectEffect = true;
                            GameScreen.bannerReset = true;
                            addQueuedSprite(256, -1, 6, 7, 0, posX, posY);
                            changeStateIndex(-1, 0);
                            bonusReady = true;
                            break;
                        case 2015:
                            grantPowerUp(1);
                            break;
                        case 2017:
                            if (isPowerUp(1)) {
                                spriteAnim = 6;
                                goalX = 34;
                                goalY = 8;
                                addQueuedSprite(256, -1, 6, 6, 0, posX, posY);
                                // The energy gains 20 per pickup, capped at 100.
                                powerUpEnergy += 20;
                                if (powerUpEnergy > 100) {
                                    powerUpEnergy = 100;
                                }
                            }
                            break;
                        case 2023:
                            velocity = BaseCanvas.fromFixed(97280 * BaseCanvas.cos(counters[3]));
                            velocityY = 0;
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
                            grantPowerUp(2);
                            changeStateIndex(-1, 0);
                            break;
                        case 2027:
                            bonusReady = false;
                            grantPowerUp(3);
                            changeStateIndex(-1, 0);
                            break;
                        case 2030:
                            // This applies only while the player is in category 458752.
                            if (player.category == 458752) {
                                bonusReady = false;
                                if (powerUpEnergy <= 0) {
                                    GameScreen.autoFire = false;
                                    GameScreen.bannerReset = true;
                                    GameScreen.playSound(6);
                                }
                                powerUpEnergy = 100;
                                player.changeState(720896, 557, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    // Only the collect actions 2005 to 2013 play effect 23, and it plays even when
                    // spriteAnim stays -1.
                    if (spawnCollectEffect) {
                        spawnShot(23, -1, -1);
                    }
                    // Any action that set spriteAnim queues its sprite and returns here. This skips
                    // the break below and the rest of the method.
                    if (spriteAnim >= 0) {
                        contactMask = 0;
                        addQueuedSprite(256, layoutId, 6, spriteAnim, 0, posX, posY);
                        goalX = BaseCanvas.toFixed(goalX);
                        goalY = BaseCanvas.toFixed(goalY);
                        clearStatus(140);
                        return;
                    }
                    break;
                }
            case 12:
                if (actionId == 2000 || actionId == 2005) {
                    GameScreen.drawX = 0;
                    GameScreen.itemOffset = 0;
                    GameScreen.gameOver = false;
                    GameScreen.lastScore = 0;
                    GameScreen.answerReady = false;
                    // Restarting resets the screen state and starts the bonus total at -50.
                    GameScreen.bonusTotal = -50;
                    GameScreen.canContinue = true;
                }
            break;
            case 21:
                if (actionId == 2008) {
                    stateTime = 301;
                    counters[0] = 3;
                }
                break;
            case 23: 
                if (actionId == 19) {
                    // enter from the left edge or from the top, at a random point along it
                    if (BaseCanvas.randomInt(0, 2) == 0) {
                        // The actor enters just outside the camera, 4096 units past its left or
                        // top edge. setPolarVector's second argument is an angle between 16 and
                        // 40.
                        setPosition(cameraLeft - 4096, BaseCanvas.randomInt(cameraTop - 4096, cameraTop + 40960));
                    } else {
                        setPosition(BaseCanvas.randomInt(cameraLeft - 4096, cameraLeft + 30720), cameraTop - 4096);
                    }
                    setPolarVector(BaseCanvas.randomInt(12800, 25600), BaseCanvas.randomInt(16, 40));
                }
                break;
            case 24:
                if (actionId == 19) {
                    // The actor starts 4096 units beyond the camera's right edge, corrected by its
                    // own left extent, and drifts left at 1280 to 3840.
                    setPosition(cameraLeft + 61440 + 4096 - bounds[0], BaseCanvas.randomInt(cameraTop + 4096, cameraTop + 27306));
                    velocity = -BaseCanvas.randomInt(1280, 3840);
                }
                break;
            case 28:
                if (actionId == 2004) {
                    stateDuration = attributes[7] * 100;
                }
                break;
            case 29: {
                           short panelId = attributes[14];
                BoardState panel = null;
                if (panelId >= 0) {
                    panel = find(panelId, false);
                    // A panel already in action 1001, 1002 or 1012 counts as absent, so it is not
                    // driven again.
                    if (panel != null && (panel.actionId == 1002 || panel.actionId == 1001 || panel.actionId == 1012)) {
                        panel = null;
                    }
                }
                if (actionId == 2001) {
                    stateDuration = attributes[11] * 100;
                    if (panel == null) {
                        // With no panel, the stateDuration becomes -10001, the same value cases 36 and
                        // 49 use for an empty duration.
                        stateDuration = -10001;
                    }
                }
                // Losing the panel returns this actor to action 2001. Otherwise actions 2001/2002
                // and 2003 send the panel to 203 and 204.
                if (panel == null && actionId != 2001) {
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
                    spawnNew(74, 27, posX, posY, recordFlags, 0, 7);
                }
                break;
            case 36: if (actionId == 2000) {
                    stateDuration = attributes[7] * 100;
                    // Zero and negative durations both become -10001 here. Case 49 replaces only
                    // an exact zero.
                    if (stateDuration <= 0) {
                        stateDuration = -10001;
                    }
                }
                if (actionId == 2003) {
                    stateDuration = attributes[8] * 100;
                }
                break;
            case 40: if (actionId == 2004) {
                    if (lives > 0) {
                        // lives counts the remaining bombs, and the bomb kind is read from the
                        // last one first. With lives 3 it uses attributes[13], then 12, then 11.
                        spawnBomb(attributes[11 + lives - 1], posX, posY + bounds[1] - 4096);
                        lives--;
                        decrementTarget(layoutId);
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
                        if ((posX >> 8) <= attributes[7]) {
                            velocity = Math.abs(velocity);
                        } else if ((posX >> 8) >= attributes[9]) {
                            velocity = -Math.abs(velocity);
                        }
                    }
                }
                break;
            case 49: if (actionId == 2000) {
                    stateDuration = attributes[8] * 100;
                    if (stateDuration == 0) {
                        stateDuration = -10001;
                    }
                }
                if (actionId == 2002) {
                    stateDuration = attributes[7] * 100;
                } 
                break;
            case 50: 
                if (actionId == 203) {
                    stateDuration = attributes[7] * 100;
                }
                break;
            case 56: 
                if (actionId == 0) {
                    // Actions 550, 551 and 557 queue an effect and swap the sprite set. 551 also
                    // un-flips the actor (setFlipped(false)) under status 2048.
                    lives = 1;
                    setPosition(BaseCanvas.toFixed(attributes[2]), BaseCanvas.toFixed(attributes[3]));
                }
                // An attributes[12] of -2 stops horizontal motion in action 2.
                if (actionId == 2 && attributes[12] == -2) {
                    velocity = 0;
                }
                break;
            case 57: 
                if (actionId == 2000) {
                    stateDuration = attributes[7] * 100;
                }
                break;
            case 60: if (actionId == 2000 || actionId == 2002) {
                    stateDuration = attributes[12] * 100;
                } else if (actionId == 2001 || actionId == 2003) {
                    stateDuration = attributes[13] * 100;
                }
                break;
            case 61: if (attributes[10] > 0) {
                            // The trigger fires once counters[0] reaches 100 times attributes[10].
                            // A zero or negative attribute never fires it.
                            if (counters[0] >= attributes[10] * 100) {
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
                    stateDuration = attributes[10] * 100;
                }
                if (actionId == 2002) {
                    stateDuration = attributes[11] * 100;
                }
                break;
            case 65:
                if (actionId == 2001) {
                    stateDuration = attributes[11] * 100;
                }
                if (actionId == 2002) {
                    // bestExtents is shared static scratch that each call rebuilds. The rectangle
                    // is the spawn point plus offsets (attributes 7 and 8) and a size (attributes
                    // 9 and 10).
                    bestExtents[0] = BaseCanvas.toFixed(attributes[2] + attributes[7]);
                    bestExtents[1] = BaseCanvas.toFixed(attributes[3] + attributes[8]);
                    bestExtents[2] = bestExtents[0] + BaseCanvas.toFixed(attributes[9]);
                    bestExtents[3] = bestExtents[1] + BaseCanvas.toFixed(attributes[10]);
                    // Once the player leaves the rectangle, the actor falls back to action 2001.
                    if (!pointInRect(player.posX, player.posY, bestExtents)) {
                        changeState(0, 2001, 0);
                    }
                }
                break;
            case 66:
                if (actionId == 2002) {
                    spawnNew(74, 27, posX, posY, recordFlags, 0, 7);
                }
                break;
            case 67:
                switch (actionId) {
                    case 3000:
                        counters[6] = 0;
                        stateDuration = 1500;
                        break;
                    case 3002:
                        counters[5] = 0;
                        velocity = 12288;
                        if (isMirrored()) {
                            velocity = -velocity;
                        }
                        // counters[6] is the horizontal distance stored by action 3003, so the
                        // jump weakens as the distance grows. Distance 0 gives -81920, 6144 gives
                        // -40960, and 12288 or more gives 0.
                        velocityY = -(81920 * (12288 - Math.min(counters[6], 12288)) / 12288);
                        break;
                    case 3003: {
                        stateDuration = 1500;
                        int[] targetPosition = getTargetPosition();
                        counters[6] = Math.abs(targetPosition[0] - posX);
                        break;
                    }
                    case 3004:
                        stateDuration = 1000;
                        break;
                    case 3006:
                        if (counters[8] == 2) {
                            animPlayer.setAnimation(16, -1);
                            break;
                        }
                        // In mode 3, sound 16 plays only when counters[5] % 3 == 2, that is, on
                        // every third count.
                        if (counters[8] == 3 && counters[5] % 3 == 2) {
                            animPlayer.setAnimation(16, -1);
                        }
                        break;
                    case 3009:
                        stateDuration = 5000;
                        break;
                    case 3010:
                        if (previousState == 3017) {
                            stateDuration = 300;
                        } else {
                            stateDuration = 1000;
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
                        stateDuration = 1500;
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
                        stateDuration = 1500;
                        break;
                    case 3007:
                        stateDuration = 10000;
                        break;
                    case 3010:
                        stateDuration = 10000;
                        counters[5] = 0;
                        counters[6] = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 78: 
                if (actionId == 2001) {
                    spawnNew(74, 27, posX, posY, recordFlags, 0, 7);
                }
                break;
            case 81: {
                counters[0] = 0;
                boolean linked = attributes[14] == 1;
                switch (actionId) {
                    case 2002:
                        messageY = 0;
                        // attributes[14] == 1 links this actor to action 2003 instead of 2002.
                        // Only the linked action restarts the actor found through attributes[7].
                        if (!linked) {
                            targetActor = find(attributes[7], true);
                            if (targetActor != null) {
                                targetActor.changeStateIndex(2001, 0);
                                targetActor.attributes[9] = 0;
                            }
                        }
                        break;
                    case 2003:
                        player.setMirrored(isMirrored());
                        paused = true;
                        if (linked) {
                            targetActor = find(attributes[7], true);
                            if (targetActor != null) {
                                // While the linked actor runs, cameraZone is held unless it is the
                                // current focus.
                                if (cameraZone != getTemplate()) {
                                    cameraZone.deactivate(true);
                                }
                                targetActor.changeStateIndex(2001, 0);
                                targetActor.attributes[9] = 0;
                            }
                        }
                        break;
                    case 2006: {
                        trailIndex = 0;
                        // Action 2006 clears every slot in trailBuffer and resets trailIndex before
                        // relaunching the player.
                        for (int k = trailBuffer.length - 1; k >= 0; k--) {
                            trailBuffer[k] = 0;
                        }
                        player.changeStateIndex(131123, 0);
                        targetActor = find(attributes[7], true);
                        if (targetActor != null) {
                            if (targetActor.actionId == 0) {
                                targetActor.changeStateIndex(2001, 0);
                            }
                            targetActor.attributes[9] = 1;
                        }
                        // place the player at this actor's side, rotated around a pivot near its base, and launch it
                        int rotation = BaseCanvas.scale(counters[3]);
                        int playerOffsetX = bounds[2] + player.bounds[2];
                        int playerOffsetY = rectHeight(bounds) - rectHeight(player.bounds);
                        // The pivot sits one third of the width in from the leading edge, at the
                        // bottom of this actor's bounds. Mirroring moves both the pivot and the
                        // offset to the other side.
                        int pivotX = posX + bounds[0] + rectWidth(bounds) / 3;
                        int pivotY = posY + rectHeight(bounds);
                        if (isMirrored()) {
                            playerOffsetX = bounds[0] + player.bounds[0];
                            pivotX = posX + bounds[2] - rectWidth(bounds) / 3;
                        }
                        rotatePoint(posX + playerOffsetX, posY + playerOffsetY, -rotation, pivotX, pivotY);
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
                        player.setPolarVector(speed, BaseCanvas.baseAngle - rotation);
                        addQueuedSprite(256, player.layoutId, 3, 1, 0, scratch[2], scratch[3]);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 86: {
                BoardState first = find(attributes[7], true);
                BoardState second = find(attributes[8], true);
                if (actionId == 3000) {
                    // Both partner actors must exist. Otherwise neither one changes action.
                    if (first != null && second != null) {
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
                    counters[1] = BaseCanvas.scale(30);
                    return;
                }
                if (actionId == 3002) {
                    counters[1] = BaseCanvas.scale(-30);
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
                        stateDuration = attributes[11] * 100;
                        break;
                    case 2002:
                        counters[6] = 0;
                        break;
                    case 2008:
                        counters[5] = 2;
                        counters[11] = attributes[3];
                        stateDuration = attributes[11] * 100;
                        break;
                    case 2010:
                        if (lives == 5) {
                            counters[12] = 3;
                        } else {
                            counters[12] = 2;
                        }
                        break;
                    case 2011: {
                        short[] src = getData(attributes[14]);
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
                    depth = 50;
                    // The depth is set before resortZ so the re-sort sees the new value.
                    resortZ(this);
                } else if (actionId == 2003) {
                    stateDuration = 6000;
                } else if (actionId == 2006 || actionId == 2005 || actionId == 2007) {
                    stateDuration = 600;
                } else if (actionId == 2009) {
                    depth = 15;
                    resortZ(this);
                }
                break;
            case 91:
                if (actionId == 2000) {
                    setStatus(32);
                    counters[0] = attributes[2];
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
                        stateDuration = attributes[8] * 100;
                        break;
                    case 2004:
                        // Only the first hit stores a checkpoint. Setting checkpointFading makes
                        // later hits keep the first position, with the player's counters 9 and 10
                        // holding it.
                        if (!checkpointFading) {
                            player.counters[9] = posX;
                            player.counters[10] = posY;
                            effectTimer = 0;
                            checkpointFading = true;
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

    /** Gives the player power-up `kind`, with a full energy bar, and queues its effects. */
    private void grantPowerUp(int kind) {
        // Only power-ups 1 and 3 force the player into action 400 of category 65536.
        if (kind == 1 || kind == 3) {
            player.changeState(65536, 400, 0);
        }
        setPowerUp(kind);
        GameScreen.autoFire = false;
        GameScreen.bannerReset = true;
        GameScreen.playSound(6);
        // One effect is queued at the player's left edge and one at this actor.
        addQueuedSprite(256, -1, 3, 5, 0, player.posX + player.bounds[0], player.posY);
        addQueuedSprite(256, -1, 6, 6, 0, posX, posY);
        energyTickTime = 0;
        // Every power-up clears the energy tick time and refills the energy to 100.
        powerUpEnergy = 100;
    }

    /**
     * Looks up (x, y) in the current level's slot table and, if store is set, stores it there
     * (or clears the slot when clear is set). Returns false only when nothing was found or stored.
     */
    private static boolean claimSlot(short x, short y, boolean store, boolean clear) {
        int i;
        int index = GameScreen.levelIndex * 7;
        short n = GameScreen.levelData[index];
        // An empty or negative count reports success without touching the table.
        if (n <= 0) {
            return true;
        }
        // Each level owns 7 shorts in levelData starting at 7 * levelIndex: a count, then three
        // (x, y) pairs.
        for (i = n; i < 3; i++) {
            int pairIndex = index + i * 2;
            if (GameScreen.levelData[pairIndex + 1] == x && GameScreen.levelData[pairIndex + 2] == y) {
                return true;
            }
        }
        if (store) {
            // A store writes pair n - 1 and then lowers the count, so slots fill from the last
            // pair down. With n = 3 it writes offsets 5 and 6 and leaves the count at 2.
            i = index + (n - 1) * 2;
            // A set clear flag zeroes the pair instead of storing (x, y). Case 2005 passes bit
            // 0x4000 of attributes[4] here.
            if (clear) {
                GameScreen.levelData[i + 1] = 0;
                GameScreen.levelData[i + 2] = 0;
            } else {
                GameScreen.levelData[i + 1] = x;
                GameScreen.levelData[i + 2] = y;
            }
            --GameScreen.levelData[index];
        } else {
            return false;
        }
        return true;
    }

    // Per-frame behaviour for this object's type; returns -99 when nothing changes,
    // otherwise a result code or the next action id.
    private int updateState(boolean animationDone) {
        // Status 32768 freezes the per-type logic entirely. It also skips the trailing shake
        // check.
        if (this.hasStatus(32768)) {
            return -99;
        }
        // Only paths that leave the switch by break reach the data-flag 1024 shake at the end with
        // this result. Every branch that returns directly skips that shake.
        int result = -99;
        // The label lets the arrival switch in type 77 leave the whole dispatch with "break
        // stateSwitch", which skips the haltMovement call that otherwise follows that inner
        // switch.
        stateSwitch: switch (this.objectType) {
            case 1: {
                result = this.tick();
                break;
            }
            case 3: {
                result = this.stepActor();
                break;
            }
            case 4: {
                boolean done = false;
                short mode = this.attributes[8];
                short action = this.attributes[9];
                // When attributes[21] is 1 and attributes[22] equals the first color key, the
                // whole type-4 logic is skipped. A null colorKeys never matches.
                if (this.attributes[21] == 1 && GameScreen.colorKeys != null && this.attributes[22] == GameScreen.colorKeys[0]) {
                    break;
                }
                if (this.actionId == 0) {
                    switch (mode) {
                        case 0: {
                            for (int id = 0; id < 3; ++id) {
                                BoardState other;
                                if ((other = this.find(this.attributes[11 + id], false)) != null && this.pointInRect(other.posX, other.posY, this.toWorldRect(this.bounds))) {
                                    done = true;
                                    break;
                                }
                            }
                            break;
                        }
                        case 1: {
                            boolean rectVisible = this.isRectVisible(this.posX, this.posY, BaseCanvas.toFixed(this.attributes[6]), BaseCanvas.toFixed(this.attributes[7]));
                            for (int id = 0; id < 3; ++id) {
                                int blockIndex;
                                if ((blockIndex = GameScreen.indexOfId(this.attributes[14 + id])) >= 0) {
                                    if (rectVisible) {
                                        // A negative blockTimes is treated as idle, and the block
                                        // is started. A running block only gets flag 2. Leaving
                                        // the rectangle clears flag 2 and finishes the block.
                                        if (GameScreen.blockTimes[blockIndex] < 0) {
                                            GameScreen.executeBlock(blockIndex);
                                        }
                                        else {
                                            GameScreen.blockFlags[blockIndex] |= 2;
                                        }
                                    }
                                    else {
                                        GameScreen.blockFlags[blockIndex] &= ~2;
                                        GameScreen.finishBlock(blockIndex);
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            done = true;
                            for (int id = 0; id < 3; ++id) {
                                short[] layout;
                                // Ids with no frame data do not hold completion back, so with all
                                // three missing, mode 2 completes at once.
                                if ((layout = this.getData(this.attributes[11 + id])) != null && (layout[4] & 0x2000) == 0) {
                                    done = false;
                                }
                            }
                            break;
                        }
                        case 3: {
                            boolean inside = false;
                            for (int id = 0; id < 3; ++id) {
                                short[] layout;
                                if ((layout = this.getData(this.attributes[11 + id])) != null
                                        && this.pointInRect(BaseCanvas.toFixed(layout[2]), BaseCanvas.toFixed(layout[3]), this.toWorldRect(this.bounds))) {
                                    inside = true;
                                    break;
                                }
                            }
                            // Mode 3 always completes. It changes only the local action: 0 if any
                            // listed object lies inside the bounds, otherwise 1. attributes[9] is
                            // left as it is.
                            done = true;
                            if (inside) {
                                action = 0;
                                break;
                            }
                            action = 1;
                            break;
                        }
                        default:
                            break;
                    }
                    if (done) {
                        this.changeStateIndex(-1, 0);
                        // Status 64 stays set until the action sequence below reports finished.
                        this.setStatus(64);
                    }
                }
                // Values are in hundreds of stateTime units. Example: attributes[17] = 30 gives
                // 3000.
                int endTime = this.attributes[17] * 100;
                if (this.actionId == 2000 && this.stateTime >= endTime) {
                    this.changeStateIndex(-1, 0);
                }
                int interval = this.attributes[18] * 100;
                if (this.actionId == 2001 && this.stateTime >= interval) {
                    // Subtracting instead of zeroing keeps the remainder, so the trigger spacing
                    // does not drift.
                    this.stateTime -= interval;
                    if (action == 4) {
                        break;
                    }
                    if (action == 5) {
                        GameScreen.advanceStage(true);
                        break;
                    }
                    boolean finished = false;
                    // With interval 0, all three slots 0..2 are handled in one pass. Otherwise
                    // only slot counters[0] is handled. finished becomes true when the loop
                    // reaches last, and stays false if counters[0] is already past it.
                    int last = interval == 0 ? 2 : this.counters[0];
                    for (int i = this.counters[0]; i <= last; ++i) {
                        short objectId = this.attributes[14 + i];
                        if (action == 0) {
                            GameScreen.getActiveObject(objectId);
                        }
                        else if (action == 1) {
                            GameScreen.activateObject(objectId);
                        }
                        else if (action == 2) {
                            short[] layout;
                            if ((layout = this.getData(objectId)) != null) {
                                // This sets the same 0x2000 bit that mode 2 waits for, so one
                                // type-4 object can complete another that is waiting in mode 2.
                                layout[4] |= 0x2000;
                            }
                        }
                        else {
                            BoardState other;
                            if (action == 3 && (other = this.find(objectId, false)) != null) {
                                other.handleEvent(this, 10, this.attributes[10]);
                            }
                        }
                        if (i == last) {
                            finished = true;
                        }
                    }
                    if (finished) {
                        this.clearStatus(64);
                        // Mode 3 objects keep their current action after finishing, and every
                        // other mode reverts.
                        if (this.attributes[8] != 3) {
                            this.changeStateIndex(-1, 0);
                        }
                    }
                }
                break;
            }
            case 6: {
                switch (this.actionId) {
                    case 2008: {
                        int blockIndex;
                        if ((blockIndex = GameScreen.indexOfId(this.attributes[13])) >= 0) {
                            if (GameScreen.blockTimes[blockIndex] < 0) {
                                GameScreen.executeBlock(blockIndex);
                            }
                            GameScreen.blockFlags[blockIndex] |= 2;
                        }
                        break;
                    }
                    case 2010: {
                        // 2010 ends as soon as neither trigger is held.
                        if (!BoardState.upHeld && !BoardState.downHeld) {
                            return -101;
                        }
                        break;
                    }
                    case 2011:
                    case 2012:
                    case 2013:
                    case 2014: {
                        this.placePointer();
                        break;
                    }
                    case 2015:
                    case 2016: {
                        int areaX = BaseCanvas.toFixed(this.attributes[9]);
                        int areaY = BaseCanvas.toFixed(this.attributes[10]);
                        int areaW = BaseCanvas.toFixed(this.attributes[11]);
                        int areaH = BaseCanvas.toFixed(this.attributes[12]);
                        if (this.actionId == 2015) {
                            // A zero width and height mean no area. 2015 moves to 2000 and 2016
                            // moves to 2003. Otherwise 2015 ends when the player enters the area,
                            // and 2016 ends when the player leaves it.
                            if (areaW == 0 && areaH == 0) {
                                this.changeStateIndex(2000, 0);
                                break;
                            }
                            if (this.overlapsPlayer(areaX, areaY, areaW, areaH)) {
                                return -101;
                            }
                            break;
                        }
                        if (areaW == 0 && areaH == 0) {
                            this.changeStateIndex(2003, 0);
                            break;
                        }
                        if (!this.overlapsPlayer(areaX, areaY, areaW, areaH)) {
                            return -101;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 7: {
                if (this.actionId == 2000 || this.actionId == 2006) {
                    int[] frameBounds = new int[4];
                    this.sprite.getFrameBounds(frameBounds, this.animPlayer.animId, this.animPlayer.frame, 0, 0, this.status);
                    for (int i = 0; i < 4; ++i) {
                        // getFrameBounds is shifted by 8 to match the posX units used by
                        // toWorldRect.
                        frameBounds[i] <<= 8;
                    }
                    if (!BoardState.cameraZone.overlapsRect(this.toWorldRect(frameBounds))) {
                        // Once the frame leaves cameraZone's rectangle, 2006 returns 0 and 2000 ends
                        // with -101.
                        if (this.actionId == 2006) {
                            return 0;
                        }
                        return -101;
                    }
                }
                if (!animationDone && (this.actionId == 2001 || this.actionId == 2002) && this.bounds[2] - this.bounds[0] > 0) {
                    // The walk ends at the first object whose priority exceeds 100. Objects after it
                    // in the list are not tested this frame.
                    for (BoardState other = BoardState.head; other != null && other.priority <= 100; other = other.next) {
                        // Parsed as (!hasDataFlag(1025) && state not 21 or 78) ||
                        // hasDataFlag(512). These objects only trigger breakTiles, and only when
                        // they are in state 19. All other objects get the two-sided hit exchange.
                        if (!other.hasDataFlag(1025) && other.objectType != 21 && other.objectType != 78 || other.hasDataFlag(512)) {
                            if (other.objectType == 19 && this.overlapsFrame(other)) {
                                this.breakTiles(this.toWorldRect(this.bounds));
                            }
                        }
                        else {
                            boolean hit = this.overlapsFrame(other);
                            if (other.hasStatus(512)) {
                                hit = false;
                                // Multi-part objects are tested part by part from index 2 to
                                // getHitBoxCount(-1, -1) - 1, with bounds overwritten for each part.
                                // Afterwards bounds holds the last part tested. Status 1024 limits
                                // the test to part 2.
                                int partCount = other.getHitBoxCount(-1, -1);
                                for (int part = 2; part < partCount; ++part) {
                                    other.computeBounds(other.bounds, part, -1, -1);
                                    if (other.isMirrored()) {
                                        // Mirroring negates the x edges and swaps them so that
                                        // left stays below right. Example: [10, y, 30, y2] becomes
                                        // [-30, y, -10, y2].
                                        int left = other.bounds[0];
                                        other.bounds[0] = -other.bounds[2];
                                        other.bounds[2] = -left;
                                    }
                                    other.updateAbsoluteRect();
                                    if (this.overlapsFrame(other)) {
                                        hit = true;
                                    }
                                    if (part == 2 && other.hasStatus(1024)) {
                                        break;
                                    }
                                }
                            }
                            if (hit) {
                                // The target is notified first with event 2, then this object with
                                // event 7.
                                other.handleEvent(this, 2, 0);
                                this.handleEvent(other, 7, 0);
                            }
                        }
                    }
                }
                break;
            }
            case 10: {
                if (this.attributes[11] == 2) {
                    // 61440 is 240 << 8, so the window is 240 attribute units wide starting at
                    // cameraLeft. The same window is used by the edge tests in types 21 and 56.
                    if (this.posX >= BoardState.cameraLeft && this.posX <= BoardState.cameraLeft + 61440) {
                        this.refreshPointer(this.isMirrored(), false);
                    }
                    else {
                        this.refreshPointer(this.posX < BoardState.cameraLeft, true);
                    }
                }
                if (this.attributes[11] == 1) {
                    if (this.actionId == 204) {
                        // Action 204 ends when vertical motion reverses. With status 2048 it ends
                        // at velocityY <= 0, otherwise at velocityY >= 0.
                        if (this.hasStatus(2048)) {
                            if (this.velocityY <= 0) {
                                return -101;
                            }
                        }
                        else if (this.velocityY >= 0) {
                            return -101;
                        }
                    }
                    // With attributes[16] of 0, the object switches to 203 at once. Otherwise it
                    // enters 206 with a stateDuration, and the switch below still runs this frame.
                    if (this.actionId != 203 && this.actionId != 206 && this.actionId != 1002 && this.actionId != 1012 && this.hasFlagBit(8)) {
                        if (this.attributes[16] == 0) {
                            return 203;
                        }
                        this.changeState(0, 206, 0);
                        this.stateDuration = this.attributes[16] * 100;
                    }
                }
                switch (this.attributes[11]) {
                    case 3: {
                        int targetFlags;
                        if (this.actionId != 1002 && this.actionId != 1001 && this.actionId != 1012 && (targetFlags = this.targetSide(BoardState.player, 6, -1)) != 0) {
                            // These return only when the action would change, so repeated
                            // detection does not restart the current action.
                            if (targetFlags == 1) {
                                if (this.actionId != 1) {
                                    return 1;
                                }
                            }
                            else if (this.actionId != 200) {
                                return 200;
                            }
                        }
                        break;
                    }
                    case 5: {
                        if (this.actionId == 11 && BoardState.player.overlapsRect(this.toWorldRect(this.getScreenRect()))) {
                            BoardState.player.handleEvent(this, 2, 0);
                        }
                        break;
                    }
                    case 7: {
                        if (this.attributes[16] == 0) {
                            if (this.actionId != 204) {
                                return 204;
                            }
                            break;
                        }
                        // Besides positive cooldowns, the -10001 value set by types 15, 43 and 44
                        // falls under <= -9999, so stateTime advances by frameStep for it too.
                        if (this.stateDuration > 0 || this.stateDuration <= -9999) {
                            this.stateTime += GameScreen.frameStep;
                        }
                        if (this.stateTime < this.stateDuration || this.actionId != 204 && this.actionId != 0) {
                            break;
                        }
                        if (this.attributes[9] != 0) {
                            return 1;
                        }
                        return 0;
                    }
                    default:
                        break;
                }
                break;
            }
            case 11: {
                if (this.attributes[15] > 0) {
                    this.stepToNextPoint(true);
                }
                if (this.category == 655360) {
                    if (BoardState.player.actionId == 51) {
                        int pose = 0;
                        switch (this.actionId) {
                            case 2003: {
                                pose = 16;
                                break;
                            }
                            case 2005: {
                                pose = 4;
                                break;
                            }
                            case 2007: {
                                pose = 8;
                                break;
                            }
                            case 2022: {
                                pose = 2;
                                break;
                            }
                            default:
                                break;
                        }
                        // The pose written to the player is chosen by this object's action: 2003
                        // gives 16, 2005 gives 4, 2007 gives 8, 2022 gives 2, and any other gives
                        // 0.
                        BoardState.player.counters[7] = pose;
                        if (this.actionId == 2022 && BoardState.player.actionId != 50) {
                            // The launch follows this object's facing and is skipped when the
                            // player is already in action 50.
                            BoardState.player.velocity = 76800;
                            if (this.isMirrored()) {
                                BoardState.player.velocity = -BoardState.player.velocity;
                            }
                            BoardState.player.changeStateIndex(131122, 536870912);
                        }
                    }
                    if (this.actionId == 2022) {
                        if (this.counters[5] == 0) {
                            GameScreen.playCue(1, 20);
                        }
                        // Spawns one piece per frame, at most five, with the message shown only
                        // before the first. After the fifth piece the action ends with -101. The
                        // pieces travel in the direction the player faces.
                        if (this.counters[5] < 5) {
                            BoardState piece = this.spawnNew(11, 1, this.posX, this.posY + 7680, 0, 0, 21);
                            piece.setStatus(12);
                            piece.velocity = this.randomInRange(10240, 25600);
                            piece.velocityY = -this.randomInRange(66560, 92160);
                            if (BoardState.player.isMirrored()) {
                                piece.velocity = -piece.velocity;
                            }
                            piece.counters[6] = 1;
                            piece.changeState(655360, 2003, 0);
                            ++this.counters[5];
                            break;
                        }
                        return -101;
                    }
                    if (this.actionId != 2003) {
                        GameScreen.flashCounter(this.attributes[7]);
                        // Returns to its home offset from the camera and reverts on arrival.
                        // flashCounter runs on every frame of the trip.
                        if (this.approach(76800, BoardState.cameraLeft + this.goalX, BoardState.cameraTop + this.goalY)) {
                            this.changeStateIndex(-1, 0);
                        }
                    }
                    break;
                }
                if (this.actionId == 2018) {
                    if (this.stateTime > 3000) {
                        this.changeState(0, 2019, 0);
                    }
                }
                else if (this.actionId != 2020 && this.actionId != 2023) {
                    if (this.actionId == 2012) {
                        this.setMirrored(this.velocity < 0);
                    }
                    else if (this.actionId == 2029 && this.hasStatus(16384)) {
                        this.velocityY = -5120;
                    }
                }
                else {
                    this.priority = 100;
                }
                if (this.actionId != 2023 && this.actionId != 2018) {
                    break;
                }
                // Horizontal speed decays by 6485 per frame and snaps to 0 once within that step,
                // so it never changes sign. Example: 20000 → 13515 → 7030 → 545 → 0.
                int friction = 6485;
                if (Math.abs(this.velocity) > 6485) {
                    if (this.velocity < 0) {
                        friction = -6485;
                    }
                    this.velocity -= friction;
                    break;
                }
                this.velocity = 0;
                break;
            }
            case 12: {
                if (this.actionId == 2009) {
                    this.setStatus(32);
                    if (this.attributes[10] > 0) {
                        boolean allSet = true;
                        // attributes[10] counts the progressFlags entries, listed from attributes[11],
                        // that must all equal 1. With a count of 0 nothing happens.
                        for (int i = 0; i < this.attributes[10]; ++i) {
                            if (GameScreen.progressFlags[this.attributes[11 + i]] != 1) {
                                allSet = false;
                                break;
                            }
                        }
                        if (allSet) {
                            // The first time all flags are met, lives is forced to 1 and the
                            // object named by attributes[16] reverts. Once lives is already 1,
                            // this object reverts instead.
                            if (GameScreen.lives != 1) {
                                GameScreen.lives = 1;
                                BoardState linked = this.find(this.attributes[16], true);
                                linked.changeStateIndex(-1, 0);
                                break;
                            }
                            this.changeStateIndex(-1, 0);
                        }
                    }
                    break;
                }
                if (this.actionId != 2000 && this.actionId != 2005) {
                    if (this.actionId != 2003 && this.actionId != 2006) {
                        if (this.actionId == 2008) {
                            int stage;
                            // stage becomes the position of the highest set bit of attributes[8],
                            // for example 8 gives 3 and 1 gives 0. The loop ends only for a
                            // positive value. The branch below enters 2008 only when stageMask >
                            // 0.
                            for (stage = 0; this.attributes[8] >> stage != 1; ++stage) {}
                            if (stage > 0) {
                                // The current level is marked in progressFlags before currentLevel is
                                // replaced. Example: stage 3 gives currentStage 2 and currentLevel
                                // 23.
                                GameScreen.progressFlags[GameScreen.currentLevel + 1] = 1;
                                GameScreen.currentStage = stage - 1;
                                GameScreen.currentLevel = 21 + GameScreen.currentStage;
                                GameScreen.retryFlag = true;
                            }
                            else {
                                GameScreen.retryFlag = false;
                            }
                            GameScreen.advanceStage(false);
                        }
                        break;
                    }
                    this.changeStateIndex(-1, 0);
                    // Places the player at the destination stored below in counters[4]/[5], 4096
                    // (16 attribute units) higher.
                    BoardState.player.setPosition(BoardState.player.counters[4], BoardState.player.counters[5] - 4096);
                    BoardState.cameraZone.updateMovement();
                    this.setTarget(BoardState.player, true);
                    BoardState.player.child = this.find(this.attributes[7], true);
                    BoardState.player.child.clearStatus(32);
                    BoardState.paused2 = true;
                    break;
                }
                // A value of -2 in attributes[7] suppresses the prompt sprite. The branch below
                // writes -2 into slot 7 of the destination's frame data.
                if (this.attributes[7] != -2 && this.isNotQueued(this.layoutId, 2, 64)) {
                    int spriteX = this.posX + this.rectCenterX(this.bounds);
                    int spriteY = this.posY + this.bounds[1] - BaseCanvas.toFixed(25);
                    this.addQueuedSprite(256, this.layoutId, 2, 64, 0, spriteX, spriteY);
                }
                // keyUp is used here as the key code checked with isKeyPressed.
                if (BaseCanvas.isKeyPressed(BoardState.keyUp) && BoardState.player.category == 65536 && (BoardState.player.actionId == 0 || BoardState.player.actionId == 401)) {
                    if (BoardState.isPowerUp(1)) {
                        BoardState.powerUpEnergy = 0;
                        this.addQueuedSprite(256, -1, 3, 5, 0, this.posX, this.posY);
                        BoardState.setPowerUp(0);
                    }
                    short destinationId = this.attributes[7];
                    short stageMask = this.attributes[8];
                    if (destinationId >= 0) {
                        short[] layout = this.getData(destinationId);
                        layout[7] = -2;
                        BoardState.player.counters[4] = layout[2] << 8;
                        BoardState.player.counters[5] = layout[3] << 8;
                        BoardState.player.changeState(65536, 13, 0);
                        GameScreen.setTransition(2, 1);
                        // 2000 leads to 2003 and other actions lead to 2006. Both paths end in the
                        // teleport handling above.
                        if (this.actionId == 2000) {
                            this.changeState(0, 2003, 0);
                        }
                        else {
                            this.changeState(0, 2006, 0);
                        }
                    }
                    // When both a destination and a stage mask are set, this branch runs second
                    // and its 2008 overrides the teleport action.
                    if (stageMask > 0) {
                        BoardState.player.changeState(65536, 13, 0);
                        GameScreen.setTransition(2, 1);
                        this.changeState(0, 2008, 0);
                        this.setAnimation(this.attributes[6], 0);
                    }
                }
                break;
            }
            case 13: {
                // Cleared first so that usableObject holds only an object that still qualifies this
                // frame. A later object in the update order overrides an earlier one.
                if (BoardState.usableObject == this) {
                    BoardState.usableObject = null;
                }
                if (this.hasStatus(128) && this.isAdjacentTo(BoardState.player, 2048)) {
                    BoardState.usableObject = this;
                }
                break;
            }
            case 15: {
                if (this.actionId == 0) {
                    // The stateDuration repeats until counters[0] reaches attributes[13], then switches
                    // to -10001.
                    if (this.counters[0] < this.attributes[13]) {
                        this.stateDuration = this.attributes[12] * 100;
                        break;
                    }
                    this.stateDuration = -10001;
                }
                break;
            }
            case 16: {
                // counters[1] == 0 means "not yet recorded", so a braking posY of 0 cannot be told
                // apart from no record.
                if (this.hasLeftGround() && this.counters[1] == 0) {
                    this.counters[1] = this.posY;
                }
                break;
            }
            case 18: {
                if (this.actionId == 2 || this.actionId == 2000) {
                    this.followPath(true);
                }
                BoardState linked;
                if (this.actionId == 2003 && (linked = this.find(this.counters[1], false)) != null && linked.lastSupportId == this.layoutId) {
                    this.stateTime = 0;
                }
                if (this.actionId == 2001) {
                    this.velocityY = this.clampStep(this.velocityY, 81920, 15360, false);
                }
                if (BoardState.isPowerUp(1) && BoardState.player.lastSupportId == this.layoutId && this.actionId != 2001) {
                    this.changeState(0, 2001, 0);
                }
                break;
            }
            case 21: {
                if (this.actionId == 2001) {
                    this.setStatus(64);
                    short objectId = this.attributes[7 + this.counters[0]];
                    boolean ticked = false;
                    // Advances at most one slot per frame. The subtraction keeps any surplus for
                    // the next frame.
                    if (this.stateTime > 25) {
                        this.stateTime -= 25;
                        ticked = true;
                    }
                    boolean advance = true;
                    if (ticked) {
                        BoardState slotObject;
                        // Ids of 0 or below are skipped but still use up their slot.
                        if (objectId > 0 && (slotObject = this.find(objectId, true)) != null) {
                            if (slotObject.objectType == 12) {
                                slotObject.changeState(0, 2001, 0);
                                this.spawnShot(24, -1, -1);
                            }
                            else if (slotObject.objectType == 11) {
                                // A state-11 target that answers 1 keeps this slot for another try
                                // on the next tick.
                                if (1 == slotObject.handleEvent(this, 10, 0)) {
                                    advance = false;
                                }
                            }
                            else {
                                this.addQueuedSprite(256, -1, 3, 5, 0, slotObject.posX, slotObject.posY);
                            }
                            if (advance) {
                                slotObject.clearStatus(64);
                                slotObject.attributes[4] &= ~0x40;
                            }
                        }
                        if (advance) {
                            ++this.counters[0];
                            // After the third slot, attributes[7..9], the sequence reverts.
                            if (this.counters[0] >= 3) {
                                this.changeStateIndex(-1, 0);
                                this.clearStatus(64);
                            }
                        }
                    }
                }
                if (this.actionId == 2008) {
                    if (this.stateTime >= 300 && !this.hasStatus(32)) {
                        // Resetting to 0 instead of subtracting means surplus time is dropped, so
                        // spawns are at least 300 apart.
                        this.stateTime = 0;
                        BoardState spawned = this.spawnNew(21, 0, this.posX, this.posY, 0, 0, 10);
                        spawned.changeState(0, 2010, 0);
                    }
                    if (this.velocity < 0 && this.posX <= BoardState.cameraLeft || this.velocity > 0 && this.posX >= BoardState.cameraLeft + 61440) {
                        // counters[0] holds the bounces left at the window edges. At 0 the object
                        // attaches to the current target and parks 4096 left of the window. With
                        // no target it changes state instead.
                        if (this.counters[0] == 0) {
                            if (BoardState.target != null) {
                                BoardState.target.child = this;
                                this.applyFlags(8);
                                this.posX = BoardState.cameraLeft - 4096;
                                this.velocity = 0;
                                break;
                            }
                            this.changeStateIndex(ConstantTables2.GONE, 0);
                            break;
                        }
                        --this.counters[0];
                        this.velocity = -this.velocity;
                    }
                }
                break;
            }
            case 23: {
                if (this.actionId == 2) {
                    this.velocityY -= 80;
                }
                break;
            }
            case 29: {
                int[] rect;
                if (this.actionId == 2002 && (rect = this.getScreenRect())[0] != rect[2]) {
                    int spawnX = this.posX + this.rectCenterX(rect);
                    int spawnY = this.posY + this.rectCenterY(rect);
                    int mirrorFlag = 0;
                    if (this.isMirrored()) {
                        mirrorFlag = 1;
                    }
                    BoardState spawned = this.spawnNew(30, 0, spawnX, spawnY, mirrorFlag, 0, 11);
                    spawned.attributes[2] = this.attributes[2];
                    spawned.attributes[3] = this.attributes[3];
                    spawned.attributes[7] = this.attributes[7];
                    spawned.attributes[8] = this.attributes[8];
                    spawned.attributes[9] = this.attributes[9];
                    spawned.attributes[10] = this.attributes[10];
                    // The speed is attributes[12]/[13] in attribute units per step, shifted into
                    // posX units.
                    spawned.velocity = this.attributes[12] << 8;
                    spawned.velocityY = this.attributes[13] << 8;
                    if (this.isMirrored()) {
                        spawned.velocity = -spawned.velocity;
                    }
                }
                break;
            }
            case 32: {
                if (this.actionId == 2001) {
                    if (this.approach(12800, this.attributes[8] << 8, this.attributes[9] << 8)) {
                        this.changeStateIndex(-1, 0);
                    }
                    break;
                }
                if (this.pathNodeId > 0 && this.followPath(true)) {
                    return -101;
                }
                break;
            }
            case 34:
            case 36: {
                if (this.overlapsFrame(BoardState.player)) {
                    BoardState.player.handleEvent(this, 2, 0);
                }
                break;
            }
            case 35: {
                if (this.attributes[7] == 1) {
                    boolean playerOn = false;
                    int unit = BaseCanvas.scale(1);
                    int phase = BaseCanvas.baseAngle;
                    int speed = this.counters[1];
                    int offset = this.counters[0];
                    for (int i = 0; i < 4; ++i) {
                        BoardState platform;
                        if ((platform = this.find(this.attributes[8 + i], false)) != null) {
                            if (BoardState.player.supportId == platform.layoutId) {
                                // Pushes by one degree unit toward the side this object lies on,
                                // or by 0 when it is at the same x. A player in a special action replaces the
                                // speed with 8 units instead of adding to it.
                                int push = unit;
                                // Objects left of this one push with a negative sign.
                                if (platform.posX < this.posX) {
                                    push = -push;
                                }
                                else if (platform.posX == this.posX) {
                                    push = 0;
                                }
                                if (BoardState.player.isSpecialAction()) {
                                    speed = push << 3;
                                }
                                else {
                                    speed += push;
                                }
                                playerOn = true;
                                // The mask assumes angleRange is a power of two. Only the first
                                // object the player stands on counts. offset gains counters[2]
                                // only for present objects that were passed over.
                                phase = offset & BaseCanvas.angleRange - 1;
                                break;
                            }
                            offset += this.counters[2];
                        }
                    }
                    int limit = unit * 3 / 4;
                    int delta = this.excessBeyond(speed, limit);
                    if (playerOn && phase > BaseCanvas.scale(80) && phase < BaseCanvas.scale(100) && Math.abs(delta) <= limit * 8) {
                        delta = 0;
                        // snap the swing phase to the next step
                        this.counters[0] = (this.counters[0] + BaseCanvas.scale(15)) / BaseCanvas.baseAngle * BaseCanvas.baseAngle;
                    }
                    if (delta > 0) {
                        if (this.followPath(false)) {
                            delta = 0;
                        }
                        // Scales both velocities by |delta|/64, so delta 32 halves them. When
                        // followPath reports a stop, delta is zeroed first and both velocities
                        // become 0.
                        this.velocity = this.velocity * Math.abs(delta) >> 6;
                        this.velocityY = this.velocityY * Math.abs(delta) >> 6;
                    }
                    else if (delta < 0) {
                        if (this.stepToPreviousPoint(false)) {
                            delta = 0;
                        }
                        this.velocity = this.velocity * Math.abs(delta) >> 6;
                        this.velocityY = this.velocityY * Math.abs(delta) >> 6;
                    }
                    else {
                        delta = 0;
                        this.velocity = 0;
                        this.setVelocityY(0);
                    }
                    // The clamped delta is stored as next frame's speed.
                    this.counters[1] = delta;
                    break;
                }
                if (this.counters[1] > 0) {
                    this.followPath(false);
                    break;
                }
                if (this.counters[1] < 0) {
                    this.stepToPreviousPoint(false);
                    break;
                }
                this.velocity = 0;
                this.setVelocityY(0);
                break;
            }
            case 37: {
                if (this.overlapsFrame(BoardState.player)) {
                    BoardState.player.handleEvent(this, 2, 0);
                }
                if (this.pathNodeId > 0 && this.followPath(true)) {
                    return -99;
                }
                break;
            }
            case 40: {
                if (this.actionId == 2001 && this.velocityY >= 0) {
                    return -101;
                }
                if (this.actionId == 2002 && this.hasFlagBit(8)) {
                    if (this.attributes[14] == 0) {
                        return 2000;
                    }
                    this.changeState(0, 2003, 0);
                    this.stateDuration = this.attributes[14] * 100;
                }
                break;
            }
            case 42: {
                if (this.overlapsFrame(BoardState.player)) {
                    if (BoardState.isPowerUp(1)) {
                        this.changeState(0, 1002, 0);
                    }
                    else {
                        BoardState.player.handleEvent(this, 2, 0);
                    }
                }
                if (this.actionId == 2002) {
                    if (this.approach(7680, this.counters[0], this.counters[1])) {
                        return -101;
                    }
                    break;
                }
                if (this.actionId == 2004) {
                    if (this.approach(38400, this.counters[0], this.counters[1])) {
                        this.addQueuedSprite(256, -1, 3, 3, 0, this.posX, this.posY);
                        return -101;
                    }
                    if (animationDone) {
                        this.addQueuedSprite(256, -1, 3, 3, 0, this.posX, this.posY);
                    }
                    break;
                }
                this.setMirrored(BoardState.player.posX < this.posX);
                if (this.pathNodeId > 0 && this.followPath(true)) {
                    return -99;
                }
                break;
            }
            case 43: {
                if (this.actionId == 2000) {
                    // While the player stands on it the stateDuration is held at 2000. Otherwise the
                    // -10001 value applies and it attacks once the player is detected.
                    if (BoardState.player.supportId == this.layoutId) {
                        this.stateDuration = 2000;
                        break;
                    }
                    this.stateDuration = -10001;
                    if (this.targetSide(BoardState.player, 6, 0) != 0) {
                        this.setMirrored(BoardState.player.posX < this.posX);
                        return 2001;
                    }
                    break;
                }
                if (this.actionId == 2003) {
                    // The patrol limits attributes[7]/[9] are in attribute units, hence posX >> 8.
                    if (this.moveX < 0 && this.posX >> 8 < this.attributes[7] || this.moveX > 0 && this.posX >> 8 > this.attributes[9]) {
                        return 2004;
                    }
                    if (this.targetSide(BoardState.player, 2, 0) == 0) {
                        return 2002;
                    }
                    // The comparison binds as (player left of this) != isMirrored(). After 500
                    // stateTime, the object turns when that differs and the player is in category
                    // 65536.
                    if (this.stateTime >= 500 && BoardState.player.posX < this.posX != this.isMirrored() && BoardState.player.category == 65536) {
                        return 2004;
                    }
                    break;
                }
                if (this.actionId == 2004) {
                    // Halves the speed each frame and ends below 15360. Example: 76800 → 38400 →
                    // 19200 → 9600, which ends on the third frame.
                    this.velocity = this.velocity * 12 / 24;
                    if (Math.abs(this.velocity) < 15360) {
                        return -101;
                    }
                }
                break;
            }
            case 44: {
                if (this.actionId == 2000) {
                    if (this.counters[0] < this.attributes[8]) {
                        this.stateDuration = this.attributes[7] * 100;
                    }
                    else {
                        this.stateDuration = -10001;
                    }
                }
                int[] rect;
                if (this.actionId == 2001 && (rect = this.getScreenRect())[2] > 0) {
                    BoardState spawned;
                    // A null spawn leaves counters[0] unchanged, so a failed spawn does not count
                    // against attributes[8].
                    if ((spawned = this.spawnFromData(new short[8], 44, 2, this.posX + this.rectCenterX(rect), this.posY + this.rectCenterY(rect), 0)) == null) {
                        break;
                    }
                    ++this.counters[0];
                    spawned.child = this;
                    spawned.velocity = this.randomInRange(2560, 10240);
                    spawned.velocityY = -this.randomInRange(76800, 128000);
                    if (this.randomInRange(0, 1) == 0) {
                        spawned.velocity = -spawned.velocity;
                    }
                    if (this.attributes[9] > 0) {
                        spawned.velocityY *= this.attributes[9];
                    }
                }
                if (this.actionId != 2005 && this.actionId != 2003 && this.actionId != 2004) {
                    break;
                }
                // 2005 falls under weaker gravity, capped at 5120 per frame. 2003/2004 fall under
                // stronger gravity with no cap.
                this.velocityY += this.multiplyFixed(this.actionId == 2005 ? 20480 : 163840);
                if (this.actionId == 2005 && this.velocityY > 5120) {
                    this.velocityY = 5120;
                }
                // 81920 is 320 << 8 below the camera's y.
                if (this.posY > BoardState.cameraTop + 81920) {
                    this.applyFlags(4);
                }
                break;
            }
            case 47: {
                if (this.actionId == 2001) {
                    // Damps both axes, the vertical one faster, and ends once upward speed is no
                    // more than 1024. Example: -25600 → -19200 → -14400.
                    this.velocityY = this.velocityY * 3 / 4;
                    this.velocity = this.velocity * 7 / 8;
                    if (this.velocityY >= -1024) {
                        return -101;
                    }
                }
                break;
            }
            case 48: {
                if (this.pathNodeId > 0 && this.followPath(true)) {}
                break;
            }
            case 49: {
                if (this.overlapsFrame(BoardState.player)) {
                    if (BoardState.isPowerUp(5)) {
                        this.changeStateIndex(ConstantTables2.GONE, 0);
                        this.addQueuedSprite(256, -1, 3, 3, 0, this.posX, this.posY);
                        break;
                    }
                    if (this.actionId == 2002) {
                        BoardState.player.handleEvent(this, 2, 0);
                    }
                }
                break;
            }
            case 50: {
                if (this.actionId == 204) {
                    int[] rect;
                    if ((rect = this.getScreenRect())[2] > 0) {
                        short[] spawnData = new short[9];
                        int shotCount = 1;
                        if (this.attributes[8] == 1) {
                            shotCount = 2;
                        }
                        if (this.attributes[8] == 2) {
                            shotCount = 3;
                        }
                        BoardState[] shots = new BoardState[3];
                        for (int j = 0; j < shotCount; ++j) {
                            shots[j] = this.spawnFromData(spawnData, 50, 3, this.posX + this.rectCenterX(rect), this.posY + this.rectCenterY(rect), 0);
                        }
                        switch (shotCount) {
                            case 1: {
                                shots[0].velocityY = -25600;
                                break;
                            }
                            case 2: {
                                shots[0].velocity = -12800;
                                // 1732/1000 approximates sqrt(3). Example: -12800 gives velocityY
                                // -22169, and the vector length is about 25600, the same speed as
                                // the single straight shot.
                                shots[0].velocityY = shots[0].velocity * 1732 / 1000;
                                shots[1].velocity = -shots[0].velocity;
                                shots[1].velocityY = shots[0].velocityY;
                                break;
                            }
                            case 3: {
                                shots[1].velocityY = -25600;
                                // -18099 on both axes gives a length of about 25596, so the side
                                // shots fly at 45 degrees with nearly the single-shot speed of
                                // 25600.
                                shots[0].velocity = -18099;
                                shots[0].velocityY = shots[0].velocity;
                                shots[2].velocity = -shots[0].velocity;
                                shots[2].velocityY = shots[0].velocityY;
                                break;
                            }
                            default:
                                break;
                        }
                        for (int j = 0; j < shotCount; ++j) {
                            shots[j] = null;
                        }
                    }
                    break;
                }
                if (this.actionId == 203 && this.overlapsFrame(BoardState.player)) {
                    BoardState.player.handleEvent(this, 2, 0);
                }
                break;
            }
            case 51: {
                if (this.overlapsFrame(BoardState.player)) {
                    BoardState.inWater = true;
                    BoardState.waterSurfaceY = this.posY;
                }
                // A sprite is queued every 30 frames at a random x inside the bounds, at their
                // bottom edge.
                if (BaseCanvas.frameCounter % 30 == 0) {
                    this.addQueuedSprite(256, this.layoutId, 31, 0, 0, this.posX + BaseCanvas.randomInt(4096, this.bounds[2]), this.posY + this.bounds[3]);
                }
                break;
            }
            case 52: {
                if (BoardState.player.lastSupportId != this.layoutId) {
                    int speed = this.counters[1];
                    int unit = BaseCanvas.scale(1);
                    int offset;
                    int newSpeed;
                    // Springs the offset back toward zero by one degree unit of speed per frame.
                    // The speed is clipped so the step lands exactly on 0 instead of passing it.
                    // Example: offset 1u and speed -3u give step -4u, overshoot -3u and new speed
                    // -1u.
                    if ((offset = this.counters[0]) > 0 && offset <= Offsets.largeOffset) {
                        int step = speed - unit;
                        int overshoot = offset + step;
                        newSpeed = step - (overshoot < 0 ? overshoot : 0);
                    }
                    else if (offset >= -Offsets.largeOffset && offset < 0) {
                        int step = speed + unit;
                        int overshoot = offset + step;
                        newSpeed = step - (overshoot > 0 ? overshoot : 0);
                    }
                    else {
                        newSpeed = 0;
                    }
                    this.counters[1] = newSpeed;
                }
                // The clamp applies every frame, even while the player stands on it.
                this.counters[1] = this.excessBeyond(this.counters[1], BaseCanvas.scale(1) / 4);
                break;
            }
            case 55: {
                // A negative attributes[11] means no link to check.
                if (this.attributes[11] >= 0 && this.find(this.attributes[11], false) == null) {
                    this.applyFlags(2);
                }
                break;
            }
            case 56: {
                if (this.overlapsFrame(BoardState.player)) {
                    if (BoardState.isPowerUp(1)) {
                        this.changeState(0, 1002, 0);
                    }
                    else {
                        BoardState.player.handleEvent(this, 2, 0);
                    }
                }
                if (this.actionId == 2002) {
                    if (this.approach(7680, this.counters[0], this.counters[1])) {
                        return -101;
                    }
                    break;
                }
                if (this.actionId == 2004) {
                    if (this.approach(38400, this.counters[0], this.counters[1])) {
                        this.addQueuedSprite(256, -1, 3, 3, 0, this.posX, this.posY);
                        return -101;
                    }
                    if (animationDone) {
                        this.addQueuedSprite(256, -1, 3, 3, 0, this.posX, this.posY);
                    }
                }
                if (this.actionId == 40) {
                    if (this.followPath(true)) {
                        // A negative velocity faces unmirrored, a positive one faces mirrored, and
                        // zero keeps the current facing.
                        if (this.velocity < 0) {
                            this.setMirrored(false);
                        }
                        if (this.velocity > 0) {
                            this.setMirrored(true);
                        }
                        return -99;
                    }
                    break;
                }
                boolean mirrored = this.isMirrored();
                if (this.actionId == 0) {
                    this.stateDuration = this.attributes[11] * 100;
                    if (animationDone && this.attributes[12] != -2) {
                        // At each animation end the object is placed just outside the camera
                        // window: past the right edge when mirrored, past the left edge otherwise.
                        // attributes[12] = -2 keeps it in place.
                        if (mirrored) {
                            this.posX = BoardState.cameraLeft + 61440 - this.bounds[0];
                            break;
                        }
                        this.posX = BoardState.cameraLeft - this.bounds[2];
                    }
                }
                break;
            }
            case 57: {
                if (this.actionId == 2000 && this.targetSide(BoardState.player, 25, 0) == 1) {
                    // The object waits attributes[8]*100 stateTime units with the player in view
                    // before firing. Until then it returns -100.
                    if (this.stateTime >= this.attributes[8] * 100) {
                        return 2001;
                    }
                    return -100;
                }
                int[] rect;
                BoardState shot;
                // Fires only on frames whose attack rectangle is non-empty, and flips the shot to
                // match this object's facing.
                if (this.actionId == 2001 && (rect = this.getScreenRect())[0] != rect[2]
                        && (shot = this.spawnFromData(new short[9], 57, 5, this.posX + this.rectCenterX(rect), this.posY + this.rectCenterY(rect), 0)).isMirrored() != this.isMirrored()) {
                    shot.flipHorizontal();
                }
                break;
            }
            case 58: {
                // The condition binds as (not 2000 and not 2002) || no detection.
                if (this.actionId != 2000 && this.actionId != 2002 || this.targetSide(BoardState.player, 49, 46080) != 1) {
                    break;
                }
                return 2003;
            }
            case 59: {
                if (this.actionId == 2000) {
                    if (this.pathNodeId > 0 && this.followPath(true)) {}
                    break;
                }
                this.velocity = 0;
                this.setVelocityY(0);
                break;
            }
            case 60: {
                int progress = Math.min(this.stateTime, this.attributes[13] * 100);
                if (this.attributes[7] == 0) {
                    // Linear interpolation over attributes[13]*100 stateTime units, with progress
                    // capped at the end. attributes[13] must be nonzero or the division throws.
                    // Example: attributes[9]=10, attributes[10]=2, attributes[13]=5 and stateTime
                    // 250 give half of toFixed(8).
                    int shift = BaseCanvas.toFixed(this.attributes[9] - this.attributes[10]) * progress / (this.attributes[13] * 100);
                    if (this.actionId == 2001) {
                        this.counters[1] = BaseCanvas.toFixed(this.attributes[9]) - shift;
                        break;
                    }
                    if (this.actionId == 2003) {
                        this.counters[1] = BaseCanvas.toFixed(this.attributes[10]) + shift;
                        break;
                    }
                    if (this.actionId == 2000) {
                        this.counters[1] = BaseCanvas.toFixed(this.attributes[9]);
                        break;
                    }
                    if (this.actionId == 2002) {
                        this.counters[1] = BaseCanvas.toFixed(this.attributes[10]);
                    }
                    break;
                }
                // The swing covers twice attributes[11] degrees. 2001 goes from +attributes[11] to
                // -attributes[11], 2003 goes back, and 2000/2002 hold the ends.
                int turn = BaseCanvas.scale(this.attributes[11] << 1) * progress / (this.attributes[13] * 100);
                if (this.actionId == 2001) {
                    this.counters[2] = BaseCanvas.scale(this.attributes[11]) - turn;
                    break;
                }
                if (this.actionId == 2003) {
                    this.counters[2] = -BaseCanvas.scale(this.attributes[11]) + turn;
                    break;
                }
                if (this.actionId == 2000) {
                    this.counters[2] = BaseCanvas.scale(this.attributes[11]);
                    break;
                }
                if (this.actionId == 2002) {
                    this.counters[2] = -BaseCanvas.scale(this.attributes[11]);
                }
                break;
            }
            case 61: {
                if (this.overlapsFrame(BoardState.player)) {
                    BoardState.zoneSwitchValue = this.attributes[9];
                }
                // counters[0] runs on frameStep whether or not the player is inside.
                this.counters[0] += GameScreen.frameStep;
                break;
            }
            case 63: {
                if (BoardState.swingAnchor == this) {
                    if (BoardState.player.actionId == 500) {
                        int dx = this.posX - (BoardState.player.posX + this.rectCenterX(BoardState.player.bounds));
                        int dy = this.posY - (BoardState.player.posY + this.rectCenterY(BoardState.player.bounds));
                        int distance;
                        if ((distance = this.approxDistance(dx, dy)) >= 10240) {
                            // The pull factor grows as the player gets closer and never falls
                            // below 1280/20480. Example: distance 15360 gives 5120/20480, a
                            // quarter of the offset per frame. Any distance of 19200 or more gets
                            // the floor value.
                            int pull = BaseCanvas.fixedDiv(Math.max(20480 - distance, 1280), 20480);
                            BoardState.player.velocity = BaseCanvas.mul(dx, pull);
                            BoardState.player.velocityY = BaseCanvas.mul(dy, pull);
                            break;
                        }
                        BoardState.player.changeStateIndex(-1, 0);
                        // Attaches at the player's current angle around the anchor. counters[2] is
                        // the start angle, counters[0] the running angle, counters[3] the laps
                        // left from attributes[7] and counters[1] the radius.
                        this.counters[2] = BaseCanvas.atan2(-dx, -dy);
                        this.counters[0] = this.counters[2];
                        this.counters[3] = this.attributes[7];
                        this.counters[1] = this.approxDistance(dx, dy);
                        break;
                    }
                    if (BoardState.player.actionId == 501) {
                        if (this.animPlayer.animId == 1) {
                            this.counters[0] += Offsets.baseOffset;
                            // Each time the angle passes a full turn beyond the start, one lap is
                            // used and the angle is wrapped back, so counters[0] stays within one
                            // turn of counters[2].
                            if (this.counters[0] > this.counters[2] + BaseCanvas.angleRange) {
                                --this.counters[3];
                                this.counters[0] -= BaseCanvas.angleRange;
                            }
                        }
                        else {
                            this.counters[0] -= Offsets.baseOffset;
                            if (this.counters[0] < this.counters[2] - BaseCanvas.angleRange) {
                                --this.counters[3];
                                this.counters[0] += BaseCanvas.angleRange;
                            }
                        }
                        this.setPolarOffset(this.counters[1], this.counters[0], this.posX, this.posY);
                        BoardState.player.setPosition(BoardState.scratch[2], BoardState.scratch[3] - this.rectCenterY(BoardState.player.bounds));
                        // The player is still placed on the circle this frame before being
                        // released when the laps run out.
                        if (this.counters[3] <= 0) {
                            BoardState.player.changeStateIndex(-1, 0);
                        }
                        // attributes[8] picks which key releases: 0 for primary, 1 for secondary.
                        // upPressed works for either. Any other attributes[8] value can never
                        // release.
                        boolean release = (this.attributes[8] == 0 && (BoardState.upPressed || BoardState.upRightPressed))
                                | (this.attributes[8] == 1 && (BoardState.upPressed || BoardState.upLeftPressed));
                        if (release) {
                            BoardState.player.changeState(131072, 207, 0);
                            // With origin (0, 0), scratch[2]/[3] hold only the polar offset,
                            // which is added to the player's velocity as a launch of length 10240
                            // at the current angle.
                            this.setPolarOffset(10240, this.counters[0], 0, 0);
                            BoardState.player.velocity += BoardState.scratch[2];
                            BoardState.player.velocityY += BoardState.scratch[3];
                            this.counters[3] = this.attributes[7];
                        }
                        break;
                    }
                    if (BoardState.player.actionId == 503) {
                        if (this.animPlayer.animId == 1) {
                            this.counters[0] += Offsets.baseOffset << 1;
                        }
                        else {
                            this.counters[0] -= Offsets.baseOffset << 1;
                        }
                        // The radius shrinks by 256 per frame while the spin runs at double rate.
                        // Example: a radius of 10240 reaches 0 after 40 frames, which uses one
                        // ammoCounts[1].
                        this.counters[1] -= 256;
                        if (this.counters[1] <= 0) {
                            this.counters[1] = 0;
                            --BoardState.ammoCounts[1];
                            BoardState.player.changeStateIndex(-1, 0);
                        }
                        this.setPolarOffset(this.counters[1], this.counters[0], this.posX, this.posY);
                        BoardState.player.setPosition(BoardState.scratch[2], BoardState.scratch[3] - this.rectCenterY(BoardState.player.bounds));
                        break;
                    }
                    if (!this.overlapsFrame(BoardState.player)) {
                        BoardState.swingAnchor = null;
                    }
                }
                break;
            }
            case 64: {
                if (this.actionId == 2000 || this.actionId == 40) {
                    if (this.attributes[10] < 0) {
                        // A negative attributes[10] ends 2000/40 with -100 before any linking.
                        return -100;
                    }
                    if (animationDone) {
                        return 2001;
                    }
                }
                if (this.attributes[8] >= 0) {
                    this.stepToNextPoint(true);
                }
                switch (this.actionId) {
                    case 2000: {
                        if (this.attributes[8] >= 0) {
                            return 40;
                        }
                        break;
                    }
                    case 2002: {
                        // counters[4] is a countdown before contact hurts. A player in action 16
                        // is never hit.
                        if (this.counters[4] > 0) {
                            --this.counters[4];
                        }
                        if (BoardState.player.actionId != 16 && this.counters[4] == 0 && this.collides(BoardState.player, this.posX, this.posY, false)) {
                            BoardState.player.handleEvent(this, 13, this.attributes[9]);
                        }
                        if (animationDone && this.attributes[10] == 0) {
                            return -100;
                        }
                        break;
                    }
                    case 2003: {
                        if (this.counters[2] == 0) {
                            // stateIndex + 1 must be a valid index into stateRecords.
                            return this.stateRecords[this.stateIndex + 1];
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 65: {
                int[] rect;
                if (this.actionId == 2002 && (rect = this.getScreenRect())[0] != rect[2]) {
                    int spawnX = this.posX + this.rectCenterX(rect);
                    int spawnY = this.posY + this.rectCenterY(rect);
                    int spawnFlags = 64;
                    if (this.hasStatus(2)) {
                        spawnFlags = 66;
                    }
                    BoardState spawned = this.spawnNew(66, 0, spawnX, spawnY, spawnFlags, 0, 8);
                    // With status 2, the spawn gets flags 66 and reversed vertical velocity.
                    // attributes[7] of the spawn is the speed that type 66 reads.
                    if (this.hasStatus(2)) {
                        spawned.velocityY = -spawned.velocityY;
                    }
                    spawned.attributes[7] = this.attributes[12];
                }
                break;
            }
            case 66: {
                // Re-aims at the player's center every second frame with speed attributes[7] << 8.
                if (this.actionId == 2000 && BaseCanvas.frameCounter % 2 == 0) {
                    int speed = this.attributes[7] << 8;
                    this.counters[0] = BaseCanvas.atan2(BoardState.player.posX + this.rectCenterX(BoardState.player.bounds) - this.posX, BoardState.player.posY + this.rectCenterY(BoardState.player.bounds) - this.posY);
                    this.setPolarVector(speed, this.counters[0]);
                }
                break;
            }
            case 67: {
                result = this.updateBoss(animationDone);
                break;
            }
            case 72: {
                result = this.updateAction();
                break;
            }
            case 75: {
                boolean mirrored = this.isMirrored();
                int speed = 0;
                int destX = 0;
                int destY = 0;
                switch (this.actionId) {
                    case 2001: {
                        // "+" binds tighter than "<<", so this is (attributes[7] + attributes[9])
                        // << 7, the midpoint in posX units. Example: 100 and 300 give 400 << 7 =
                        // 51200 = 200 << 8.
                        destX = this.attributes[7] + this.attributes[9] << 7;
                        destY = this.attributes[8] << 8;
                        speed = 12800;
                        this.counters[7] = 6;
                        break;
                    }
                    case 2002: {
                        int[] rect;
                        if ((rect = this.getScreenRect())[0] != rect[2]) {
                            --this.counters[7];
                            int spawnX = this.posX + this.rectCenterX(rect);
                            int spawnY = this.posY + this.rectCenterY(rect);
                            int mirrorFlag = 0;
                            if (this.isMirrored()) {
                                mirrorFlag = 1;
                            }
                            BoardState shot = this.spawnNew(75, 4, spawnX, spawnY, mirrorFlag, 0, 16);
                            // Shots from the later half of the animation start as 2017/2018, and
                            // earlier ones as 2019/2020. The 2018/2020 variants are used when the
                            // horizontal gap is more than four times the vertical one.
                            if (this.animPlayer.frame > this.animPlayer.getFrameCount() / 2) {
                                shot.changeState(0, 2017, 0);
                            }
                            else {
                                shot.changeState(0, 2019, 0);
                            }
                            shot.setMirrored(BoardState.player.posX < this.posX);
                            if (Math.abs(BoardState.player.posX - this.posX) * 4 > Math.abs(BoardState.player.posY - this.posY)) {
                                if (shot.actionId == 2019) {
                                    shot.changeState(0, 2020, 0);
                                }
                                else {
                                    shot.changeState(0, 2018, 0);
                                }
                            }
                            shot.approach(30720, BoardState.player.posX, BoardState.player.posY);
                        }
                        break;
                    }
                    case 2003: {
                        if (mirrored) {
                            destX = this.attributes[9] << 8;
                        }
                        else {
                            destX = this.attributes[7] << 8;
                        }
                        destY = this.attributes[8] << 8;
                        speed = 25600;
                        break;
                    }
                    case 2004: {
                        // 23040 is 90 << 8, so the dive ends 90 attribute units below
                        // attributes[10].
                        destY = (this.attributes[10] << 8) + 23040;
                        if (mirrored) {
                            destX = this.attributes[7] << 8;
                        }
                        else {
                            destX = this.attributes[9] << 8;
                        }
                        speed = 76800;
                        break;
                    }
                    case 2007: {
                        // Tracks the player's x only while the gap exceeds 512 (2 attribute
                        // units). On arrival it snaps exactly onto the player's x.
                        if (Math.abs(BoardState.player.posX - this.posX) > 512) {
                            this.setMirrored(BoardState.player.posX < this.posX);
                            destX = BoardState.player.posX;
                            destY = this.attributes[8] << 8;
                            this.stateDuration = this.attributes[12] * 100;
                            speed = 25600;
                        }
                        break;
                    }
                    case 2008: {
                        this.velocityY += this.multiplyFixed(81920);
                        break;
                    }
                    case 2009: {
                        destX = this.posX;
                        destY = this.attributes[10] << 8;
                        speed = 51200;
                        break;
                    }
                    case 2010: {
                        // The object halts once it is at or outside (attributes[7],
                        // attributes[9]). The bounds are exclusive.
                        if (this.posX > this.attributes[7] << 8 && this.posX < this.attributes[9] << 8) {
                            break;
                        }
                        this.haltMovement();
                        break;
                    }
                    case 2013: {
                        this.stateDuration = this.attributes[12] * 100;
                        // counters[7] is the shot budget, 6 when 2001 is set up and one less per
                        // shot. At 0 the child object is set to 2008 and the object returns to
                        // 2003.
                        if (this.counters[7] <= 0) {
                            if (this.child != null) {
                                this.child.changeState(0, 2008, 0);
                            }
                            return 2003;
                        }
                        if (BoardState.player.category == 131072) {
                            return -100;
                        }
                        break;
                    }
                    case 2015: {
                        if (this.posX > this.attributes[7] << 8 && this.posX < this.attributes[9] << 8) {
                            break;
                        }
                        this.haltMovement();
                        break;
                    }
                    default:
                        break;
                }
                if (speed > 0 && this.approach(speed, destX, destY)) {
                    switch (this.actionId) {
                        case 2001: {
                            this.counters[5] = 2;
                            this.changeState(0, 2013, 0);
                            // This starts stateTime one past the stateDuration that 2013 computes from
                            // attributes[12].
                            this.stateTime = this.attributes[12] * 100 + 1;
                            break;
                        }
                        case 2003: {
                            return 2016;
                        }
                        case 2004: {
                            this.haltMovement();
                            // counters[5], set to 2 on reaching 2001's target, counts dives. After
                            // the second dive it moves to 2007 with three bounces in counters[6].
                            --this.counters[5];
                            if (this.counters[5] == 0) {
                                this.counters[6] = 3;
                                if (this.child != null) {
                                    this.child.changeState(0, 2008, 0);
                                }
                                return 2007;
                            }
                            return 2003;
                        }
                        case 2007: {
                            this.posX = BoardState.player.posX;
                            this.velocity = 0;
                            this.velocityY = 0;
                            break;
                        }
                        case 2009: {
                            // After the third arrival the child object is set to 2008 and the
                            // object goes back to 2001.
                            --this.counters[6];
                            if (this.counters[6] == 0) {
                                if (this.child != null) {
                                    this.child.changeState(0, 2008, 0);
                                }
                                return 2001;
                            }
                            this.setMirrored(BoardState.player.posX < this.posX);
                            return 2010;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 77: {
                int leftX = this.attributes[7] << 8;
                int baseY = this.attributes[8] << 8;
                int rightX = this.attributes[9] << 8;
                int speed = 0;
                int destX = 0;
                int destY = 0;
                boolean mirrored = this.isMirrored();
                int[] rect = this.getScreenRect();
                if (this.counters[11] > 0) {
                    --this.counters[11];
                }
                // The first update of this type moves switchState from 0 to 1.
                if (BoardState.switchState == 0) {
                    BoardState.switchState = 1;
                }
                switch (this.actionId) {
                    case 2002: {
                        this.stateDuration = this.attributes[11] * 100;
                        break;
                    }
                    case 2004: {
                        destY = baseY;
                        if (mirrored) {
                            destX = leftX;
                        }
                        else {
                            destX = rightX;
                        }
                        speed = 25600;
                        if (this.counters[4] > 0) {
                            --this.counters[4];
                        }
                        // The contact test uses the attack rectangle's center. It does not wait on
                        // the counters[4] countdown.
                        if (this.collides(BoardState.player, this.posX + this.rectCenterX(rect), this.posY + this.rectCenterY(rect), false)) {
                            BoardState.player.handleEvent(this, 13, 1);
                        }
                        break;
                    }
                    case 2005: {
                        this.stateDuration = this.attributes[11] * 100;
                        break;
                    }
                    case 2008: {
                        this.stateDuration = this.attributes[11] * 100;
                        break;
                    }
                    case 2010: {
                        if (rect[0] != rect[2]) {
                            BoardState spawned = this.spawnNew(66, 0, this.posX + this.rectCenterX(rect), this.posY + this.rectCenterY(rect), 0, 0, 10);
                            spawned.velocityY = -spawned.velocityY;
                            spawned.attributes[7] = 35;
                            // Here the lookup's result is not used.
                            this.find(this.attributes[12], true);
                        }
                        break;
                    }
                    case 2011:
                    case 2012:
                    case 2013: {
                        destY = baseY;
                        if (mirrored) {
                            destX = leftX;
                        }
                        else {
                            destX = rightX;
                        }
                        speed = 25600;
                        break;
                    }
                    case 2014: {
                        this.counters[6] = 2;
                        destY = baseY;
                        // The comparison binds as mirrored == (counters[7] >= 0). Arrival in 2014
                        // flips the sign of counters[7], starting from 1 if it was 0, so
                        // consecutive 2014 runs target opposite ends.
                        if (mirrored == this.counters[7] >= 0) {
                            destX = leftX;
                        }
                        else {
                            destX = rightX;
                        }
                        speed = 25600;
                        break;
                    }
                    case 2015: {
                        this.counters[8] = 45;
                        this.counters[9] = 0;
                        destY = baseY;
                        destX = leftX + rightX >> 1;
                        speed = 25600;
                        break;
                    }
                    case 2016: {
                        this.counters[8] = 45;
                        destY = baseY;
                        destX = leftX + rightX >> 1;
                        speed = 25600;
                        break;
                    }
                    case 2018:
                    case 2019: {
                        this.counters[8] += 9;
                        // counters[8] starts at 45, is set by 2015/2016 or reset below, and grows
                        // 9 per frame. It first exceeds 135 on the 11th frame (45 + 9*11 = 144),
                        // and then a chain is dropped.
                        if (this.counters[8] > 135) {
                            if (BoardState.shakeSign == 0) {
                                this.setShake(512);
                            }
                            // The drop height comes from the frame data of attributes[13]. 2018
                            // picks its chain head from attributes[13..15] and 2019 from
                            // attributes[16..18].
                            short[] anchorData = this.getData(this.attributes[13]);
                            int dropY = anchorData[3] << 8;
                            short chainId;
                            if (this.actionId == 2018) {
                                chainId = this.attributes[13 + this.randomInRange(0, 2)];
                            }
                            else {
                                chainId = this.attributes[16 + this.randomInRange(0, 2)];
                            }
                            this.counters[10] = chainId;
                            // walk the chain of child objects and drop each one
                            BoardState link;
                            // Follows the chain through each object's attributes[7] until
                            // find gives null. The chain must end: ids that lead back
                            // to an earlier link would loop forever. The head id is kept in
                            // counters[10] so that 2020/2021 can walk the same chain.
                            for (; (link = this.find(chainId, true)) != null; chainId = link.attributes[7]) {
                                link.changeStateIndex(-1, 0);
                                link.posY = dropY;
                                link.stateDuration = link.attributes[8] * 100;
                            }
                            this.counters[8] = 45;
                            if (this.actionId == 2018) {
                                return 2020;
                            }
                            return 2021;
                        }
                        break;
                    }
                    case 2020:
                    case 2021: {
                        int chainId = this.counters[10];
                        boolean busy = false;
                        boolean falling = false;
                        BoardState link;
                        // Stops at the first link that is not idle (2000/2001). Links after it are
                        // not checked for "falling", so the shake depends only on links up to that
                        // point.
                        for (; (link = this.find(chainId, true)) != null; chainId = link.attributes[7]) {
                            if (link.actionId == 2006 || link.actionId == 2007 || link.actionId == 2002 || link.actionId == 2003) {
                                falling = true;
                            }
                            if (link.actionId != 2000 && link.actionId != 2001) {
                                busy = true;
                                break;
                            }
                        }
                        // Shakes only while some checked link is in a falling action and no shake
                        // lock is held.
                        if (BoardState.shakeSign == 0 && falling) {
                            this.setShake(512);
                        }
                        if (!busy) {
                            if (this.actionId == 2020) {
                                return 2019;
                            }
                            return 2016;
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (speed > 0 && this.approach(speed, destX, destY)) {
                    switch (this.actionId) {
                        case 2002: {
                            break;
                        }
                        case 2004: {
                            // counters[6], set to 2 by 2014, counts passes. After the second pass
                            // it moves to 2015.
                            --this.counters[6];
                            if (this.counters[6] <= 0) {
                                return 2015;
                            }
                            break;
                        }
                        case 2011:
                        case 2012:
                        case 2013: {
                            this.haltMovement();
                            break stateSwitch;
                        }
                        case 2014: {
                            if (this.counters[7] == 0) {
                                this.counters[7] = 1;
                            }
                            this.counters[7] = -this.counters[7];
                            this.haltMovement();
                            return 2002;
                        }
                        case 2015: {
                            return 2005;
                        }
                        case 2016: {
                            return 2008;
                        }
                        // Arrivals with no listed action leave without halting.
                        default: {
                            break stateSwitch;
                        }
                    }
                    this.haltMovement();
                }
                break;
            }
            case 81: {
                result = this.updateHazard();
                break;
            }
            case 84: {
                // target is replaced only when one already exists and its state differs from this
                // object's layoutId.
                if (BoardState.target != null && BoardState.target.objectType != this.layoutId) {
                    BoardState.target = this;
                }
                result = this.runCommand(animationDone);
                break;
            }
            case 85: {
                if (GameScreen.progressFlags[this.attributes[7]] == 1) {
                    this.status |= 0x20;
                    break;
                }
                this.status &= ~0x20;
                break;
            }
            case 86: {
                if (animationDone && this.actionId == 3002) {
                    // target must be set here and in type 90. With mode flag 256, a running block
                    // is finished and the action ends. Otherwise the block is started if idle and
                    // marked with flag 2.
                    if (BoardState.target.hasFlag(256)) {
                        int blockIndex;
                        if ((blockIndex = GameScreen.indexOfId(BoardState.target.attributes[12])) >= 0 && GameScreen.blockTimes[blockIndex] >= 0) {
                            GameScreen.blockFlags[blockIndex] &= ~2;
                            GameScreen.finishBlock(blockIndex);
                        }
                        return -100;
                    }
                    int blockIndex;
                    if ((blockIndex = GameScreen.indexOfId(BoardState.target.attributes[12])) >= 0) {
                        if (GameScreen.blockTimes[blockIndex] < 0) {
                            GameScreen.executeBlock(blockIndex);
                        }
                        GameScreen.blockFlags[blockIndex] |= 2;
                    }
                }
                break;
            }
            case 89: {
                result = this.computeNextState();
                break;
            }
            case 90: {
                int speed = 0;
                int destX = this.posX;
                int destY = 0;
                switch (this.actionId) {
                    case 2001: {
                        destY = BoardState.target.attributes[8] << 8;
                        speed = 25600;
                        break;
                    }
                    case 2002: {
                        // Parsed as (counters[11] + 16) << 8, which is 16 attribute units below
                        // the stored height.
                        destY = BoardState.target.counters[11] + 16 << 8;
                        speed = 25600;
                        break;
                    }
                    case 2003: {
                        int blockIndex;
                        // The block is not started while disabled is set.
                        if (!BoardState.disabled && (blockIndex = GameScreen.indexOfId(BoardState.target.attributes[19])) >= 0) {
                            if (GameScreen.blockTimes[blockIndex] < 0) {
                                GameScreen.executeBlock(blockIndex);
                            }
                            GameScreen.blockFlags[blockIndex] |= 2;
                        }
                        break;
                    }
                    case 2008: {
                        destY = BoardState.target.attributes[8] << 8;
                        speed = 25600;
                        break;
                    }
                    case 2009: {
                        destY = BoardState.target.counters[11] << 8;
                        speed = 25600;
                        break;
                    }
                    default:
                        break;
                }
                // Arrival chains the vertical moves 2001 → 2002 → 2003 and 2008 → 2009 → 2000.
                if (speed != 0 && this.approach(speed, destX, destY)) {
                    switch (this.actionId) {
                        case 2001: {
                            return 2002;
                        }
                        case 2002: {
                            return 2003;
                        }
                        case 2008: {
                            return 2009;
                        }
                        case 2009: {
                            return 2000;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 91: {
                boolean mirrored = this.isMirrored();
                int speed = 0;
                int destX = 0;
                // destY is the current height, so moves in this type are horizontal only.
                // counters[0] in 2003 is in attribute units.
                int destY = this.posY;
                switch (this.actionId) {
                    case 2001: {
                        if (mirrored) {
                            destX = this.attributes[9] << 8;
                        }
                        else {
                            destX = this.attributes[7] << 8;
                        }
                        speed = 25600;
                        break;
                    }
                    case 2002: {
                        if (mirrored) {
                            destX = this.attributes[7] << 8;
                        }
                        else {
                            destX = this.attributes[9] << 8;
                        }
                        speed = 76800;
                        break;
                    }
                    case 2003: {
                        destX = this.counters[0] << 8;
                        speed = 76800;
                        break;
                    }
                    default:
                        break;
                }
                if (speed != 0 && this.approach(speed, destX, destY)) {
                    switch (this.actionId) {
                        case 2001: {
                            return 2002;
                        }
                        case 2002: {
                            return 2003;
                        }
                        case 2003: {
                            return 2000;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 94: {
                result = this.runTargetCommand();
                break;
            }
            default:
                break;
        }
        // Reached only by breaking out of the switch. shakeStrong scales by randomInt(0, 5), so
        // a roll of 0 passes 0 to setShake.
        if (this.hasDataFlag(1024)) {
            boolean shakeChance = this.objectType == 75 && this.actionId == 2014 || this.actionId == 3002 || this.actionId == 3004;
            // The strong shake applies only to category 0 in action 1002, when getByte at
            // counters[2] is below 50.
            boolean shakeStrong = this.category == 0 && this.actionId == 1002 && this.getByte(this.counters[2], 0) < 50;
            if (shakeChance && BaseCanvas.randomInt(0, 2) == 1) {
                this.setShake(512);
            }
            if (shakeStrong) {
                this.setShake(512 * BaseCanvas.randomInt(0, 5));
            }
        }
        return result;
    }

    private void applyFrame(int frame) {
        this.pathNodeId = frame;
        if (this.pathNodeId > 0) {
            short[] layout = getData(this.pathNodeId);
            setPosition(BaseCanvas.toFixed(layout[2]), BaseCanvas.toFixed(layout[3]));
            // In these states the unit follows the frame position, but attributes[2] and [3] keep
            // their earlier values.
            if (objectType != 18 && objectType != 53 && objectType != 59 && objectType != 64 && objectType != 3) {
                attributes[2] = layout[2];
                attributes[3] = layout[3];
            }
        }
    }

    private boolean followPath(boolean force) {
        boolean result;
        short[] layout;
        short[] nextData;
        // While the wait timer in counters[14] is running, stepToNextPoint is skipped, so the unit
        // holds still instead of re-approaching. It also counts as standing when the frame that
        // layout[11] points to has bit 8192 clear.
        if (!(result = counters[14] != 0 || stepToNextPoint(force)) && (layout = getData(pathNodeId)) != null && (nextData = getData(layout[11])) != null && (nextData[4] & 8192) == 0) {
            result = true;
        }
        if (result) {
            this.velocity = 0;
            velocityY = 0;
            if (counters[14] == 0) {
                short[] currentData;
                if ((currentData = getData(pathNodeId)) != null) {
                    // Arriving starts a wait of layout[10]·100. A zero wait reports done at
                    // once; otherwise the wait is reduced by frameStep on each call, and true is
                    // returned only once, on the call where it runs out.
                    counters[14] = currentData[10] * 100;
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

    private boolean stepToPreviousPoint(boolean force) {
        return tryLink(9, force);
    }

    private boolean stepToNextPoint(boolean force) {
        return tryLink(6, force);
    }

    private boolean tryLink(int index, boolean force) {
        // A negative pathNodeId means no path, which counts as already arrived.
        if (pathNodeId < 0) {
            return true;
        }
        short[] layout;
        int range = (layout = getData(pathNodeId))[8] * 96;
        short[] linkData;
        if (index == 6) {
            // A negative link ends the path. Only a forced call clears pathNodeId to -1.
            if (layout[index] < 0) {
                if (force) {
                    pathNodeId = -1;
                }
                return true;
            }
            linkData = getData(layout[index]);
        } else {
            // Index 9 approaches the current frame's own point rather than a linked one.
            linkData = layout;
        }
        if (approach(range, BaseCanvas.toFixed(linkData[2]), BaseCanvas.toFixed(linkData[3]))) {
            // A -1 link is not adopted unless forced, so an unforced call stays on the last frame.
            if (layout[index] != -1 || force) {
                pathNodeId = layout[index];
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
            this.velocity = BaseCanvas.fixedDiv(dx, GameScreen.frameDelta);
            setVelocityY(BaseCanvas.fixedDiv(dy, GameScreen.frameDelta));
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

    private void handleDebugInput() {
        // debugPage 5 and 2 are key menus that leave on any other key. Any other value moves
        // freely.
        if (debugPage == 5) {
            if (BaseCanvas.isKeyPressed(keyUpLeft)) {
                changeState(131072, 52, 536870912);
            }
            if (BaseCanvas.isKeyPressed(keyDownLeft)) {
                noDropHpCheat = !noDropHpCheat;
            }
            if (BaseCanvas.isKeyPressed(keyDownRight)) {
                noHurtCheat = !noHurtCheat;
            }
            if (BaseCanvas.isKeyPressed(keyUp)) {
                if (target != null) {
                    if (target.objectType == 89 && target.child != null) {
                        target.child.changeState(0, 1002, 0);
                    }
                    target.changeState(0, 1002, 0);
                } else if (cameraZone.pathNodeId > 0) {
                    cameraZone.pathNodeId = -1;
                    cameraZone.deactivate(true);
                }
            }
            if (BaseCanvas.isKeyDown(2)) {
                debugPage = 2;
                BaseCanvas.resetKeys();
            }
            if (BaseCanvas.getKeyCode() != -1 && !BaseCanvas.isKeyDown(5) && !BaseCanvas.isKeyDown(2)) {
                debugPage = 0;
                BaseCanvas.resetKeys();
            }
            return;
        } else if (debugPage == 2) {
            if (BaseCanvas.isKeyPressed(keyUpLeft)) {
                bonusReady = !bonusReady;
            }
            if (BaseCanvas.isKeyPressed(keyUp)) {
                bonusReady = false;
                grantPowerUp(1);
            }
            if (BaseCanvas.isKeyPressed(keyUpRight)) {
                bonusReady = false;
                grantPowerUp(2);
            }
            if (BaseCanvas.isKeyPressed(keyDownLeft)) {
                bonusReady = false;
                grantPowerUp(3);
            }
            if (BaseCanvas.isKeyPressed(keyDownRight)) {
                bonusReady = false;
                grantPowerUp(4);
            }
            if (BaseCanvas.getKeyCode() != -1) {
                debugPage = 0;
                BaseCanvas.resetKeys();
            }
            return;
        }
        if (BaseCanvas.isKeyDown(5)) {
            debugPage = 5;
            BaseCanvas.resetKeys();
        }
        this.velocity = 0;
        setVelocityY(0);
        int prevX = this.posX;
        int prevY = this.posY;
        if (BaseCanvas.isKeyDown(3)) {
            this.posX -= debugMoveStep;
        }
        if (BaseCanvas.isKeyDown(4)) {
            this.posX += debugMoveStep;
        }
        if (BaseCanvas.isKeyDown(1)) {
            this.posY -= debugMoveStep;
        }
        if (BaseCanvas.isKeyDown(2)) {
            this.posY += debugMoveStep;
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
            debugMoveStep = 4096;
            return;
        }
        debugMoveStep += 64;
    }

    private static void refreshInputState() {
        // Status 2048 exchanges the key codes pairwise: 7 with 13, 9 with 15, and 1 with 2. Every
        // flag below follows the swapped mapping.
        if (player.hasStatus(2048)) {
            keyUpLeft = 13;
            keyDownLeft = 7;
            keyDownRight = 9;
            keyUpRight = 15;
            keyUp = 2;
            keyDown = 1;
        } else {
            keyUpLeft = 7;
            keyDownLeft = 13;
            keyDownRight = 15;
            keyUpRight = 9;
            keyUp = 1;
            keyDown = 2;
        }
        upPressed = BaseCanvas.isKeyPressed(keyUp);
        downPressed = BaseCanvas.isKeyPressed(keyDown);
        upHeld = BaseCanvas.isKeyDown(keyUp);
        downHeld = BaseCanvas.isKeyDown(keyDown);
        jumpHeld = BaseCanvas.isKeyDown(keyJump);
        upLeftPressed = BaseCanvas.isKeyPressed(keyUpLeft);
        upRightPressed = BaseCanvas.isKeyPressed(keyUpRight);
        upLeftHeld = BaseCanvas.isKeyDown(keyUpLeft);
        upRightHeld = BaseCanvas.isKeyDown(keyUpRight);
        leftHeld = BaseCanvas.isKeyDown(3);
        rightHeld = BaseCanvas.isKeyDown(4);
        fireKeyPressed = BaseCanvas.isKeyPressed(5);
        fireKeyHeld = BaseCanvas.isKeyDown(5);
        downLeftHeld = BaseCanvas.isKeyDown(keyDownLeft);
        downRightHeld = BaseCanvas.isKeyDown(keyDownRight);
        downLeftPressed = BaseCanvas.isKeyPressed(keyDownLeft);
        downRightPressed = BaseCanvas.isKeyPressed(keyDownRight);
    }

    private boolean isForwardHeld() {
        boolean mirrored = this.isMirrored();
        if (BoardState.leftHeld && mirrored || BoardState.rightHeld && !mirrored) {
            return true;
        }
        return false;
    }

    private boolean isHeldTowardsFacing() {
        boolean mirrored = this.isMirrored();
        if ((BoardState.upLeftHeld || BoardState.downLeftHeld) && mirrored || (BoardState.upRightHeld || BoardState.downRightHeld) && !mirrored) {
            return true;
        }
        return false;
    }

    private boolean isBackwardHeld() {
        boolean mirrored = this.isMirrored();
        if (BoardState.leftHeld && !mirrored || BoardState.rightHeld && mirrored) {
            return true;
        }
        return false;
    }

    private boolean isDiagonalBackwardHeld() {
        boolean mirrored = this.isMirrored();
        if ((BoardState.upLeftHeld || BoardState.downLeftHeld) && !mirrored || (BoardState.upRightHeld || BoardState.downRightHeld) && mirrored) {
            return true;
        }
        return false;
    }

    private static void setPowerUp(int dir) {
        powerUp = dir;
    }

    public static int getPowerUp() {
        return powerUp;
    }

    public static boolean isPowerUp(int dir) {
        if (powerUp == dir) {
            return true;
        }
        return false;
    }

    private boolean tryStartShot() {
        BoardState other;
        // Grabbing an object returns false, so the caller does not also advance the slot.
        if (BoardState.fireKeyPressed && (this.category == 65536 || this.category == 131072) && this.actionId != 43 && (other = findNearby(7, 57, 2006, 17920)) != null) {
            changeState(this.category, 43, 0);
            other.setStatus(32);
            other.posX = this.posX;
            other.posY = this.posY;
            other.velocity = 0;
            this.child = other;
            return false;
        } else if (BoardState.fireKeyPressed && this.actionId != 9 && this.actionId != 27 && this.actionId != 53) {
            if (!BoardState.bonusReady || BoardState.shotPool[BoardState.shotSlot].actionId != 0) {
                if (!BoardState.bonusReady && BoardState.shotPool[BoardState.shotSlot].actionId != 2006) {
                    // The slot index is taken before the increment, and only the counter wraps.
                    // shotSlot therefore stays in 0..4, and a counter of 4 yields slot 4 and
                    // then resets to 0.
                    BoardState.shotSlot = BoardState.nextShotSlot++;
                    BoardState.nextShotSlot %= 5;
                    return true;
                }
                return false;
            } else {
                BoardState.shotSlot = BoardState.nextShotSlot++;
                BoardState.nextShotSlot %= 5;
                return true;
            }
        } else {
            return false;
        }
    }

    private boolean tryJump() {
        // -65536 marks that no action was chosen. Later checks override earlier ones, so the
        // keyJump key wins over the diagonal keys, and they win over upPressed.
        int action = -65536;
        int is42 = this.actionId == 42 ? 1 : 0;
        int is55 = this.actionId == 55 ? 1 : 0;
        if (BoardState.upPressed && is42 == 0 && is55 == 0) {
            BoardState.activeKey = BoardState.keyUp;
            if (this.hasFlagBit(32)) {
                addQueuedSprite(256, this.layoutId, 1, 18, 0, this.posX, this.posY);
            }
            action = this.actionId == 20 ? 204 : 201;
            if (this.velocity != 0) {
                action = 204;
            }
        }
        if (upLeftPressed || upRightPressed) {
            // counters[6] holds the facing sign, toward the side that was hit. Holding toward it
            // during action 42 or 55 cancels the jump; holding away jumps and turns the unit.
            if ((is42 != 0 || is55 != 0) && ((counters[6] < 0 && upLeftHeld) || (counters[6] > 0 && upRightHeld))) {
                return false;
            }
            BoardState.activeKey = BoardState.upLeftHeld ? BoardState.keyUpLeft : BoardState.keyUpRight;
            // Facing is taken from the held key, so a diagonal jump also turns the unit.
            this.setMirrored(BoardState.upLeftHeld);
            if (this.hasFlagBit(32)) {
                addQueuedSprite(256, this.layoutId, 1, 18, 0, this.posX, this.posY);
            }
            action = is42 == 0 && is55 == 0 ? 204 : 207;
        }
        if (BaseCanvas.isKeyDown(BoardState.keyJump) && is42 == 0 && is55 == 0) {
            BoardState.activeKey = BoardState.keyJump;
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
                    addQueuedSprite(spawnFlag, this.layoutId, 1, 50, 0, spawnX, this.posY);
                } else {
                    addQueuedSprite(spawnFlag, this.layoutId, 3, 20, 0, spawnX, this.posY);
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

    private boolean jumpIfPressed() {
        return tryJump();
    }

    private void tryGrabLedge() {
        BoardState other;
        // The cached frame must be state 33, with action 2000 matching a mirrored unit and 2001 an
        // unmirrored one. The push of 20480 then follows the facing.
        if (this.hasFlagBit(32768) && (other = find(this.contactId, false)) != null && other.objectType == 33 && ((other.actionId == 2000 && this.isMirrored()) || (other.actionId == 2001 && !this.isMirrored()))) {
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
            if (this.previousState == 65538) {
                // Per-call friction is 6/24 (25%) on the ground, and in the air 6/72 or 6/44 when
                // previousState is 65538. For example, 40960 on the ground becomes 30720.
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
        if (!isPowerUp(3)) {
            return this.hasFlagBit(256);
        }
        return false;
    }

    private boolean accelerate() {
        int acceleration = 32768;
        int speed = 40960;
        if (this.isAirborne()) {
            speed = 61440;
        }
        if (this.isMirrored()) {
            acceleration = -32768;
            speed = -speed;
        }
        addScaledX(acceleration);
        // Once the capped magnitude of 40960 is reached, speed is set to the mode's value, so in
        // the air it jumps to 61440.
        if (this.isMirrored() ? this.velocity <= -40960 : this.velocity >= 40960) {
            this.velocity = speed;
            return true;
        }
        return false;
    }

    private boolean overlapsPlayer(int left, int top, int width, int height) {
        int minX;
        // width and height are extents added to the offset corner, not absolute edges. The bounds
        // are inclusive: left -100 with width 200 covers posX-100..posX+100.
        int maxX = (minX = this.posX + left) + width;
        int minY;
        int maxY = (minY = this.posY + top) + height;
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

    // Per-frame state update; returns the next state code, or a negative value to keep the current one.
    private int tick() {
        // Non-negative return codes are category plus action id. For example 65548 is 65536 + 12
        // (category 65536, action 12), and 131288 is 131072 + 216. -99 keeps the current state.
        // -101 is a separate negative code that some actions return.
        if (GameScreen.debugEnabled) {
            // Key 16 toggles free movement. Leaving it restores sprite 1, sets status 4 and drops
            // into state 208 of category 131072.
            if (BaseCanvas.isKeyPressed(16)) {
                debugFreeMove = !debugFreeMove;
                if (!debugFreeMove) {
                    sprite = GameScreen.sprites[1];
                    animPlayer.setSprite(sprite);
                    setStatus(4);
                    changeState(131072, 208, 0);
                }
            }
            if (debugFreeMove) {
                handleDebugInput();
                return -99;
            }
        }
        // Category 327680 skips the whole update, including the trigger zone and the switch
        // checks.
        if (category == 327680) {
            return -99;
        }
        // The zone test is skipped while the player is in action 13 or 1002, in category 327680,
        // or during a cutscene.
        if (cameraZone.attributes[8] != 0 && player.actionId != 13 && player.category != 327680 && player.actionId != 1002 && !paused) {
            if (cameraZone.pathNodeId > 0) {
                // Both branches widen the zone by the player's left and right bounds, so a single
                // point test on the player position acts as an overlap test. Boxes are laid out as
                // [x0, y0, x1, y1]. The rotated box is widened only horizontally.
                offsetRect = cameraZone.toWorldRect(cameraZone.bounds);
                offsetRect[0] += player.bounds[0];
                offsetRect[2] += player.bounds[2];
            } else {
                offsetRect[0] = BaseCanvas.toFixed(cameraZone.attributes[2]) + player.bounds[0];
                offsetRect[1] = BaseCanvas.toFixed(cameraZone.attributes[3]);
                offsetRect[2] = offsetRect[0] + BaseCanvas.toFixed(cameraZone.attributes[6]) + (player.bounds[2] - player.bounds[0]);
                offsetRect[3] = offsetRect[1] + BaseCanvas.toFixed(cameraZone.attributes[7]);
            }
            int sideFlags;
            // Only sides whose bits are set in attributes[12] can trigger the zone.
            if (((sideFlags = pointOutCode(player.posX, player.posY, offsetRect)) & cameraZone.attributes[12]) != 0) {
                int triggered = 1;
                // Bit 2 does not count while posY is greater than cameraTop - 40960. Bit 8 does not
                // count while posY - 8192 is below cameraTop + 86016, that is 81920 + 4096.
                if ((sideFlags & 2) == 2 && player.posY > cameraTop - 40960) {
                    triggered = 0;
                }
                if ((sideFlags & 8) == 8 && player.posY - 8192 < cameraTop + 81920 + 4096) {
                    triggered = 0;
                }
                if (triggered != 0) {
                    handleEvent(this, 15, 0);
                    return -99;
                }
            }
        }
        // This holds only when the sum is exactly 3. Status 2048 is set once, on the first such
        // frame, and that frame returns early. Every other frame clears the status and restores
        // normal gravity. Gravity, velocity caps and apex tests below all flip sign on status
        // 2048.
        if (zoneSwitchValue + switchState == 3) {
            if (!hasStatus(2048)) {
                // Category 720896 in action 554 or 551 keeps its gravity uninverted, and category
                // 720896 never changes to state 221 here.
                if (category != 720896 || actionId != 554 && actionId != 551) {
                    setFlipped(true);
                }
                setStatus(2048);
                if (category != 720896) {
                    changeState(131072, 221, 0);
                }
                return -99;
            }
        } else {
            setFlipped(false);
            clearStatus(2048);
        }
        // The stateDuration counts down only on frames that get past the early returns above.
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        // activeKey is cleared as soon as its key is released. States below treat a non-zero
        // activeKey as "the key that started this move is still down".
        if (activeKey != 0 && !BaseCanvas.isKeyDown(activeKey)) {
            activeKey = 0;
        }
        // Category 196608 still gets the stateDuration and key release handling but no per-action
        // logic.
        if (category == 196608) {
            return -99;
        }
        // Actions 48 and 49 skip all per-action logic and only reset switchState at the end.
        // Actions 50 and 51 only run endFlightOnContact and checkPushBack: in flight (51: flung by type 81,
        // whose trigger zone is targetActor), past that zone, above the view's zone or 2 s on, the
        // level is passed (52).
        if (actionId != 49 && actionId != 48) {
            if (actionId != 51 && actionId != 50) {
                if (actionId == 52) {
                    if (!isPointVisible(this.posX, posY)) {
                        velocity = 0;
                    }
                    return -99;
                }
                // Falling in the ground category moves the player into state 209 of category
                // 131072, except in action 42.
                if (category == 65536 && actionId != 42 && hasLeftGround()) {
                    changeState(131072, 209, 134217728);
                }
                // Each 150 units of accumulated frame time take one tick off powerUpEnergy, and the
                // remainder carries over. For example, frameTime 320 gives two ticks and leaves
                // 20. The while loop lets one long frame consume several ticks.
                if (isPowerUp(1)) {
                    energyTickTime += GameScreen.frameStep;
                    if (powerUpEnergy > 0) {
                        while (energyTickTime >= 150) {
                            energyTickTime -= 150;
                            powerUpEnergy--;
                            if (powerUpEnergy == 0) {
                                setPowerUp(0);
                                addQueuedSprite(256, -1, 3, 5, 0, this.posX, posY);
                                GameScreen.playSound(6);
                                changeState(131072, 209, 0);
                            }
                        }
                    }
                }
                if (actionId == 9 || actionId == 27 || actionId == 53 || actionId == 54) {
                    if (category == 65536) {
                        decelerate();
                    }
                    // The projectile slot can be empty, so it is only driven when
                    // shotPool[shotSlot] exists. Action 9 also clears the shot history first.
                    if (shotPool[shotSlot] != null && (actionId == 27 || actionId == 9 || actionId == 53 || actionId == 54)) {
                        if (actionId == 9) {
                            historyIndex = 0;
                            for (int index = historyBuffer.length - 1; index >= 0; index--) {
                                historyBuffer[index] = 0;
                            }
                        }
                        shotPool[shotSlot].setMirrored(isMirrored());
                        int[] box;
                        // box[0] == box[2] means the attack box has no width on this frame, so the
                        // projectile is positioned only on frames where it does. counters[0]
                        // records the spawn X.
                        if ((box = getScreenRect())[0] != box[2]) {
                            shotPool[shotSlot].setPosition(this.posX + rectCenterX(box), posY + rectCenterY(box));
                            shotPool[shotSlot].counters[0] = shotPool[shotSlot].posX;
                            shotPool[shotSlot].setStatus(8);
                            // bonusReady picks 2000, power-up 2 picks 2006, power-up 3 picks
                            // 2002, and anything else picks 2001.
                            if (bonusReady) {
                                shotPool[shotSlot].changeState(0, 2000, 0);
                            } else {
                                int projectileAction;
                                if (isPowerUp(2)) {
                                    projectileAction = 2006;
                                } else if (isPowerUp(3)) {
                                    projectileAction = 2002;
                                } else {
                                    projectileAction = 2001;
                                }
                                shotPool[shotSlot].changeState(0, projectileAction, 0);
                            }
                        }
                    }
                }
                int[] box;
                // On the first action-43 frame with a non-empty attack box, child is released
                // once and then cleared. child must be non-null whenever that happens.
                if (actionId == 43 && (box = getScreenRect())[0] != box[2]) {
                    child.setPosition(this.posX + rectCenterX(box), posY + rectCenterY(box));
                    child.clearStatus(32);
                    child.setMirrored(isMirrored());
                    child.changeState(0, 2006, 0);
                    child.counters[0] = 1;
                    child = null;
                }
                if (category == 65536) {
                    // During a cutscene an action press stops all ground handling for that frame.
                    if (paused && fireKeyPressed) {
                        return -99;
                    }
                    // Actions 12 and the others swap on flag 32 while moving: 65548 is action 12
                    // and 65537 is action 1. Power-up 1 blocks the move into 12.
                    if (actionId != 12 && velocity != 0 && hasFlagBit(32) && !isPowerUp(1)) {
                        return 65548;
                    }
                    if (actionId == 12 && velocity != 0 && !hasFlagBit(32)) {
                        return 65537;
                    }
                    if (actionId == 1 || actionId == 2 || actionId == 20) {
                        tryGrabLedge();
                    }
                    // In a water level a zero vertical speed is replaced by 10240. Going more than
                    // 4096 below waterSurfaceY switches to category 458752, action 304.
                    if (inWater) {
                        if (this.velocityY == 0) {
                            setVelocityY(10240);
                        }
                        if (posY > waterSurfaceY + 4096) {
                            changeState(458752, 304, 0);
                            return -99;
                        }
                    }
                    switch (actionId) {
                        // Case 20 runs the carry update and then falls through to the idle
                        // handling of 0 and 57.
                        case 20:
                            if (decelerate()) {
                                changeStateIndex(-1, 0);
                            }
                        case 0:
                        case 57:
                            if (isPowerUp(1)) {
                                changeState(65536, 401, 0);
                            }
                            if (jumpIfPressed()) {
                                return -99;
                            }
                            // activeKey records keyDown so the crouch states can detect its
                            // release through the clearing at the top.
                            if (downPressed && !hasFlagBit(32)) {
                                activeKey = keyDown;
                                changeState(65536, 4, 536870912);
                            }
                            // usableObject is used once and cleared, and the player goes to action
                            // 15 (65551).
                            if (usableObject != null && fireKeyPressed) {
                                usableObject.changeStateIndex(-1, 0);
                                usableObject = null;
                                return 65551;
                            }
                            // Attack selection is category + 9 with bonusReady, + 27 with no
                            // weapon power-up, + 53 with power-up 2 and + 54 with power-up 3.
                            // Power-up 2 also resets the projectile actor before the shot. The
                            // same mapping appears again in the airborne code.
                            if (tryStartShot()) {
                                if (bonusReady) {
                                    return category + 9;
                                }
                                if (!isPowerUp(2) && !isPowerUp(3)) {
                                    return category + 27;
                                }
                                if (isPowerUp(2)) {
                                    shotPool[shotSlot].changeState(0, 0, 0);
                                }
                                return category + (isPowerUp(2) ? 53 : 54);
                            }
                            if (isForwardHeld()) {
                                // Pressing forward in the air returns action 12 or action 1. On
                                // the ground it starts walking, except while carrying (action 20).
                                if (!isAirborne()) {
                                    if (hasFlagBit(32) && !isPowerUp(1)) {
                                        spawnShot(27, -1, -1);
                                        return 65548;
                                    }
                                    return 65537;
                                }
                                if (actionId != 20) {
                                    changeState(65536, 1, 536870912);
                                }
                            }
                            if (isBackwardHeld()) {
                                if (actionId == 20 && !isAirborne()) {
                                    changeState(65536, 26, 536870912);
                                } else {
                                    setMirrored(!isMirrored());
                                }
                            }
                            break;
                        case 1:
                            if (jumpIfPressed()) {
                                return -99;
                            }
                            if (downPressed) {
                                activeKey = keyDown;
                                changeState(65536, 4, 536870912);
                                return -99;
                            }
                            if (isForwardHeld()) {
                                if (accelerate()) {
                                    changeStateIndex(-1, 0);
                                }
                                break;
                            }
                            if (isBackwardHeld()) {
                                if (isAirborne()) {
                                    setMirrored(!isMirrored());
                                    break;
                                }
                                return 65536;
                            }
                            // Speeds above 7680 on the ground switch to action 20 (65556).
                            // Otherwise the player returns to action 0 (65536).
                            if (isAirborne() && Math.abs(velocity) > 7680) {
                                return 65556;
                            }
                            return 65536;
                        case 2:
                            if (jumpIfPressed()) {
                                return -99;
                            }
                            if (downPressed) {
                                activeKey = keyDown;
                                changeState(65536, 4, 536870912);
                                return -99;
                            }
                            // Action 2 ends into action 20 once forward is released, unless the
                            // diagonal up key that started it is still down.
                            if (!isForwardHeld() && (activeKey != keyUpLeft && activeKey != keyUpRight || !BaseCanvas.isKeyDown(activeKey))) {
                                return 65556;
                            }
                            return -99;
                        case 5:
                            {
                                decelerate();
                                // activeKey == 0 means down was released. If checkCollision still
                                // reports a hit 3584 above, the crouch is kept and speed is held
                                // at 23040 or more in the facing direction. Otherwise the state
                                // moves on to action 6, with action 20 queued if the player is
                                // still moving.
                                if (activeKey == 0) {
                                    if (checkCollision(0, -3584)) {
                                        if (Math.abs(velocity) < 23040) {
                                            velocity = 23040;
                                            if (isMirrored()) {
                                                velocity = -velocity;
                                            }
                                        }
                                        break;
                                    }
                                    changeState(65536, 6, 536870912);
                                    if (velocity != 0) {
                                        nextState = 65556;
                                    }
                                }
                                break;
                            }
                        case 12:
                            if (!hasFlagBit(32)) {
                                return 65537;
                            }
                            if (!isForwardHeld()) {
                                return -101;
                            }
                            break;
                        case 18:
                            {
                                jumpIfPressed();
                                break;
                            }
                        case 41:
                            // Action 41 lasts only while down is held.
                            if (!downHeld) {
                                return 65536;
                            }
                            break;
                        case 42:
                            {
                                jumpIfPressed();
                                break;
                            }
                        // Action 55 tries an action and then falls through into the 56 handling.
                        case 55:
                            {
                                jumpIfPressed();
                            }
                        case 56:
                            {
                                // counters[8] is cleared on every frame it is read, so it must be
                                // set again before the next frame to keep this state. A zero value
                                // returns 131281 (category 131072, action 209).
                                if (this.counters[8] == 0) {
                                    return 131281;
                                }
                                this.counters[8] = 0;
                                if (downHeld) {
                                    return 65592;
                                }
                                if (actionId == 56) {
                                    return -101;
                                }
                                int effectId = 256;
                                int effectY = posY + bounds[1];
                                int effectX;
                                // The sign of counters[6] picks the edge: negative uses the left
                                // bound with effect 256, and otherwise the right bound with effect
                                // 257. The frame parity is passed through to the effect.
                                if (this.counters[6] < 0) {
                                    effectX = this.posX + bounds[0];
                                } else {
                                    effectX = this.posX + bounds[2];
                                    effectId = 257;
                                }
                                addQueuedSprite(effectId, layoutId, 3, 50, BaseCanvas.frameCounter % 2, effectX, effectY);
                                break;
                            }
                        case 401:
                            // Action 401 waits out tryJump, walks into action 402 (65938) on
                            // forward and turns on backward.
                            if (tryJump()) {
                                break;
                            }
                            if (isForwardHeld()) {
                                return 65938;
                            }
                            if (isBackwardHeld()) {
                                setMirrored(!isMirrored());
                            }
                            break;
                        case 402:
                            // Action 402 returns to 401 once it is no longer busy and forward is
                            // released.
                            if (tryJump() || isForwardHeld()) {
                                break;
                            }
                            return 65937;
                        case 408:
                            // Releasing forward returns action 401 (65937). While forward is held,
                            // speed is fixed at 23040 in the facing direction.
                            if (!isForwardHeld()) {
                                return 65937;
                            }
                            velocity = 23040;
                            if (isMirrored()) {
                                velocity = -velocity;
                            }
                            break;
                        default:
                            break;
                    }
                    return -99;
                }
                if (category == 131072) {
                    int startVelY = this.velocityY;
                    // A new jump cannot start during power-up 1, during a shooting action, or
                    // while count bit 2 is set. The jump history is cleared on each start.
                    if (!isPowerUp(1) && actionId != 9 && actionId != 27 && actionId != 53 && actionId != 54 && (count & 2) == 0) {
                        if (upPressed || BaseCanvas.isKeyPressed(6)) {
                            activeKey = upPressed ? keyUp : keyJump;
                            trailIndex = 0;
                            for (int index = trailBuffer.length - 1; index >= 0; index--) {
                                trailBuffer[index] = 0;
                            }
                            // A forward jump returns action 212 (131284), and a straight jump
                            // returns action 211 (131283).
                            if (isForwardHeld()) {
                                return 131284;
                            }
                            return 131283;
                        }
                        // A diagonal press sets facing from the key and always starts the forward
                        // jump.
                        if (upLeftPressed || upRightPressed) {
                            activeKey = upLeftPressed ? keyUpLeft : keyUpRight;
                            setMirrored(upLeftPressed);
                            trailIndex = 0;
                            for (int index = trailBuffer.length - 1; index >= 0; index--) {
                                trailBuffer[index] = 0;
                            }
                            return 131284;
                        }
                    }
                    if (queuedKey != 0 && !BaseCanvas.isKeyDown(queuedKey)) {
                        queuedKey = 0;
                    }
                    // Later tests override earlier ones, so if several keys are down the priority
                    // is keyUpRight, then keyUpLeft, then keyJump, then keyUp. queuedKeyTime marks
                    // when the chosen key was picked up.
                    if (queuedKey == 0) {
                        if (upHeld) {
                            queuedKey = keyUp;
                        }
                        if (jumpHeld) {
                            queuedKey = keyJump;
                        }
                        if (upLeftHeld) {
                            queuedKey = keyUpLeft;
                        }
                        if (upRightHeld) {
                            queuedKey = keyUpRight;
                        }
                        if (queuedKey != 0) {
                            queuedKeyTime = BaseCanvas.time;
                        }
                    }
                    // The nested labels give each action its own entry point into a shared tail.
                    // Actions 205, 208 and 209 enter at the activeKey check below, then run
                    // horizontal damping, the down-held check and the common tail. Actions 206 and
                    // 207 start at horizontal damping, 202 and 203 at the down-held check, and 16,
                    // 214 and 215 go straight to the common tail. A plain break out of the switch
                    // (218 and 220) runs only the capped-gravity block that follows it.
                    l2: {
                        l3: {
                            l4: {
                                l5: {
                                    switch (actionId) {
                                        case 16:
                                        case 214:
                                        case 215:
                                            break l2;
                                        case 202:
                                        case 203:
                                            break l3;
                                        case 205:
                                            break l5;
                                        case 206:
                                        case 207:
                                            break l4;
                                        case 208:
                                        case 209:
                                            if (isMirrored()) {
                                                // The facing flag is passed inverted, so the
                                                // horizontal speed is approached against the current
                                                // facing.
                                                setVelocityX(clampStep(velocity, 71680, 0, false));
                                                break l5;
                                            }
                                            setVelocityX(clampStep(velocity, 71680, 0, true));
                                            break l5;
                                        case 211:
                                        case 212:
                                        case 213:
                                            if (tryStartShot()) {
                                                if (bonusReady) {
                                                    return category + 9;
                                                }
                                                if (!isPowerUp(2) && !isPowerUp(3)) {
                                                    return category + 27;
                                                }
                                                return category + (isPowerUp(2) ? 53 : 54);
                                            }
                                            if (hasStatus(2048)) {
                                                addScaledY(491520);
                                            } else {
                                                addScaledY(-491520);
                                            }
                                            if (isForwardHeld()) {
                                                velocity = clampLimit(velocity, 245760, 40960, isMirrored());
                                            } else if (isBackwardHeld()) {
                                                setMirrored(!isMirrored());
                                                turnFramePending = true;
                                            }
                                            // While the starting key is held, a velocityY that crosses
                                            // zero within one scaled 655360 step ends the rise in
                                            // action 216 (131288).
                                            if (activeKey != 0 && !isPowerUp(3)) {
                                                if (hasStatus(2048)) {
                                                    if (startVelY >= 0 && this.velocityY - multiplyFixed(655360) <= 0) {
                                                        return 131288;
                                                    }
                                                    return -99;
                                                }
                                                if (startVelY <= 0 && this.velocityY + multiplyFixed(655360) >= 0) {
                                                    return 131288;
                                                }
                                                return -99;
                                            }
                                            // With the key released, horizontal speed is
                                            // approached toward 7680 against facing.
                                            if (activeKey == 0) {
                                                if (isMirrored()) {
                                                    setVelocityX(clampStep(velocity, 7680, 0, false));
                                                    return -99;
                                                }
                                                setVelocityX(clampStep(velocity, 7680, 0, true));
                                            }
                                            return -99;
                                        case 216:
                                        case 217:
                                            // Holding backward brakes by a scaled 90112 per frame.
                                            // When the speed would cross zero, the player turns
                                            // and stops instead.
                                            if (isBackwardHeld()) {
                                                if (isMirrored()) {
                                                    velocity += multiplyFixed(90112);
                                                    if (velocity > 0) {
                                                        setMirrored(!isMirrored());
                                                        velocity = 0;
                                                    }
                                                } else {
                                                    velocity -= multiplyFixed(90112);
                                                    if (velocity < 0) {
                                                        setMirrored(!isMirrored());
                                                        velocity = 0;
                                                    }
                                                }
                                            } else if (isForwardHeld() || upLeftHeld && isMirrored() || upRightHeld && !isMirrored()) {
                                                velocity = clampLimit(velocity, 245760, 33280, isMirrored());
                                            }
                                            // The slowed fall needs queuedKey to be held and at
                                            // least one tick of BaseCanvas.time to have passed since
                                            // it was queued. Otherwise the action ends and returns
                                            // 131280 (category 131072, action 208).
                                            if (queuedKey != 0 && BaseCanvas.time - queuedKeyTime != 0L) {
                                                if (actionId == 216) {
                                                    if (hasStatus(2048)) {
                                                        addScaledY(606208);
                                                    } else {
                                                        addScaledY(-606208);
                                                    }
                                                } else if (hasStatus(2048)) {
                                                    addScaledY(655360);
                                                } else {
                                                    addScaledY(-655360);
                                                }
                                                if (hasStatus(2048)) {
                                                    if (this.velocityY < -2560) {
                                                        setVelocityY(-2560);
                                                    }
                                                    return -99;
                                                }
                                                if (this.velocityY > 2560) {
                                                    setVelocityY(2560);
                                                }
                                                return -99;
                                            }
                                            return 131280;
                                        case 218:
                                            break;
                                        case 220:
                                            {
                                                if (downHeld && !hasFlagBit(32768)) {
                                                    break;
                                                }
                                                changeStateIndex(-1, 0);
                                                break;
                                            }
                                        case 221:
                                            // Action 221 applies weak gravity of 7680 and eases
                                            // horizontal speed.
                                            if (hasStatus(2048)) {
                                                addScaledY(-7680);
                                            } else {
                                                addScaledY(7680);
                                            }
                                            if (velocity != 0) {
                                                velocity = clampStep(velocity, 4096, 5120, velocity < 0);
                                            }
                                            return -99;
                                        case 403:
                                        case 404:
                                        case 405:
                                            // Actions 403 to 405 drop into action 218 while down
                                            // is held. Otherwise they fall through to the
                                            // action-407 handling.
                                            if (downHeld) {
                                                changeState(131072, 218, 0);
                                                return -99;
                                            }
                                        case 407:
                                            if (hasStatus(2048)) {
                                                addScaledY(409600);
                                            } else {
                                                addScaledY(-409600);
                                            }
                                            // Vertical speed is capped at 46080 in the falling
                                            // direction, and the sign of the cap follows status
                                            // 2048.
                                            if (hasStatus(2048)) {
                                                if (this.velocityY < -46080) {
                                                    setVelocityY(-46080);
                                                }
                                            } else if (this.velocityY > 46080) {
                                                setVelocityY(46080);
                                            }
                                            if (isForwardHeld()) {
                                                velocity = clampStep(velocity, 163840, 40960, isMirrored());
                                            } else if (isBackwardHeld()) {
                                                setMirrored(!isMirrored());
                                            }
                                            // Action 405 is excluded here, so 403, 404 and 407
                                            // move to 405 (131477) once velocityY stops rising.
                                            if ((hasStatus(2048) ? this.velocityY <= 0 : this.velocityY >= 0)
                                                    && (actionId == 404 || actionId == 403 || actionId == 407)) {
                                                return 131477;
                                            }
                                            return -99;
                                        default:
                                            return -99;
                                    }
                                    // This block is shared by breaks from the switch: gravity with
                                    // the fall speed capped at 35840.
                                    if (hasStatus(2048)) {
                                        addScaledY(491520);
                                        if (this.velocityY < -35840) {
                                            setVelocityY(-35840);
                                        }
                                        return -99;
                                    }
                                    addScaledY(-491520);
                                    if (this.velocityY > 35840) {
                                        setVelocityY(35840);
                                    }
                                    return -99;
                                }
                                if (activeKey == 0 && actionId == 205) {
                                    if (hasStatus(2048)) {
                                        setVelocityY(clampStep(this.velocityY, 40960, 0, true));
                                    } else {
                                        setVelocityY(clampStep(this.velocityY, 40960, 0, false));
                                    }
                                }
                            }
                            if (velocity != 0) {
                                if (this.velocityY >= 0) {
                                    setVelocityX(clampStep(velocity, 15360, 15360, false));
                                } else {
                                    setVelocityX(clampStep(velocity, 15360, 56320, true));
                                }
                            }
                        }
                        if (downHeld) {
                            changeState(131072, 218, 0);
                            return -99;
                        }
                    }
                    if (hasStatus(2048)) {
                        setVelocityY(clampStep(this.velocityY, -491520, 2560, true));
                    } else {
                        setVelocityY(clampStep(this.velocityY, -491520, 2560, false));
                    }
                    // Actions 16 and 27 skip attacks, apex switching, jump hold, turning and the
                    // end-of-rise test.
                    if (actionId != 16 && actionId != 27) {
                        if (tryStartShot()) {
                            if (bonusReady) {
                                return category + 9;
                            }
                            if (!isPowerUp(2) && !isPowerUp(3)) {
                                return category + 27;
                            }
                            return category + (isPowerUp(2) ? 53 : 54);
                        }
                        int peakReached;
                        // This can only fire once the queued key has been down for more than 200
                        // time units. peakReached is 1 when velocityY either started the frame on the
                        // rising side and will reach or pass zero within one scaled 655360 step,
                        // or was already at or past zero. The comparison mirrors when status 2048
                        // inverts gravity.
                        if ((actionId == 206 || actionId == 207 || actionId == 203 || actionId == 209) && queuedKey != 0 && BaseCanvas.time - queuedKeyTime > 200L
                                && !isPowerUp(3) && (peakReached = hasStatus(2048) ? startVelY > 0 && this.velocityY - multiplyFixed(655360) <= 0 || startVelY <= 0 ? 1 : 0
                                : startVelY < 0 && this.velocityY + multiplyFixed(655360) >= 0 || startVelY >= 0 ? 1 : 0) != 0) {
                            // The expression parses as (queuedKey == keyUpLeft) != isMirrored(),
                            // so the player turns to face the diagonal that was queued. For
                            // keyJump the comparison is false, so a mirrored player is turned back
                            // to unmirrored.
                            if (queuedKey != keyUp && queuedKey == keyUpLeft != isMirrored()) {
                                setMirrored(!isMirrored());
                            }
                            return 131288;
                        }
                        // Extra lift is applied only while the key that started the jump is still
                        // down.
                        if (activeKey != 0) {
                            if (hasStatus(2048)) {
                                setVelocityY(clampStep(this.velocityY, 81920, 104960, false));
                            } else {
                                setVelocityY(clampStep(this.velocityY, 81920, 104960, true));
                            }
                        }
                        if (isForwardHeld()) {
                            velocity = clampLimit(velocity, 245760, 40960, isMirrored());
                        } else {
                            boolean backward;
                            // With count bit 2 set, a diagonal key held against the facing
                            // also counts as backward.
                            if (!(backward = isBackwardHeld()) && (count & 2) != 0) {
                                backward = !isMirrored() && (upLeftHeld || downLeftHeld) || isMirrored() && (upRightHeld || downRightHeld);
                            }
                            if (backward) {
                                setMirrored(!isMirrored());
                                velocity = 0;
                                turnFramePending = true;
                            }
                        }
                        // Actions 206, 207, 203 and 215 move to 208 (131280) once vertical speed
                        // stops rising.
                        if ((hasStatus(2048) ? this.velocityY <= 0 : this.velocityY >= 0)
                                && (actionId == 206 || actionId == 207 || actionId == 203 || actionId == 215)) {
                            return 131280;
                        }
                    }
                    return -99;
                }
                if (category == 458752) {
                    // While breath remains, each 2000 units of stateTime spawn one bubble
                    // effect, with the effect chosen by facing.
                    if (effectTimer > 0) {
                        while (stateTime >= 2000) {
                            stateTime -= 2000;
                            // Fault: the decrement is undone at once, so breath never runs out
                            // (one of the two likely stood for another counter; left as found).
                            effectTimer--;
                            effectTimer++;
                            int effectId = 264;
                            if (isMirrored()) {
                                effectId = 265;
                            }
                            addQueuedSprite(effectId, layoutId, 31, 0, 0, 0, 0);
                        }
                    } else if (stateTime >= 10000) {
                        while (stateTime >= 10000) {
                            stateTime -= 10000;
                            lives--;
                            if (lives < 0) {
                                handleEvent(this, 15, 0);
                                return -99;
                            }
                        }
                    }
                    // In actions 321 and 325, forward and backward also accept the diagonal up key
                    // and a fresh left or right press, read relative to the facing.
                    if (actionId == 321 || actionId == 325) {
                        boolean forward = isForwardHeld();
                        boolean backward = isBackwardHeld();
                        boolean mirrored = isMirrored();
                        if (!forward) {
                            forward = mirrored && (upLeftPressed || BaseCanvas.isKeyPressed(keyDownLeft)) || !mirrored && (upRightPressed || BaseCanvas.isKeyPressed(keyDownRight));
                        }
                        if (!backward) {
                            backward = !mirrored && (upLeftPressed || BaseCanvas.isKeyPressed(keyDownLeft)) || mirrored && (upRightPressed || BaseCanvas.isKeyPressed(keyDownRight));
                        }
                        if (forward) {
                            velocity = clampStep(velocity, 163840, 30720, isMirrored());
                        } else {
                            if (backward) {
                                changeState(458752, 322, 0);
                                return -99;
                            }
                            // With no input, speed decays by a scaled 20480 per frame and is
                            // clamped at zero, never reversing.
                            if (velocity < 0) {
                                velocity += multiplyFixed(20480);
                                if (velocity > 0) {
                                    velocity = 0;
                                }
                            } else {
                                velocity -= multiplyFixed(20480);
                                if (velocity < 0) {
                                    velocity = 0;
                                }
                            }
                        }
                        // Up keys and down keys steer vertical speed. With neither held, an action
                        // key moves to state 326, and otherwise vertical speed decays to zero.
                        if (!upHeld && !upLeftHeld && !upRightHeld) {
                            if (!downHeld && !downLeftHeld && !downRightHeld) {
                                if (!fireKeyHeld && !fireKeyPressed) {
                                    if (this.velocityY < 0) {
                                        this.velocityY += multiplyFixed(20480);
                                        if (this.velocityY > 0) {
                                            this.velocityY = 0;
                                        }
                                    } else {
                                        this.velocityY -= multiplyFixed(20480);
                                        if (this.velocityY < 0) {
                                            this.velocityY = 0;
                                        }
                                    }
                                } else {
                                    changeState(458752, 326, 0);
                                }
                            } else {
                                this.velocityY = clampStep(this.velocityY, 163840, 20480, false);
                            }
                        } else {
                            this.velocityY = clampStep(this.velocityY, 163840, 20480, true);
                        }
                        // Action 325 ends once the player moves, and action 321 ends once both
                        // speeds are zero.
                        if (actionId == 325 && (velocity != 0 || this.velocityY != 0)) {
                            return -101;
                        }
                        if (actionId == 321 && velocity == 0 && this.velocityY == 0) {
                            return -101;
                        }
                    }
                    if (actionId == 323) {
                        velocity = clampStep(velocity, 163840, 46080, isMirrored());
                        int effectX = this.posX;
                        int step;
                        if (isMirrored()) {
                            step = bounds[2];
                        } else {
                            step = bounds[0];
                        }
                        // The four effects start at posX and are spaced by one bound width. They
                        // spawn only if isNotQueued allows all four.
                        if (isNotQueued(layoutId, 31, 4)) {
                            for (int count = 0; count < 4; count++) {
                                addQueuedSprite(256, layoutId, 31, 4, 0, effectX, posY);
                                effectX += step;
                            }
                        }
                    }
                    if (actionId == 324) {
                        if (fireKeyHeld || fireKeyPressed) {
                            changeState(458752, 323, 0);
                        }
                        // The speed is eased to zero, and action 324 ends when it gets there. An
                        // action key instead restarts 323.
                        velocity = clampStep(velocity, 54613, 0, !isMirrored());
                        if (velocity == 0) {
                            return -101;
                        }
                    }
                    if (actionId == 300 || actionId == 301 || actionId == 302) {
                        boolean forward = isForwardHeld();
                        boolean backward = isBackwardHeld();
                        boolean mirrored = isMirrored();
                        // Action 302 is the slow variant. It uses half the speed and acceleration,
                        // turns in place on backward, and ends when supportId is -1.
                        int slow = actionId == 302 ? 1 : 0;
                        if (!forward) {
                            forward = mirrored && (upLeftPressed || BaseCanvas.isKeyPressed(keyDownLeft)) || !mirrored && (upRightPressed || BaseCanvas.isKeyPressed(keyDownRight));
                        }
                        if (!backward) {
                            backward = !mirrored && (upLeftPressed || BaseCanvas.isKeyPressed(keyDownLeft)) || mirrored && (upRightPressed || BaseCanvas.isKeyPressed(keyDownRight));
                        }
                        if (forward) {
                            if (slow == 0) {
                                velocity = clampStep(velocity, 122880, 15360, isMirrored());
                            } else {
                                velocity = clampStep(velocity, 61440, 7680, isMirrored());
                            }
                        } else {
                            // In the fast variant, backward switches to action 303 after pushing
                            // once the opposite way.
                            if (backward) {
                                velocity = 0;
                                if (slow == 0) {
                                    velocity = clampStep(velocity, 122880, 15360, !isMirrored());
                                    changeState(458752, 303, 0);
                                } else {
                                    velocity = clampStep(velocity, 61440, 7680, !isMirrored());
                                    setMirrored(!isMirrored());
                                }
                                return -99;
                            }
                            if (this.velocityY >= 0) {
                                velocity = clampStep(velocity, 4096, 0, !isMirrored());
                            }
                        }
                        if (velocity != 0) {
                            if (slow != 0 && animPlayer.animId != 70) {
                                animPlayer.setAnimation(70, -1);
                            }
                        } else if (slow != 0 && animPlayer.animId != 0) {
                            animPlayer.setAnimation(0, -1);
                        }
                        if (slow != 0 && supportId == -1) {
                            return -101;
                        }
                        if (!upPressed && !upLeftPressed && !upRightPressed) {
                            if (!downPressed && !downLeftPressed && !downRightPressed) {
                                // A small upward speed in the range (-2048, 0) is snapped to zero
                                // before easing.
                                if (this.velocityY < 0 && this.velocityY > -2048) {
                                    setVelocityY(0);
                                }
                                if (hasStatus(2048)) {
                                    setVelocityY(clampStep(this.velocityY, 15360, 20480, true));
                                } else {
                                    setVelocityY(clampStep(this.velocityY, 15360, 20480, false));
                                }
                                if (hasStatus(2048)) {
                                    if (this.velocityY <= 0 && this.velocityY >= 4096) {
                                        setVelocityY(4113);
                                    }
                                    setVelocityY(-this.velocityY);
                                } else if (this.velocityY >= 0 && this.velocityY <= 4096) {
                                    setVelocityY(4113);
                                }
                            } else {
                                // Pressing down first removes any upward speed. In the slow
                                // variant it also switches to state 4.
                                if (this.velocityY < 0) {
                                    this.velocityY = 0;
                                }
                                setVelocityY(clampStep(this.velocityY, 15360, 20480, false));
                                if (slow != 0) {
                                    changeState(458752, 4, 0);
                                }
                            }
                        } else {
                            // Pressing an up key approaches an upward speed of 245760 and forces
                            // action 301.
                            this.velocityY = clampStep(this.velocityY, 245760, 20480, true);
                            if (actionId != 301) {
                                changeState(458752, 301, 0);
                            }
                        }
                    }
                    if (actionId == 5 && !downHeld) {
                        return -101;
                    }
                    // Action 304 eases vertically and ends as soon as any direction key is held.
                    if (actionId == 304) {
                        if (hasStatus(2048)) {
                            setVelocityY(clampStep(this.velocityY, 15360, 20480, true));
                        } else {
                            setVelocityY(clampStep(this.velocityY, 15360, 20480, false));
                        }
                        if (upHeld || downHeld || leftHeld || rightHeld || upLeftHeld || upRightHeld || downLeftHeld || downRightHeld) {
                            return -101;
                        }
                    }
                }
                if (category == 720896) {
                    // Here each 150 units take 4 off powerUpEnergy. Action 555 is requested on
                    // every tick that leaves the timer at or below zero.
                    energyTickTime += GameScreen.frameStep;
                    if (powerUpEnergy > 0) {
                        while (energyTickTime >= 150) {
                            energyTickTime -= 150;
                            powerUpEnergy -= 4;
                            if (powerUpEnergy <= 0) {
                                changeState(720896, 555, 0);
                            }
                        }
                    }
                    switch (actionId) {
                        // Any horizontal input moves action 552 into 553.
                        case 552:
                            {
                                if (!isForwardHeld() && !isBackwardHeld()) {
                                    break;
                                }
                                changeState(720896, 553, 0);
                                break;
                            }
                        case 553:
                            if (isForwardHeld()) {
                                // The push is applied in the facing direction, and the result is
                                // capped at 15360 while keeping the facing sign.
                                addScaledX(isMirrored() ? -32768 : 32768);
                                if (Math.abs(velocity) > 15360) {
                                    velocity = 15360;
                                    if (isMirrored()) {
                                        velocity = -velocity;
                                    }
                                }
                                setAnimation(1, 0);
                                break;
                            }
                            if (isBackwardHeld()) {
                                setMirrored(!isMirrored());
                                break;
                            }
                            velocity = 0;
                            setAnimation(0, 0);
                            break;
                        case 554:
                            {
                                if (!isForwardHeld() && !isHeldTowardsFacing()) {
                                    if (!isBackwardHeld() && !isDiagonalBackwardHeld()) {
                                        // With no horizontal input, friction of 81920 per frame
                                        // brings the speed to zero without crossing it. Backward
                                        // input turns the player around.
                                        if (velocity < 0) {
                                            velocity += 81920;
                                            if (velocity > 0) {
                                                velocity = 0;
                                            }
                                        } else {
                                            velocity -= 81920;
                                            if (velocity < 0) {
                                                velocity = 0;
                                            }
                                        }
                                    } else {
                                        setMirrored(!isMirrored());
                                    }
                                } else {
                                    velocity = clampStep(velocity, 81920, 25600, isMirrored());
                                }
                                // Up and down swap easing direction when status 2048 inverts
                                // gravity.
                                if (!upHeld && !upLeftHeld && !upRightHeld) {
                                    if (!downHeld && !downLeftHeld && !downRightHeld) {
                                        if (hasStatus(2048)) {
                                            this.velocityY = clampStep(this.velocityY, 163840, 5120, true);
                                        } else {
                                            this.velocityY = clampStep(this.velocityY, 163840, 5120, false);
                                        }
                                    } else if (hasStatus(2048)) {
                                        this.velocityY = clampStep(this.velocityY, 81920, 25600, true);
                                    } else {
                                        this.velocityY = clampStep(this.velocityY, 81920, 25600, false);
                                    }
                                } else if (hasStatus(2048)) {
                                    this.velocityY = clampStep(this.velocityY, 81920, 25600, false);
                                } else {
                                    this.velocityY = clampStep(this.velocityY, 81920, 25600, true);
                                }
                                if (hasStatus(2048)) {
                                    addScaledY(655360);
                                    break;
                                }
                                addScaledY(-655360);
                                break;
                            }
                        default:
                            break;
                    }
                }
                if (category == 524288) {
                    decelerate();
                    // Each action press while in action 45 adds 1000 to stateTime.
                    if (actionId == 45 && fireKeyPressed) {
                        stateTime += 1000;
                    }
                }
                return -99;
            }
            endFlightOnContact();
            checkPushBack();
            return -99;
        }
        switchState = 0;
        return -99;
    }

    private void spawnDustEffects() {
        int halfWidth = bounds[2] - bounds[0] >> 1;
        int halfHeight = bounds[3] - bounds[1] >> 1;
        // counters[0] also serves as the flag bits of setFlag and as the angle in drawRotated.
        // Here any nonzero value stops the three puffs, so they spawn once until counters[0] is
        // cleared.
        if (counters[0] <= 0) {
            addQueuedSprite(256, layoutId, 3, 5, 0, posX + halfWidth, posY + halfHeight);
            addQueuedSprite(256, layoutId, 3, 5, 0, posX - halfWidth, posY + halfHeight);
            addQueuedSprite(256, layoutId, 3, 5, 0, posX, posY + halfHeight);
            counters[0]++;
        }
    }

    private int updateHazard() {
        switch (actionId) {
            case 2000:
                if (overlapsPlayer(BaseCanvas.toFixed(attributes[10]), BaseCanvas.toFixed(attributes[11]),
                        BaseCanvas.toFixed(attributes[12]), BaseCanvas.toFixed(attributes[13]))) {
                    return -101;
                }
                return -100;
            case 2001:
                spawnDustEffects();
                break;
            case 2002:
                if (!overlapsPlayer(BaseCanvas.toFixed(attributes[10]), BaseCanvas.toFixed(attributes[11]),
                        BaseCanvas.toFixed(attributes[12]), BaseCanvas.toFixed(attributes[13]))) {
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
                    if (downRightHeld) {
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
        // targetActor.attributes[19] is positive.
        GameScreen.scrollLock = false;
        if (targetActor != null) {
            if (isMirrored()) {
                mirrored = 1;
            }
            // The side test uses this actor's mirroring, not targetActor's. Being above cameraZone or
            // a player stateTime over 2000 also forces the push.
            if (player.posX >= targetActor.posX && mirrored == 0 || player.posX <= targetActor.posX && mirrored != 0
                    || player.posY < cameraZone.posY || player.stateTime > 2000) {
                pushBack = 1;
                if (targetActor.attributes[19] > 0) {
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
        int messageFlags = counters[7];
        int textId = 102;
        int drawOverlay = 0;
        int show = 0;
        // Bit 1 suppresses everything. Otherwise bit 2 wins and is the only one that switches to
        // text 103 and draws the overlay.
        if ((messageFlags & 1) == 0) {
            if ((messageFlags & 2) != 0) {
                textId = 103;
                show = 1;
                drawOverlay = 1;
            } else if ((messageFlags & 4) != 0) {
                show = 1;
            } else if ((messageFlags & 8) != 0) {
                show = 1;
            } else if ((messageFlags & 0x10) != 0) {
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
            GameScreen.showText(1, BaseCanvas.getText(textId), 120, textY, 17);
        }
        if (drawOverlay != 0) {
            GameScreen.drawOverlay(BaseCanvas.graphics);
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
        int frameId = sprite.getFrameIndex(animId, frame);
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
        sprite.drawAnimFrameEx(graphics, animId, frame, -frameBounds[0], -frameBounds[1], transform & 3, 0, 0);
        return image;
    }

    private void drawRotated(int x, int y) {
        int animId = animPlayer.animId;
        int frame = animPlayer.frame;
        // The frame is painted on this colour and every pixel matching it is cleared afterwards,
        // so a sprite pixel of exactly this colour also becomes transparent.
        int keyColor = -65281;
        Image image;
        int width = (image = renderFrame(sprite, animId, frame, status, keyColor)).getWidth();
        int height = image.getHeight();
        int size;
        // The buffer is square on the larger side; the frame's rows are copied width apart, so it is
        // turned as width x height. Entries beyond the copied pixels stay 0, fully transparent.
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
            // counters[3] from the 0..360 scale with BaseCanvas.scale. Unmirrored frames turn the opposite
            // way.
            angle = BaseCanvas.angleRange - angle;
        }
        int[] rotated = GameScreen.rotate(rgb, width, height, pivotX, pivotY, angle, rotatedBounds);
        BaseCanvas.drawPixels(rotated, 0, rotatedBounds[2], x - pivotX + rotatedBounds[0] + offsetX,
                y - pivotY + rotatedBounds[1], rotatedBounds[2], rotatedBounds[3], true);
    }

    private void drawSwinging(int x, int y) {
        int animId = animPlayer.animId;
        int frame = animPlayer.frame;
        int keyColor = -65281;
        Image image = renderFrame(sprite, animId, frame, status, keyColor);
        int[] frameBounds = new int[4];
        sprite.getFrameBounds(frameBounds, animId, frame, 0, 0, status & 3);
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
        BaseCanvas.drawPixels(GameScreen.rotate(rgb, width, height, pivotX, pivotY, BaseCanvas.scale(angle),
                rotatedBounds), 0, rotatedBounds[2], x + offsetX + (rotatedBounds[0] - pivotX),
                y + offsetY + (rotatedBounds[1] - pivotY), rotatedBounds[2], rotatedBounds[3], true);
    }

    private void drawTether() {
        int angle = BaseCanvas.scale(this.counters[3]);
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
        rotatePoint(posX + startX, posY + startY, -angle, endX, endY);
        int screenX = BaseCanvas.fromFixed(scratch[2] - cameraLeft);
        int screenY = BaseCanvas.fromFixed(scratch[3] - cameraTop);
        if (GameScreen.sprites[2] == null) {
            return;
        }
        int frameCount = GameScreen.sprites[2].frameCount(73);
        int frame = this.counters[2];
        GameScreen.sprites[2].draw(BaseCanvas.graphics, 73, frame % frameCount, screenX, screenY, 0);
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
        this.counters[2] = nextFrame;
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
        return intToBytes(packed)[index];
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
                if (approach(speed, xs[index], ys[index])) {
                    index++;
                }
                // Moving forward stops at point count-2 and keeps targeting it. Moving backward
                // stops at point 0. Neither direction wraps.
                xs[count - 1] = Math.min(index, count - 2);
            } else {
                xs[count - 1] = 0;
            }
        } else if (index >= 0) {
            if (approach(speed, xs[index], ys[index])) {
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
        int activityId = 0;
        BoardState projectile = null;
        switch (type) {
            case 57:
                dataLength = 9;
                activityId = 5;
                break;
            case 78:
                dataLength = 7;
                activityId = 10;
                break;
            default:
                break;
        }
        int[] rect;
        // A screen rect with equal left and right spawns nothing and returns null. The flip leaves
        // the projectile's mirror flag opposite to the spawner's.
        if ((rect = getScreenRect())[0] != rect[2] && (projectile = spawnFromData(new short[dataLength], type,
                activityId, posX + rectCenterX(rect), posY + rectCenterY(rect), 0)) != null
                && projectile.isMirrored() == isMirrored()) {
            projectile.flipHorizontal();
        }
        return projectile;
    }

    private void startPhase(int phase) {
        if (phase > 0) {
            GameScreen.getActiveObject(attributes[9 + phase - 1]);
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
        if (this.posY >= spawnPoint[1]
                && (spawnPoint[0] > targetPos[0] && this.posX > spawnPoint[0] - 8192
                        || spawnPoint[0] < targetPos[0] && this.posX < spawnPoint[0] + 8192)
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
                    counters[6] += Math.abs(multiplyFixed(12288));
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
                        if (animPlayer.animId != 0) {
                            animPlayer.setAnimation(0, -1);
                        }
                    }
                    approach(speed, targetX, targetY);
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
                    approach(24576, targetX, targetY);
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
                    approach(179200, this.posX, this.posY);
                    break;
                }
            case 3011:
                {
                    int targetX = this.posX;
                    // This puts the bottom bounds edge one unit above the anchor's top.
                    int targetY = targetPos[1] - bounds[3] - 1;
                    approach(179200, targetX, targetY);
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
                    approach(24576, getLeftBound(), targetY);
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
                    approach(speed, targetX, targetPos[1] + rectCenterY(bounds));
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
                    counters[6] += Math.abs(multiplyFixed(12288));
                } else {
                    if (this.posX != targetPos[0]) {
                        approach(94208, targetPos[0], targetPos[1] + rectCenterY(bounds));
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
                    approach(179200, targetX, this.posY);
                    if (this.posX == targetX) {
                        return -101;
                    }
                    break;
                }
            default:
                break;
        }
        if (spawnEffect != 0) {
            int effectX;
            // The effect goes at the trailing bounds edge and only when none is already queued.
            if (isMirrored()) {
                effectX = this.posX + bounds[2];
            } else {
                effectX = this.posX + bounds[0];
            }
            if (isNotQueued(layoutId, 3, 10)) {
                addQueuedSprite(256, layoutId, 3, 10, 0, effectX, this.posY);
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
        return find(anchorId, true);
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
        if ((actor = getAnchorActor()) != null && (linked = find(actor.attributes[7], true)) != null
                && (linked.actionId != 3002 && linked.counters[3] == 0 || target.posY >= linked.posY)) {
            return true;
        }
        return false;
    }

    private int[] getSpawnPoint() {
        int[] point = new int[2];
        BoardState actor;
        if ((actor = getAnchorActor()) != null) {
            BoardState first = find(actor.attributes[7], true);
            BoardState second = find(actor.attributes[8], true);
            if (first != null && second != null) {
                point[0] = second.posX + first.posX >> 1;
                point[1] = second.posY;
            }
        }
        return point;
    }

    private int getLeftBound() {
        // The arena is 61440 wide from cameraZone.posX, and the boss is kept half its width plus
        // 2048 inside each edge. A width of 16384 gives cameraZone.posX+10240 to
        // cameraZone.posX+51200.
        return cameraZone.posX + (rectWidth(bounds) >> 1) + 2048;
    }

    private int getRightBound() {
        return cameraZone.posX + 61440 - (rectWidth(bounds) >> 1) - 2048;
    }

    private void faceTarget() {
        boolean mirrored = isMirrored();
        // Equal x counts as not facing, so while the boss and player share an x the flag flips on
        // every call.
        if (!(posX < player.posX && mirrored || posX > player.posX && !mirrored)) {
            setMirrored(!mirrored);
        }
    }

    private int updateAction() {
        BoardState linked;
        if ((linked = find(attributes[7], true)) != null) {
            if (linked.actionId == 0) {
                // An idle linked actor is started in 2001.
                linked.changeStateIndex(2001, 0);
            }
            if (actionId != 3011 && actionId != 3000 && actionId != 3006 && actionId != 3007) {
                if (actionId == 3010 || category == 0) {
                    // attributes[9] on the linked actor is the same slot updateHazard case 2004
                    // reads as its swing maximum. It is set to 1 in 3010 or when category is 0,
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
                    if ((roll = BaseCanvas.randomInt(0, 3)) == 0) {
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
                        int speed = BaseCanvas.fixedDiv(BaseCanvas.mul(aimX, 20480), dy);
                        int maxSpeed = 81920;
                        if (Math.abs(speed) > maxSpeed) {
                            speed = speed >= 0 ? maxSpeed : -maxSpeed;
                        }
                        bullet.velocity = speed >> 2;
                        bullet.velocityY = 0;
                        bullet.setMirrored(true);
                        bullet.child = this;
                    }
                    break;
                }
            default:
                break;
        }
        return -99;
    }


    // Returns the next action id for the current one, or -99 to stay in it.
    private int computeNextState() {
        int targetY = 0, targetVelocity = 0;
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
                        BoardState left = find(counters[8], true);

                        left.changeState(0, 2001, 0);
                    } else {
                        counters[8] = attributes[12];
                        counters[9] = attributes[13];
                        BoardState left = find(attributes[12], true);

                        left.changeState(0, 2001, 0);

                        BoardState right = find(attributes[13], true);
                        right.changeState(0, 2001, 0);
                    }
                    return 2003;
                // A round ends only when both units are back in 2000. In mode 0, counters[6] lets
                // the right unit start only while it is below 2, and it is not reset in this
                // method.
                case 2003: {
                    BoardState left = find(counters[8], true);
                    if (left.actionId == 2000) {
                        BoardState right = find(counters[9], true);
                        if (counters[7] == 0) {
                            counters[6]++;
                            if (right.actionId == 2000 && counters[6] < 2) {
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
                        short[] spawnData = new short[18];
                        // Indices 11 and 15 are written here and may be overwritten just below
                        // when disabled is set.
                        spawnData[11] = 0;
                        spawnData[15] = -1;
                        if (disabled) {
                            spawnData[11] = 3;
                            spawnData[15] = 1;
                        }
                        // Positions are 8-bit fixed point, so >> 8 turns them into the units of
                        // attributes[7..10].
                        short cellX = (short) (posX >> 8);
                        short cellY = (short) (posY >> 8);
                        spawnData[7] = (short) (attributes[7] - cellX);
                        spawnData[8] = (short) (attributes[8] - cellY);
                        spawnData[9] = (short) (attributes[9] - attributes[7]);
                        spawnData[10] = (short) (attributes[10] - attributes[8]);

                        BoardState spawned;

                        (spawned = BoardState.spawnFromData(spawnData, 10, 0, attackX, attackY, 1)).changeState(0, 202, 0);
                        // 102400 >> 2 is 25600. The two spawns move apart at the same speed in
                        // opposite directions.
                        spawned.velocity = -102400 >> 2;

                        (spawned = BoardState.spawnFromData(spawnData, 10, 0, posX + attackRect[2], attackY, 0)).changeState(0, 202, 0);
                        spawned.velocity = 102400 >> 2;
                        // One pair is spawned per pass. State 2004 keeps choosing 2005 while this
                        // count stays above 0.
                        counters[10]--;
                    }
                    break done;
                }
                case 2009: {
                    targetY = attributes[10] << 8;
                    targetVelocity = 102400 >> 2;
                    break done;
                }
                case 2010: {
                    // shake is always even, and setShake gets 512 times it.
                    int shake = BaseCanvas.randomInt(0, 5) << 1;
                    targetY = counters[11] << 8;
                    targetVelocity = 102400 >> 2;
                    BoardState.setShake(512 * shake);
                    break done;
                }
                case 2011: {
                    if (counters[12] <= 0) {
                        return 2015;
                    }
                    changeStateIndex(2014, 0);
                    break done;
                }
                case 2012:
                    break;
                case 2013: {
                    BoardState link = find(counters[14], true);
                    // This walks the chain through attributes[7] until -1, putting idle links back
                    // into 2002 at the counters[11] height.
                    while (true) {
                        if (link.actionId == 2000) {
                            link.posY = counters[11] << 8;
                            link.changeStateIndex(2002, 0);
                        }
                        if (link.attributes[7] == -1) {
                            break;
                        }
                        link = find(link.attributes[7], true);
                    }
                    // Only when the tail has reached 2004 or 2005 is the whole chain reset to 2000
                    // and one drop consumed.
                    if (link.actionId != 2004 && link.actionId != 2005) {
                        break done;
                    }
                    for (BoardState node = find(counters[14], true); node != null && node.actionId != 2000; node = find(node.attributes[7], true)) {
                        node.posY = counters[11] << 8;
                        node.changeStateIndex(2000, 0);
                    }
                    counters[12]--;
                    return 2011;
                }
                case 2014:
                    if (counters[13] <= 0) {
                        BoardState chainHead = find(counters[14], true);

                        boolean chainIdle = false;
                        if (chainHead == null) {
                            chainIdle = true;
                        } else if (chainHead.actionId == 2000) {
                            chainIdle = true;
                        }

                        if (chainIdle) {
                            if (lives > 2 && counters[12] > 1) {
                                // counters[12] 3 reads attributes[14] and 2 reads attributes[15].
                                // Otherwise a random entry starting at attributes[16] is used.
                                counters[14] = attributes[17 - counters[12]];
                            } else {
                                counters[14] = attributes[16 + randomInRange(0, 2)];
                            }
                            return 2013;
                        }
                        break;
                    }
                    return 2012;
                case 2015: {
                    targetY = attributes[10] << 8;
                    targetVelocity = 102400 >> 2;
                    break done;
                }
                case 2016: {
                    int shake = BaseCanvas.randomInt(0, 5) << 1;
                    targetY = counters[11] << 8;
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
                    if (lives <= 0) {
                        child.changeState(0, 1002, 0);
                        changeState(0, 1002, 0);
                    }
                    break done;
                }
                case 2022: {
                    int shake = BaseCanvas.randomInt(0, 5) << 1;
                    targetY = counters[11] << 8;
                    targetVelocity = 102400 >> 2;
                    BoardState.setShake(512 * shake);
                    break done;
                }
                case 2023: {
                    targetY = attributes[10] << 8;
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
                short[] spawnData = new short[18];

                BoardState dropped = BoardState.spawnFromData(spawnData, 92, 15, attackX, attackY, 0);
                // The spawned unit's id becomes the head of the chain that 2013 and 2014 follow.
                counters[14] = dropped.attributes[1];
                dropped.changeState(0, 2001, 0);
                counters[13]--;
                return 2014;
            }
        }

        // approach runs only when a moving case set a velocity. It starts from the x captured
        // before the switch.
        if (targetVelocity != 0 && approach(targetVelocity, curX, targetY)) {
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


    private void computeTargets(int speed, int[] desiredX, int[] desiredY) {
        // At least 7 entries are needed in both arrays. Slots 0 to 4 form a closed loop whose last
        // point repeats the first.
        if (Math.min(desiredY.length, desiredX.length) - 1 >= 6) {
            int nextMode = counters[8] & 255;
            BoardState floorActor;
            // 81920 - 12800 = 69120, which is 270 units in 8-bit fixed point. 8192 below is 32
            // units.
            int floorY = cameraZone.posY + 81920 - 12800;
            if (attributes[11] != -1) {
                if ((floorActor = find(attributes[11], true)) != null) {
                    floorY = floorActor.posY;
                }
            }
            desiredX[0] = getRightBound() - 8192;
            desiredY[0] = cameraZone.posY + bounds[3] + 12800 + 8192;
            desiredX[1] = desiredX[0];
            desiredY[1] = floorY + bounds[1];
            desiredX[2] = getLeftBound() + 8192;
            desiredY[2] = desiredY[1];
            desiredX[3] = desiredX[2];
            desiredY[3] = cameraZone.posY + bounds[3] + 12800 + 8192;
            desiredX[4] = desiredX[0];
            desiredY[4] = desiredY[0];

            // Flag 512 turns on once the step index reaches 3. When the index returns to 0, it is
            // cleared and 1024 is set, so the loop is walked once.
            if (!hasFlag(512)) {
                if (counters[5] == 3) {
                    setFlag(512);
                }
            } else if (counters[5] == 0) {
                clearFlag(512);
                setFlag(1024);
            }

            counters[5] = stepPath(speed, desiredX, desiredY, true, counters[5], hasFlag(512));

            // After stepping, slot 0 is replaced for these actions, so these targets override the
            // loop.
            if (actionId == 3004) {
                if (posX <= player.posX) {
                    desiredX[0] = getLeftBound() - 16384;
                } else {
                    desiredX[0] = getRightBound() + 16384;
                }
                desiredY[0] = posY;
                return;
            }
            if (actionId == 2002 || actionId == 2000) {
                if (nextMode == 1) {
                    if (posX <= player.posX) {
                        desiredX[0] = getLeftBound() + 8192;
                        desiredY[0] = floorY - 4096;
                    } else {
                        desiredX[0] = getRightBound() - 8192;
                        desiredY[0] = floorY - 4096;
                    }
                    return;
                }
            }
            if (actionId >= 2062) {
                desiredX[0] = cameraZone.posX;
                desiredY[0] = cameraZone.posY + 81920 - 12800;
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

    // Draws the trail from a ring buffer of 5 entries (animId, frame, posX, posY), then stores the current one.
    private void drawHistory(int spriteIndex) {
        int dx, dy, curDx, curDy;
        int storedAnim, storedFrame, storedX, storedY, offset, slot, slotCount;

        slotCount = 5;

        // historyBuffer needs at least 20 entries, 4 per slot. historyIndex is static, so every
        // instance shares one trail.
        dx = historyBuffer[(historyIndex << 2) + 2] - posX;
        dy = historyBuffer[(historyIndex << 2) + 3] - posY;
        // The trail is drawn only after moving at least 512, which is 2 units in fixed point, from
        // the newest stored entry.
        if (Math.abs(dx) >= 512 || Math.abs(dy) >= 512) {
            for (int i = 0; i < slotCount; i++) {
                slot = (historyIndex + i) % slotCount;
                offset = slot << 2;
                storedAnim = historyBuffer[offset++];
                storedFrame = historyBuffer[offset++];
                storedX = historyBuffer[offset++];
                storedY = historyBuffer[offset];
                curDx = storedX - posX;
                curDy = storedY - posY;
                // The walk stops at the first entry that is too close to the current position.
                // Entries with negative animId are skipped but do not stop it.
                if (Math.abs(curDx) >= 512 || Math.abs(curDy) >= 512) {
                    if (storedAnim >= 0) {
                        sprite.setPalette(2 + i);
                        GameScreen.drawFrame(spriteIndex, storedAnim, storedFrame, storedX, storedY, status);

                    }
                } else {
                    break;
                }
            }
        }

        // The layer is reset before storing, so later drawing uses layer 0.
        sprite.setPalette(0);
        historyIndex = ++historyIndex % slotCount;
        offset = historyIndex << 2;
        historyBuffer[offset++] = animPlayer.animId;
        historyBuffer[offset++] = animPlayer.frame;
        historyBuffer[offset++] = posX;
        historyBuffer[offset] = posY;
    }

    private void drawGradientBar(int x, int y, int resizeMode) {
        int[] gradient = new int[]{0xffffff, 0xffffff, 0xfbecfe, 0xfae7fd, 0xf8dffd, 0xf6d8fe, 0xf5cefd, 0xf3c3fe, 0xe99bfd, 0xe68bfd, 0xde58fe, 0xd629fe, 0xd008fe};

        int screenX, screenY, length;
        // Clamped to 0..12, the highest gradient index. A resizeMode step of 3 can push counters[7]
        // past the range, but the next call clamps it again.
        int thickness = Math.min(counters[7], 0xc);

        thickness = Math.max(thickness, 0);
        length = 240 - BaseCanvas.fromFixed(x - cameraLeft);

        screenX = BaseCanvas.fromFixed(x - cameraLeft);
        screenY = BaseCanvas.fromFixed(y - cameraTop);
        for (int count = 1; count <= thickness; count++) {
            // -939524096 is 0xC8000000. It is ORed onto the RGB value as the top byte. The colour
            // comes from the distance to the centre line.
            GameScreen.drawBlendedLine(screenX, screenY - count, screenX + length, screenY - count, -939524096 | ((count <= 0xc) ? gradient[count] : gradient[0xc]));
        }
        GameScreen.drawBlendedLine(screenX, screenY, screenX + length, screenY, -939524096 | gradient[0]);
        for (int count = 1; count <= thickness; count++) {
            GameScreen.drawBlendedLine(screenX, screenY + count, screenX + length, screenY + count, -939524096 | ((count <= 0xc) ? gradient[count] : gradient[0xc]));
        }
        switch (resizeMode) {
            case 1: {
                if (thickness < 0xc) {
                    counters[7] += 3;
                }
            }
            break;
            case 2: {
                if (thickness > 0) {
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
        int sizeX, sizeY, x2, y2;
        int[] partnerRect;
        boolean found = false;
        sizeX = BaseCanvas.toFixed((counters[8] & (~((1 << 16) - 1))) >> 16);

        sizeY = BaseCanvas.toFixed(counters[8] & ((1 << 16) - 1));

        x2 = x + sizeX;
        y2 = y;

        partnerRect = partner.toWorldRect(partner.bounds);

        found = clipSegmentToRect(x, y, x2, y2, partnerRect);
        if (!found) {
            found = clipSegmentToRect(x, y - sizeY, x2, y2 - sizeY, partnerRect);
            if (!found) {
                found = clipSegmentToRect(x, y + sizeY, x2, y2 + sizeY, partnerRect);
            }
        }

        return found;
    }

   private int runCommand(boolean animationDone) {
      boolean mirrored = this.isMirrored();
      int[] rect = this.getScreenRect();
      int shotCount = 0;
      int minionCount = 0;
      boolean summoning = this.actionId == 2023 || this.actionId == 2024 || this.actionId == 2026 || this.actionId == 2027 || this.actionId == 2025 || this.actionId == 2028;
      if (summoning || this.actionId == 2004 || this.actionId == 2067) {
         this.setMirrored(player.posX < this.posX);
         mirrored = this.isMirrored();
      }

      for(BoardState other = head; other != null; other = other.next) {
         if (other.objectType == 10) {
            ++shotCount;
         }

         if (other.objectType == 56 || other.objectType == 42) {
            ++minionCount;
            if (summoning) {
               other.setMirrored(mirrored);
            }
         }
      }

      // counters[8]: low byte selects the next mode, the rest the spawn type
      int nextMode = this.counters[8] & 255;
      // e.g. counters[8] = 2561 gives nextMode 1 and spawnType 10 (2561 = 10 << 8 | 1). The |=
      // writes below keep the low byte, so the mode set with them survives.
      int spawnType = (this.counters[8] & -256) >> 8;
      int spawnCount = getByte(this.counters[6], 1);
      int spawnLimit = getByte(this.counters[6], 0);
      int[] targetX = newArray(6);
      int[] targetY = newArray(6);
      computeTargets(25600, targetX, targetY);
      BoardState upperPart = null;
      BoardState lowerPart = null;
      // Actions from 2062 up, except 3004, ride on two part objects. Action 3004 takes neither
      // branch, so upperPart and lowerPart stay null for it and for every action below 2062. Only
      // the 2062–2072 cases use them.
      boolean riding = this.actionId >= 2062 && this.actionId != 3004;
      if (!riding && this.actionId != 3004) {
         short[] data = new short[9];
         BoardState marker;
         // A negative cache slot means the part has not been spawned yet. After the spawn its
         // layoutId is stored, so later calls look up the same object instead of spawning again.
         if (this.attributes[12] < 0) {
            data[8] = (short)this.layoutId;
            data[7] = 0;
            marker = spawnFromData(data, 94, 14, this.posX, this.posY, 64);
            this.attributes[12] = (short)marker.layoutId;
         } else {
            marker = find(this.attributes[12], true);
         }

         marker.changeStateIndex(2002, 0);
         if (!this.hasFlag(256) && (summoning || this.actionId == 2043 || this.actionId == 2002) && this.actionId != 2027 && minionCount > 0) {
            marker.posX = this.posX;
            marker.posY = this.posY;
            marker.changeStateIndex(2001, 0);
         }
      } else if (riding) {
         short[] data = new short[9];
         if (this.attributes[14] < 0) {
            data[8] = (short)this.layoutId;
            data[7] = 2;
            lowerPart = spawnFromData(data, 94, 5, this.posX, this.posY, 64);
            this.attributes[14] = (short)lowerPart.layoutId;
         } else {
            lowerPart = find(this.attributes[14], true);
         }

         if (this.attributes[13] < 0) {
            data[8] = (short)this.layoutId;
            data[7] = 1;
            upperPart = spawnFromData(data, 94, 7, this.posX, this.posY, 64);
            this.attributes[13] = (short)upperPart.layoutId;
         } else {
            upperPart = find(this.attributes[13], true);
         }

         // stack the upper part on the lower part, which stands on the ground
         this.posX = cameraZone.posX + this.bounds[2];
         upperPart.posX = this.posX + this.bounds[2];
         lowerPart.posX = upperPart.posX + upperPart.bounds[0];
         // 4096 = 16 << 8 above the ground target.
         lowerPart.posY = targetY[0] - 4096;
         upperPart.posY = lowerPart.posY - rectHeight(lowerPart.bounds);
         this.posY = upperPart.posY + upperPart.bounds[1];
         // While the lower part plays 2015–2017, counters[7] keeps the height stored before.
         // Otherwise it is refreshed to the lower part's current height.
         if (lowerPart.actionId >= 2015 && lowerPart.actionId <= 2017) {
            upperPart.posY -= this.counters[7];
            this.posY = upperPart.posY;
         } else {
            this.counters[7] = rectHeight(lowerPart.bounds);
         }

         if (this.actionId != 2072 && this.actionId != 2070 && this.actionId != 2071) {
            this.posY = upperPart.posY + upperPart.bounds[1];
            autoScrollSpeed = 8192;
         } else {
            autoScrollSpeed = 0;
         }
      }

      switch(this.actionId) {
      case 3004:
         // Closed to hits while hurt, as the hits that enter 3004 leave it.
         this.clearFlag(256);
         // Older stateTime values skip this action.
         if (stateTime <= 660) {
            return -99;
         }

         if (this.previousState < 2062) {
            if (this.lives <= 0) {
               int exitX = cameraZone.posX - 120;
               if (this.isMirrored()) {
                  exitX = cameraZone.posX + 61440 + 120;
               }

               // exitX lies 120 units beyond the left edge, or beyond cameraZone.posX + 61440 when
               // mirrored. 61440 is 240 << 8, the same 240 that bounds tileX in fillTerrain.
               if (approach(76800, exitX, this.posY)) {
                  GameScreen.getActiveObject(this.attributes[15]);
                  this.lives = 5;
                  return 2062;
               }

               return -100;
            }

            if (approach(76800, targetX[0], targetY[0])) {
               return 2000;
            }

            return -100;
         }

         if (this.previousState != 3004) {
            if (this.lives <= 0) {
               return 1002;
            }

            this.counters[8] = 6;
            if (this.previousState == 2072) {
               if (stateTime <= 1980) {
                  return -99;
               }

               return 2071;
            }

            return 2062;
         }
         // previous action was 3004 as well: continue as 2000
      case 2000:
         if (approach(76800, targetX[0], targetY[0])) {
            return -101;
         }
         break;
      case 2002:
         this.setFlag(256);
         // Waits until the target is reached, unless the previous action was 2001 or the mode is
         // 4.
         if (this.previousState != 2001 && nextMode != 4 && (this.posX != targetX[0] || this.posY != targetY[0])) {
            return -101;
         }

         this.counters[6] = 0;
         this.clearStatus(4);
         if (nextMode == 1) {
            this.counters[6] = setByte(this.counters[6], 0, 3, 0);
            this.counters[8] |= 2560;
            this.changeState(0, 2007, 0);
            this.setStatus(4);
         } else if (nextMode == 2) {
            this.counters[6] = setByte(this.counters[6], 0, 4, 0);
            // 14336 = 56 << 8, so the spawn type becomes 56, the same state the minion count above
            // looks for. 10752 = 42 << 8 is the other minion state, 19456 = 76 << 8, and 2560 = 10
            // << 8 matches the shot state.
            this.counters[8] |= 14336;
            this.changeState(0, 2030, 0);
         } else if (nextMode == 3) {
            this.counters[6] = setByte(this.counters[6], 0, 4, 0);
            this.counters[8] |= 10752;
            this.changeState(0, 2030, 0);
         } else if (nextMode == 4) {
            this.counters[8] |= 19456;
            this.changeState(0, 2043, 0);
         } else {
            // This is mode 2 with spawn type 0, so the next pass through 2002 summons.
            this.counters[8] = 2;
         }
         break;
      case 2003:
         if (shotCount <= spawnLimit) {
            this.clearFlag(256);
            return 2004;
         }

         this.clearFlag(256);
         return 2005;
      case 2004:
         // Spawns only on frames where rect[0] and rect[2] differ, so frames with an empty rect
         // emit nothing.
         if (rect[0] != rect[2]) {
            int shotX = this.posX + rectCenterX(rect);
            int shotY = this.posY + rectCenterY(rect);
            boolean bouncing = false;
            short[] data = new short[18];
            data[11] = 0;
            data[15] = -1;
            // Even counts bounce. When lives <= 2, odd counts divisible by 3 use type 3. E.g.
            // counts 0..5 give bounce, plain, bounce, type 3, bounce, plain.
            if (spawnCount % 2 == 0) {
               data[11] = 1;
               bouncing = true;
            } else if (this.lives <= 2 && spawnCount % 3 == 0) {
               data[11] = 3;
               data[15] = 1;
            }

            short cellX = (short)(this.posX >> 8);
            short cellY = (short)(this.posY >> 8);
            // attributes[7..10] are cell corners (x1, y1, x2, y2). The shot gets the top-left
            // relative to this object's cell, then the width and height.
            data[7] = (short)(this.attributes[7] - cellX);
            data[8] = (short)(this.attributes[8] - cellY);
            data[9] = (short)(this.attributes[9] - this.attributes[7]);
            data[10] = (short)(this.attributes[10] - this.attributes[8]);
            BoardState shot = spawnFromData(data, 10, 0, shotX, shotY, 0);
            shot.velocity = 38400;
            if (bouncing) {
               shot.changeState(0, 203, 536870912);
            } else {
               shot.changeState(0, 201, 536870912);
            }

            if (this.isMirrored()) {
               shot.flipHorizontal();
            }

            this.counters[6] = setByte(this.counters[6], 1, spawnCount, 1);
         }
         break;
      case 2005:
         if (shotCount == 0) {
            return 2006;
         }
         break;
      case 2006:
      case 2029:
         ++this.counters[7];
         // counters[7] counts frames here. The riding branch uses it as a height, but only for
         // actions from 2062 up.
         if (this.counters[7] >= 15) {
            if (this.actionId == 2029) {
               this.setMirrored(true);
               this.counters[8] = 1;
            } else {
               this.clearStatus(4);
               if (this.lives <= 2) {
                  this.counters[8] = 3;
               } else {
                  this.counters[8] = 2;
               }
            }

            return -101;
         }
         break;
      case 2007:
      case 2030:
         --this.counters[7];
         if (this.counters[7] <= 0) {
            if (this.actionId == 2007) {
               this.setStatus(4);
               this.changeState(0, 2003, 0);
               break;
            }

            this.changeState(0, 2023, 0);
         }
         break;
      case 2022:
         this.stateDuration = 1000;
         break;
      case 2023:
         if (spawnCount < spawnLimit) {
            this.setFlag(256);
            return 2024;
         }
         break;
      case 2024:
         if (rect[0] != rect[2]) {
            int originX = this.posX;
            int originY = this.posY;

            // Index 0..3 puts the minions 12800 (50 << 8) right, above, left and below the origin.
            // The angle matches: 0, 90, 180 and 270 degrees, with y growing downward.
            for(int index = 0; index < 4; ++index) {
               BoardState minion = spawnFromData(new short[14], spawnType, 0, originX, originY, 0);
               minion.setMirrored(mirrored);
               minion.changeState(0, 2002, 0);
               minion.child = this;
               int offsetX = 12800;
               int offsetY = 12800;
               switch(index) {
               case 0:
                  offsetY = 0;
                  break;
               case 1:
                  offsetX = 0;
                  offsetY = -12800;
                  break;
               case 2:
                  offsetX = -12800;
                  offsetY = 0;
                  break;
               case 3:
                  offsetX = 0;
                  break;
               default:
                  break;
               }

               minion.counters[0] = originX + offsetX;
               minion.counters[1] = originY + offsetY;
               minion.counters[2] = BaseCanvas.scale(index * 90);
               // This is written once per minion, four times in each call.
               this.counters[6] = setByte(this.counters[6], 1, spawnCount, 1);
            }
         }
         break;
      case 2025: {
         boolean minionWaiting = false;
         for(BoardState other = head; other != null; other = other.next) {
            if ((other.objectType == 56 || other.objectType == 42) && other.actionId == 2002) {
               minionWaiting = true;
               break;
            }
         }

         if (!minionWaiting) {
            this.changeState(0, 2026, 0);
         }
         break;
      }
      case 2026:
         if (minionCount == 0) {
            this.clearFlag(256);
            return 2028;
         }

         // The speed doubles when the last stepPath result was 1 (flag 512 set) or 2 (flag
         // clear).
         if (this.hasFlag(512)) {
            int speed = 25600;
            if (this.counters[5] == 1) {
               speed = 25600 << 1;
            }

            this.counters[5] = this.stepPath(speed, targetX, targetY, false, 0, true);
         } else {
            int speed = 25600;
            if (this.counters[5] == 2) {
               speed = 25600 << 1;
            }

            this.counters[5] = this.stepPath(speed, targetX, targetY, false, 0, false);
         }

         if (this.hasFlag(1024)) {
            return 2027;
         }

         if (this.lives <= 2 && stateTime >= 2640) {
            this.counters[8] = 4;
            return 2002;
         }
         break;
      case 2027: {
         if (!approach(38400, this.getRightBound(), cameraZone.posY + this.bounds[3] + 12800 + 8192)) {
            return -99;
         }

         // Minions are released one at a time. One already in 2004 makes this wait, and one in
         // 2003 is sent at the player's current position.
         for(BoardState other = head; other != null; other = other.next) {
            if (other.objectType == 56 || other.objectType == 42) {
               if (other.actionId == 2004) {
                  return -100;
               }

               if (other.actionId == 2003) {
                  other.counters[0] = player.posX;
                  other.counters[1] = player.posY;
                  other.changeState(0, 2004, 0);
                  return -100;
               }
            }
         }

         this.counters[8] = 1;
         // 1536 = 512 | 1024.
         this.setFlag(1536);
         this.changeState(0, 2002, 0);
         break;
      }
      case 2028:
         this.counters[5] = this.stepPath(25600, targetX, targetY, false, 0, this.hasFlag(512));
         break;
      case 2043:
         if (rect[2] != rect[0]) {
            BoardState minion = spawnFromData(new short[11], spawnType, 0, this.posX + rectCenterX(rect), this.posY + rectCenterY(rect), 0);
            minion.setMirrored(mirrored);
            minion.changeState(0, 2000, 0);
         }
         break;
      case 2062:
         this.setMirrored(false);
         this.clearFlag(256);
         if (!autoScroll) {
            if (!approach(25600, cameraZone.posX + this.bounds[2], this.posY)) {
               return -100;
            }

            if (this.previousState == 3004) {
               upperPart.changeStateIndex(2003, 0);
               lowerPart.changeStateIndex(2013, 0);
            }

            startAutoScroll();
         }

         if (!animationDone) {
            return -99;
         }

         if (upperPart.actionId == 2010) {
            upperPart.changeStateIndex(2011, 0);
            lowerPart.changeStateIndex(2017, 0);
         }

         this.counters[6] = 0;
         // The riding modes form a cycle: 6 leads to 2069, which sets 7. Mode 7 leads to 2067,
         // which sets 5. Mode 5 leads to 2064, which sets 6 again.
         if (nextMode == 5) {
            this.changeState(0, 2064, 0);
         } else if (nextMode == 6) {
            this.counters[6] = setByte(this.counters[6], 0, 2, 0);
            this.counters[8] |= 2560;
            this.changeState(0, 2069, 0);
         } else if (nextMode == 7) {
            this.counters[6] = setByte(this.counters[6], 0, 2, 0);
            this.counters[8] |= 19456;
            this.changeState(0, 2067, 0);
         } else {
            this.counters[8] = 6;
         }
         break;
      case 2064:
         if (animationDone) {
            this.counters[8] = 6;
            upperPart.changeStateIndex(2003, 0);
         }
         break;
      case 2067:
         if (rect[2] != rect[0]) {
            for(int index = 2; index > 0; --index) {
               int dropX;
               if (index % 2 == 0) {
                  dropX = cameraZone.posX + 49152;
               } else {
                  dropX = cameraZone.posX + 30720;
               }

               BoardState drop = spawnFromData(new short[11], spawnType, 0, dropX, this.posY + this.bounds[1], 0);
               drop.changeState(0, 2000, 0);
               if (this.isMirrored()) {
                  drop.flipHorizontal();
               }
            }
         }

         if (animationDone) {
            this.counters[8] = 5;
         }
         break;
      case 2069:
         if (animationDone) {
            this.counters[8] = 7;
            upperPart.changeStateIndex(2003, 0);
         }
         break;
      case 2072:
         this.posY = lowerPart.posY;
         break;
      default:
         break;
      }

      return -99;
   }

   private int runTargetCommand() {
      BoardState linkedActor;
      if ((linkedActor = find(this.attributes[8], false)) == null) {
         return -99;
      } else {
         int shotCount = 0;
         int[] rect = this.getScreenRect();
         switch(this.actionId) {
         case 2004: {
            int spawnCount = getByte(this.counters[6], 1);
            if (rect[0] != rect[2]) {
               if (spawnCount >= 2) {
                  return -101;
               }

               int shotX = this.posX + rectCenterX(rect);
               int shotY = this.posY + this.bounds[1];
               short[] data = new short[18];
               data[11] = 0;
               data[15] = -1;
               data[7] = (short)cameraZone.posX;
               data[8] = (short)cameraZone.posY;
               data[9] = 240;
               data[10] = 320;
               BoardState shot = spawnFromData(data, 10, 0, shotX, shotY, 0);
               // spawnCount 0 gives 75 degrees and spawnCount 1 gives 60. The check above stops
               // after two shots.
               int angle = BaseCanvas.scale(60 - 15 * (spawnCount - 1));
               if (shot != null) {
                  shot.changeStateIndex(202, 0);
                  shot.velocity = BaseCanvas.fromFixed(97280 * BaseCanvas.cos(angle));
                  shot.velocityY = BaseCanvas.fromFixed(-38400 * BaseCanvas.sin(angle)) - 40960;
                  if (this.isMirrored()) {
                     shot.flipHorizontal();
                  }

                  this.counters[6] = setByte(this.counters[6], 1, spawnCount, 1);
               }
            }
            break;
         }
         case 2005:
            if (rect[0] != rect[2] && isNotQueued(this.layoutId, 20, 0)) {
               addQueuedSprite(256, this.layoutId, 20, 0, 0, this.posX + rectCenterX(rect), this.posY + rectCenterY(rect));
            }
            break;
         case 2006:
            for(BoardState other = head; other != null; other = other.next) {
               if (other.objectType == 10) {
                  ++shotCount;
               }
            }

            if (shotCount >= 2) {
               return -100;
            }
            break;
         case 2007:
            if (this.collidesWith(player, this.posX + this.bounds[2], this.posY + rectCenterY(this.bounds))) {
               player.handleEvent(linkedActor, 2, 0);
            }
            break;
         case 2014:
            if (stateTime <= 660) {
               autoScrollSpeed = 0;
               return -99;
            }

            autoScrollSpeed = 8192;
            // When out of lives, they are restored to 3 and linkedActor is switched to 2070.
            if (this.lives <= 0) {
               this.lives = 3;
               linkedActor.changeStateIndex(2070, 0);
               return -99;
            }

            return -101;
         default:
            break;
         }

         return -99;
      }
   }

   private void spawnShot(int frame, int x, int y) {
      // A negative coordinate means: use this object's own position instead.
      if (x < 0) {
         x = this.posX;
      }

      if (y < 0) {
         y = this.posY + this.bounds[1];
      }

      BoardState shot;
      (shot = spawnNew(6, frame, x, y, 0, 0, 10)).setStateTable(lookupRow(17), 1);
      shot.depth = 1000;
      resortZ(shot);
   }

   private static void refreshPointer(boolean forActor, boolean show) {
      // The pointer is created on first use and parked in action 2011 while hidden.
      BoardState pointer = forActor ? leftPointer : rightPointer;
      if (pointer == null) {
         pointer = spawnNew(6, 26, 0, 0, 0, 0, 10);
         pointer.changeState(0, 2011, 0);
         if (forActor) {
            leftPointer = pointer;
         } else {
            rightPointer = pointer;
         }
      }

      if (show) {
         if (pointer.actionId == 2011) {
            pointer.changeStateIndex(-1, 0);
         }

         pointer.clearStatus(32);
         pointer.placePointer();
      } else if (pointer.actionId != 2011) {
         pointer.changeState(0, 2011, 0);
      }

   }

   private void placePointer() {
      int x = 7680;
      int y = 66560;
      switch(this.actionId) {
      case 2013:
         y -= 15360;
         break;
      case 2014:
         y -= 30720;
         break;
      default:
         break;
      }

      // leftPointer sits 7680 (30 << 8) from the left edge and the other pointer 7680 from the
      // right edge. Both are offset by the camera, so they stay fixed on screen.
      if (this != leftPointer) {
         x = 61440 - 7680;
      }

      this.setPosition(x + cameraLeft, y + cameraTop);
   }

   private static BoardState spawnBomb(int kind, int x, int y) {
      // Kinds 6, 7 and any kind not listed keep frame -1.
      int frame = -1;
      switch(kind) {
      case 0:
         frame = 0;
         break;
      case 1:
         frame = 1;
         break;
      case 2:
         frame = 2;
         break;
      case 3:
         frame = 3;
         break;
      case 4:
         frame = 4;
         break;
      case 5:
         frame = 5;
         break;
      case 8:
         frame = 9;
         break;
      case 9:
         frame = 26;
         break;
      case 10:
         frame = 27;
         break;
      case 11:
         frame = 28;
         break;
      default:
         break;
      }

      BoardState bomb;
      (bomb = spawnNew(11, frame, x, y, 12, 0, 21)).clearStatus(128);
      bomb.setStatus(12);
      bomb.velocity = randomInRange(10240, 25600);
      // This picks the horizontal direction at random. The vertical speed is always upward.
      if (randomInRange(0, 1) == 0) {
         bomb.velocity = -bomb.velocity;
      }

      bomb.velocityY = -randomInRange(66560, 92160);
      return bomb;
   }

   /**
    * Returns 0 when obj is not a target, 1 when it is in front and 2 when it is behind. Bit 4
    * allows behind, bit 32 needs this object in view, and bit 1 needs dx >= 3 * dy. Bit 8 needs
    * obj in view and then skips the bit 2 bounds test. Bit 16 rejects when checkCollisionStrict
    * holds. viewRange is in pixels, and 0 or less disables it.
    */
   private int targetSide(BoardState obj, int targetFlags, int viewRange) {
      boolean mirrored = this.isMirrored();
      // Equal posX counts as behind in both facings.
      boolean behind = mirrored && this.posX <= obj.posX || !mirrored && this.posX >= obj.posX;
      if (behind && (targetFlags & 4) == 0) {
         return 0;
      }

      if ((targetFlags & 32) != 0 && !this.isInsideView()) {
         return 0;
      }

      int distance = approxDistance(obj.posX - this.posX >> 8, obj.posY - this.posY >> 8);
      if (viewRange > 0 && distance > viewRange) {
         return 0;
      }

      int dx = Math.abs(obj.posX - this.posX >> 8);
      int dy = Math.abs(obj.posY - this.posY >> 8);
      if ((targetFlags & 1) != 0 && dx < dy * 3) {
         return 0;
      }

      if ((targetFlags & 8) != 0) {
         if (obj.isInsideView()) {
            if ((targetFlags & 16) != 0 && checkCollisionStrict(this.posX, this.posY + this.bounds[1], obj.posX, obj.posY + obj.bounds[1])) {
               return 0;
            }

            return behind ? 2 : 1;
         }

         return 0;
      }

      if ((targetFlags & 2) != 0 && !this.isInsideBounds(obj.posX, obj.posY)) {
         return 0;
      }

      if ((targetFlags & 16) != 0 && checkCollisionStrict(this.posX, this.posY + this.bounds[1], obj.posX, obj.posY + obj.bounds[1])) {
         return 0;
      }

      return behind ? 2 : 1;
   }

   private boolean isInsideBounds(int x, int y) {
      boolean inside = false;
      x >>= 8;
      y >>= 8;
      // Equal x corners mean no area, so the result is always false. Edges are inclusive and in
      // cells (position >> 8).
      if (this.attributes[9] != this.attributes[7] && x >= this.attributes[7] && x <= this.attributes[9] && y >= this.attributes[8] && y <= this.attributes[10]) {
         inside = true;
      }

      return inside;
   }

   private void fillTerrain() {
      if (this.actionId != 2003) {
         int screenX = BaseCanvas.fromFixed(this.posX - cameraLeft);
         int screenY = BaseCanvas.fromFixed(this.posY - cameraTop);
         short width = this.attributes[7];
         short height = this.attributes[8];
         // The extra column and row cover a partial tile at the far edge. E.g. width 30 gives 3
         // columns of 14.
         int columns = width / 14 + 1;
         int rows = height / 12 + 1;
         // alternate rows are offset by one tile, giving a checkerboard
         boolean oddRow = true;

         for(int row = 0; row < rows; ++row) {
            int tileY;
            if ((tileY = row * 12 + screenY) >= 0) {
               if (tileY > 320) {
                  return;
               }

               // Rows above the screen return before this toggle, so the checker phase starts at
               // the first visible row.
               oddRow = !oddRow;

               for(int column = 0; column < columns; ++column) {
                  if (column % 2 != (oddRow ? 1 : 0)) {
                     int tileX;
                     if ((tileX = column * 14 + screenX) < 0) {
                        continue;
                     }

                     if (tileX > 240) {
                        break;
                     }

                     // Bit 1 of flags is set or cleared at random for each tile.
                     if (BaseCanvas.nextRandom() % 2 == 0) {
                        this.animPlayer.flags |= 1;
                     } else {
                        this.animPlayer.flags &= ~1;
                     }

                     this.animPlayer.setPosition(tileX, tileY);
                     this.animPlayer.draw();
                  }
               }
            }
         }

      }
   }

   private void drawHealthBar(BoardState obj) {
      int offsetY = BaseCanvas.fromFixed(this.bounds[1]) - 10;
      int oldColor = BaseCanvas.getColor();
      int barX = BaseCanvas.fromFixed(obj.posX - cameraLeft) - 15;
      int barY = BaseCanvas.fromFixed(obj.posY - cameraTop) + offsetY;
      // With status 2 the bar goes below the object instead of above it.
      if (this.hasStatus(2)) {
         offsetY = BaseCanvas.fromFixed(this.bounds[3]) + 10;
         barY = BaseCanvas.fromFixed(obj.posY - cameraTop) + offsetY;
      }

      BaseCanvas.setColor(0);
      // drawRect covers width + 1 pixels, so this 31x5 outline leaves a 1-pixel border around the
      // 30x4 fill.
      BaseCanvas.graphics.drawRect(barX - 1, barY - 1, 31, 5);
      BaseCanvas.setColor(0x00FF00);
      // powerUpEnergy 128 fills all 30 pixels, and 64 fills 15.
      BaseCanvas.graphics.fillRect(barX, barY, 30 * powerUpEnergy >> 7, 4);
      BaseCanvas.setColor(oldColor);
   }

	/**
	 * Draws a beam downward from world point (cx, cy) as a fan of blended lines, and stores its
	 * reach, width and tip offset in counters for collides().
	 */
	private void drawSegments(int cx, int cy, int activationState, int angle, int angularRange, int animType) {
		if (!isInsideView())
			return;
		int defaultSegmentCount = 7;
		if (objectType == 0x4d && animType == 1)
			defaultSegmentCount = 12;
		else if (objectType == 0x4d && animType == 0)
			defaultSegmentCount = 5;
		// One slot more than the segment count: index 0 is the center color, and 1..count are the
		// outward edge colors.
		int[] segmentColors = new int[defaultSegmentCount + 1];
		int horizontalOffset = 0;
		int beamHalfWidth = 0;
		int shownSegments = counters[2];
		// Subtracting -4 adds 4. If cy is 100 pixels below cameraTop, this is 320 - 100 + 4 = 224.
		int clippedLength = 0x140 - BaseCanvas.fromFixed(cy - cameraTop) - -4;
		int beamLength;
		if (angle == 0 && angularRange == 0) {
			int leftProbe = cx - BaseCanvas.toFixed(defaultSegmentCount);
			boolean hitLeft = checkCollisionNoFlags(leftProbe, cy, leftProbe, cy + 0x14000);
			if (hitLeft)
				clippedLength = BaseCanvas.fromFixed(scratch[3] - cy) - -4;
			int rightProbe = cx + BaseCanvas.toFixed(defaultSegmentCount);
			boolean hitRight = checkCollisionNoFlags(rightProbe, cy, rightProbe, cy + 0x14000);
			if (hitRight)
				beamLength = Math.min(clippedLength, BaseCanvas.fromFixed(scratch[3] - cy) - -4);
			else
				beamLength = Math.min(clippedLength, 0x140 - BaseCanvas.fromFixed(cy - cameraTop) - -4);
		} else {
			// An angled beam casts with twice the clipped length, then is cut back to the hit
			// point if it strikes something.
			beamLength = clippedLength << 1;
			int castLength = BaseCanvas.toFixed(beamLength);
			angle = BaseCanvas.scale(angle);
			int spreadAngle = BaseCanvas.scale(angularRange);
			int beamAngle = angle + (spreadAngle >> 1);
			int beamTipX = cx + BaseCanvas.mul(castLength, BaseCanvas.sin(beamAngle));
			int beamTipY = cy + BaseCanvas.mul(castLength, BaseCanvas.cos(beamAngle));
			boolean beamHit = checkCollisionNoFlags(cx, cy, beamTipX, beamTipY);
			if (beamHit)
				beamLength = BaseCanvas.fromFixed(scratch[3] - cy) - -4;
			if (angle != 0)
				horizontalOffset = BaseCanvas.fromFixed(BaseCanvas.mul(BaseCanvas.toFixed(beamLength), BaseCanvas.tan(angle)));
			if (spreadAngle != 0) {
				int rightEdgeX = BaseCanvas.fromFixed(BaseCanvas.mul(BaseCanvas.toFixed(beamLength), BaseCanvas.tan(angle + spreadAngle))) - horizontalOffset;
				beamHalfWidth = Math.abs(rightEdgeX) >> 1;
			}
		}
		// Only a straight beam with no length is skipped; an angled beam is still drawn.
		if (beamLength <= 0 && angle == 0)
			return;
		if (animType == 1) {
			if (objectType != 0x4d) {
				segmentColors[0] = 16777215;
				segmentColors[1] = 16575487;
				segmentColors[2] = 16436735;
				segmentColors[3] = 16100351;
				segmentColors[4] = 15763455;
				segmentColors[5] = 15427583;
				segmentColors[6] = 14765823;
				segmentColors[7] = 13191167;
			} else {
				segmentColors[0] = 16777215;
				segmentColors[1] = 16777215;
				segmentColors[2] = 16510206;
				segmentColors[3] = 16443389;
				segmentColors[4] = 16310269;
				segmentColors[5] = 16177406;
				segmentColors[6] = 16109309;
				segmentColors[7] = 15975422;
				segmentColors[8] = 15309821;
				segmentColors[9] = 15109117;
				segmentColors[10] = 14571774;
				segmentColors[11] = 14035454;
				segmentColors[12] = 13633790;
			}
		} else if (objectType != 0x4d) {
			segmentColors[0] = 16777215;
			segmentColors[1] = 16776683;
			segmentColors[2] = 16776397;
			segmentColors[3] = 16775850;
			segmentColors[4] = 16775047;
			segmentColors[5] = 16773735;
			segmentColors[6] = 16771919;
			segmentColors[7] = 16765767;
		} else {
			int edgeColor = 15744530;
			int centerColor = 16445400;
			segmentColors[0] = centerColor;
			segmentColors[1] = centerColor;
			segmentColors[2] = centerColor;
			segmentColors[3] = edgeColor;
			segmentColors[4] = edgeColor;
			segmentColors[5] = edgeColor;
		}
		// The top byte sets alpha 0xC8 (200) on every RGB color it is ORed with.
		int alpha = 0xc800_0000;
		int screenX = BaseCanvas.fromFixed(cx - cameraLeft);
		int screenY = BaseCanvas.fromFixed(cy - cameraTop) - 4;
		int segmentHalfWidth = 0;
		// Capping shownSegments here keeps segmentColors indexes in range. With no spread, the
		// index never passes defaultSegmentCount; with spread, larger indexes reuse the last
		// color.
		int maxSegments = beamHalfWidth > defaultSegmentCount ? beamHalfWidth : defaultSegmentCount;
		if (shownSegments > maxSegments)
			shownSegments = maxSegments;
		// left half of the beam, drawn outward from the center line
		for (int segmentIndex = 1; segmentIndex <= shownSegments; segmentIndex++) {
			int segmentX;
			int segmentY;
			int segmentColor;
			if (beamHalfWidth == 0) {
				segmentX = screenX - segmentIndex;
				segmentY = screenY;
				segmentColor = segmentColors[segmentIndex];
			} else if (segmentIndex <= defaultSegmentCount) {
				segmentX = screenX;
				segmentY = screenY;
				segmentColor = segmentColors[segmentIndex];
			} else {
				segmentX = screenX;
				segmentY = screenY;
				segmentColor = segmentColors[defaultSegmentCount];
			}
			GameScreen.drawBlendedLine(segmentX, segmentY, segmentX + horizontalOffset - segmentHalfWidth, segmentY + beamLength, alpha | segmentColor);
			if (beamHalfWidth != 0)
				segmentHalfWidth++;
		}
		GameScreen.drawBlendedLine(screenX, screenY, screenX + horizontalOffset, screenY + beamLength, alpha | segmentColors[0]);
		segmentHalfWidth = 0;
		// The right half starts one pixel out, so its first edge does not overlap the center line.
		if (beamHalfWidth != 0)
			segmentHalfWidth = 1;
		// right half of the beam
		for (int segmentIndex = 1; segmentIndex <= shownSegments; segmentIndex++) {
			int segmentX;
			int segmentY;
			int segmentColor;
			if (beamHalfWidth == 0) {
				segmentX = screenX + segmentIndex;
				segmentY = screenY;
				segmentColor = segmentColors[segmentIndex];
			} else if (segmentIndex <= defaultSegmentCount) {
				segmentX = screenX;
				segmentY = screenY;
				segmentColor = segmentColors[segmentIndex];
			} else {
				segmentX = screenX;
				segmentY = screenY;
				segmentColor = segmentColors[defaultSegmentCount];
			}
			GameScreen.drawBlendedLine(segmentX, segmentY, segmentX + horizontalOffset + segmentHalfWidth, segmentY + beamLength, alpha | segmentColor);
			if (beamHalfWidth != 0)
				segmentHalfWidth++;
		}
		// Mode 1 grows the beam by one segment per call, then plays the impact sprite at the tip.
		// Mode 2 shrinks it by one segment, and mode 0 resets it at once.
		switch (activationState) {
			case 1:
				if (shownSegments < maxSegments) {
					counters[2]++;
					counters[3] = 0;
				} else {
					int spriteFrames = GameScreen.sprites[3].frameCount(28);
					int cachedFrame = counters[3];
					GameScreen.sprites[3].draw(BaseCanvas.graphics, 28, cachedFrame % spriteFrames, screenX + horizontalOffset, screenY + beamLength, 0);
					// The counter wraps to 0 after the last frame; the modulo above keeps the drawn
					// index in range.
					counters[3] = cachedFrame + 1 >= spriteFrames ? 0 : cachedFrame + 1;
				}
				break;
			case 2:
				if (shownSegments > 0)
					counters[2]--;
				break;
			case 0:
				counters[2] = 0;
				counters[3] = 0;
		}
		// collides() reads counters 0, 1 and 5 as reach, half-width and tip offset, so these
		// writes must stay in step with it.
		counters[0] = beamLength - 4;
		counters[1] = counters[2];
		counters[5] = horizontalOffset;
	}

	/**
	 * Tests the center line and both edge lines against the target. With cone, the
	 * edges start at the source point (a cone) rather than running parallel.
	 */
	private boolean collides(BoardState target, int sourceX, int sourceY, boolean cone) {
		int beamHalfWidth = BaseCanvas.toFixed(counters[1]);
		int beamReach = BaseCanvas.toFixed(counters[0]);
		int tipX = sourceX + BaseCanvas.toFixed(counters[5]);
		int tipY = sourceY + beamReach;
		int[] targetBounds = target.toWorldRect(target.bounds);
		if (clipSegmentToRect(sourceX, sourceY, tipX, tipY, targetBounds))
			return true;
		int edgeSourceOneX = cone ? sourceX : sourceX - beamHalfWidth;
		if (clipSegmentToRect(edgeSourceOneX, sourceY, tipX - beamHalfWidth, tipY, targetBounds))
			return true;
		int edgeSourceTwoX = cone ? sourceX : sourceX + beamHalfWidth;
		if (clipSegmentToRect(edgeSourceTwoX, sourceY, tipX + beamHalfWidth, tipY, targetBounds))
			return true;
		return false;
	}

	private static void drawDashedLine(int x1, int y1, int x2, int y2) {
		x1 = BaseCanvas.fromFixed(x1 - cameraLeft);
		y1 = BaseCanvas.fromFixed(y1 - cameraTop);
		x2 = BaseCanvas.fromFixed(x2 - cameraLeft);
		y2 = BaseCanvas.fromFixed(y2 - cameraTop);
		int dashLength = 5;
		int steps = BaseCanvas.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
		if (steps == 0)
			return;
		long stepX = ((long) (x2 - x1) << 16) / steps;
		long stepY = ((long) (y2 - y1) << 16) / steps;
		int previousX = x1;
		int previousY = y1;
		boolean usePrimaryColor = false;
		int step = Math.min(dashLength, steps);
		while (step <= steps) {
			// fixed-point position along the line, rounded to the nearest pixel
			int nextX = (int) (x1 + ((stepX * step >> 15) + 1L >> 1));
			int nextY = (int) (y1 + ((stepY * step >> 15) + 1L >> 1));
			BaseCanvas.setColor(usePrimaryColor ? 0x222222 : 0xffffff);
			usePrimaryColor = !usePrimaryColor;
			BaseCanvas.drawLine(previousX, previousY, nextX, nextY);
			previousX = nextX;
			previousY = nextY;
			// The last step is clamped to steps, so the final dash ends exactly on (x2, y2). For a
			// length of 12, the steps are 5, 10 and 12.
			if (step == steps)
				return;
			step += dashLength;
			if (step > steps)
				step = steps;
		}
	}


    /**
     * This draws one object by type. Objects with a priority of 10000 or more can be skipped entirely
     * through shouldSkipDraw.
     */
    private void draw() {
        if (priority >= 10000 && shouldSkipDraw()) {
            return;
        }

        // Clearing flag 32 lets the hidden check below pass, so this object takes the trait-1024
        // draw path.
        if (objectType == 84 && hasDataFlag(1024) && hasStatus(32) && hasStatus(32768)) {
            clearStatus(32);
        }

        // When flag 32 is set or there is no animation, control falls through to the effect path
        // at the bottom.
        if (!hasStatus(32) && animPlayer != null) {
            // The low two flag bits mirror transform; other bits are kept.
            animPlayer.flags &= ~3;
            animPlayer.flags |= status & 3;

            int drawX = BaseCanvas.fromFixed(posX - cameraLeft);
            int drawY = BaseCanvas.fromFixed(posY - cameraTop);

            if (hasDataFlag(8)) {
                drawX -= getOffsetX();
                drawY -= getOffsetY();
            }

            // This and every early return below skip updateQueuedSprites and drawDebugOverlay at the
            // end of the method.
            if (hasStatus(32768) && hasDataFlag(1024) && (objectType == 1 || objectType == 95)) {
                if (category == 0 && actionId == 1002 && counters[1] >= 0) {
                    renderPeel(posX, posY, 0, 3);
                    return;
                }
                animPlayer.setPosition(drawX, drawY);
                animPlayer.draw();
                return;
            }

            if (objectType == 1) {
                renderSpecial(drawX, drawY);
                if (!GameScreen.hudHidden) {
                    int iconId = 0;
                    if (bonusReady) {
                        iconId = 201;
                    } else if (!isPowerUp(0) && !isPowerUp(5)) {
                        // powerUp 2 gives icon 203, 3 gives 204, and so on.
                        iconId = 203 + powerUp - 2;
                    } else if (actionId == 552) {
                        iconId = 207;
                    } else if (actionId == 554) {
                        iconId = 206;
                    }
                    if (iconId != 0) {
                        GameScreen.drawLabel(2, BaseCanvas.getText(iconId), BaseCanvas.fromFixed(posX - cameraLeft),
                                BaseCanvas.fromFixed(posY - cameraTop + bounds[1]), 12, 2, 60, 33);
                    }
                }

                if (actionId == 52) {
                    showStatusMessage();
                }

                if (checkpointFading) {
                    // The alpha runs from 255 at effectTimer 0 down to 1 at 60 (30 gives 128); the
                    // mask keeps it in 0..255.
                    int alpha = (255 - effectTimer * 254 / 60) & 255;
                    GameScreen.effectList[2].setOpacity(0, alpha);
                    GameScreen.effectList[2].draw(BaseCanvas.graphics, 0, 0,
                            BaseCanvas.fromFixed(counters[9] - cameraLeft),
                            BaseCanvas.fromFixed(counters[10] - cameraTop), 0);
                    // The check comes before the increment, so the frame at 60 is still drawn
                    // (alpha 1) before the opacity is restored and the fade ends.
                    if (effectTimer == 60) {
                        GameScreen.effectList[2].setOpacity(0, 255);
                        checkpointFading = false;
                        effectTimer = 0;
                    }
                    // The fade holds while the screen is dirty and resumes afterwards.
                    if (!GameScreen.redrawOnly) {
                        effectTimer++;
                    }
                }
            } else if (objectType == 6) {
                animPlayer.setPosition(drawX, drawY);
                animPlayer.draw();
                if (actionId == 2008 && attributes[8] > 0) {
                    GameScreen.sprites[1].setPalette(5);
                    GameScreen.sprites[1].draw(BaseCanvas.graphics, attributes[8], drawX, drawY, 0);
                }
            } else if (objectType == 7) {
                if (actionId == 2000) {
                    // ring buffer of the last three entries: anim, frame, x, y
                    int[] trailData = trailBuffer;
                    int current = trailIndex;
                    int base = current << 2;
                    // trailData[base+2..3] is the position written on the previous draw, so ghosts
                    // appear only when the object moved 512 or more on either axis since then.
                    int odx = trailData[base + 2] - posX;
                    int ody = trailData[base + 3] - posY;
                    if (Math.abs(odx) >= 512 || Math.abs(ody) >= 512) {
                        int ghostCount = 0;
                        for (int i = 0; i < 3; i++) {
                            // This starts at the oldest slot and ends at the current one; with
                            // current = 1 it visits 2, 0, 1. The walk stops at the first slot that
                            // is within 512 of the new position.
                            int slot = (current + i + 1) % 3;
                            int idx = slot << 2;
                            int storedAnim = trailData[idx++];
                            // The stored frame field is skipped, so ghosts use the current
                            // animPlayer.frame.
                            idx++;
                            int px = trailData[idx++];
                            int py = trailData[idx];
                            if (Math.abs(px - posX) < 512 && Math.abs(py - posY) < 512) {
                                break;
                            }
                            // A negative stored anim marks an unused slot; it is not drawn but
                            // still lowers the next ghost's frame (36, 35, 34).
                            if (storedAnim >= 0) {
                                GameScreen.drawFrame(3, 36 - ghostCount,
                                        animPlayer.frame, px, py, status);
                            }
                            ghostCount++;
                        }
                    }
                    sprite.setPalette(0);
                    // Advance first, then overwrite, so trailIndex always points at the newest
                    // entry read on the next draw.
                    trailIndex = (trailIndex + 1) % 3;
                    int writeIdx = trailIndex << 2;
                    trailData[writeIdx++] = animPlayer.animId;
                    trailData[writeIdx++] = animPlayer.frame;
                    trailData[writeIdx++] = posX;
                    trailData[writeIdx] = posY;
                }
                animPlayer.setPosition(drawX, drawY);
                animPlayer.draw();
            } else if (objectType == 68) {
                updateSwarm(drawX, drawY);
            } else if (objectType == 23) {
                animPlayer.setPosition(drawX, drawY);
                animPlayer.draw();
            } else if (objectType != 0 && objectType != 37) {
                if (objectType == 51) {
                    if (drawY < 272) {
                        GameScreen.drawWaves(Math.max(drawX, 0), drawY);
                    }
                    drawTiledBackground(BaseCanvas.fromFixed(posX),
                            BaseCanvas.fromFixed(posY), attributes[7], attributes[8]);
                } else if (objectType == 33) {
                    GameScreen.sprites[17].draw(BaseCanvas.graphics, animPlayer.animId - 2, animPlayer.frame,
                            drawX, drawY, status);
                    // The end caps use the two anims before animId: the left cap is at drawX and
                    // the right cap is (attributes[9]-1)*attributes[10] further. For attributes[9] = 4 and attributes[10]
                    // = 16, the caps are at 0 and 48 and the middles at 16 and 32.
                    GameScreen.sprites[17].draw(BaseCanvas.graphics, animPlayer.animId - 1, animPlayer.frame,
                            drawX + (attributes[9] - 1) * attributes[10], drawY, status);
                    for (int col = 1; col < attributes[9] - 1; col++) {
                        int ox = attributes[10] * col;
                        animPlayer.setPosition(drawX + ox, drawY);
                        animPlayer.draw();
                    }
                } else if (objectType == 53) {
                    short yOffset = attributes[11];
                    short prevId = attributes[7];
                    short nextId = attributes[8];
                    short[] prevSt = getData(prevId);
                    short[] nextSt = getData(nextId);

                    short curId = prevId;
                    short[] curSt = prevSt;
                    // This walks the chain through index 6 from prevId. It stops on a non-positive
                    // id, on reaching nextId, or on coming back around to prevId, so a ring
                    // through prevId ends after one pass.
                    while (curId > 0) {
                        // The next node is looked up before the nextId test because the segment
                        // needs both ends.
                        short[] linkedSt = getData(curSt[6]);
                        if (curId == nextId) {
                            break;
                        }
                        drawDashedLine(BaseCanvas.toFixed(curSt[2]), BaseCanvas.toFixed(curSt[3] + yOffset),
                                BaseCanvas.toFixed(linkedSt[2]), BaseCanvas.toFixed(linkedSt[3] + yOffset));
                        curId = curSt[6];
                        curSt = getData(curId);
                        if (curId == prevId) {
                            break;
                        }
                    }

                    if (prevSt != null) {
                        int sx = prevSt[2] - BaseCanvas.fromFixed(cameraLeft);
                        int sy = prevSt[3] + yOffset - BaseCanvas.fromFixed(cameraTop);
                        animPlayer.setPosition(sx, sy);
                        animPlayer.draw();
                    }
                    if (nextSt != null) {
                        int sx = nextSt[2] - BaseCanvas.fromFixed(cameraLeft);
                        int sy = nextSt[3] + yOffset - BaseCanvas.fromFixed(cameraTop);
                        animPlayer.setPosition(sx, sy);
                        animPlayer.draw();
                    }
                } else if (objectType == 52) {
                    int[] rotatedBounds = new int[4];
                    int animId = animPlayer.animId;
                    // rotatingSizes holds width and height in pairs indexed by animId.
                    int w = GameScreen.rotatingSizes[animId << 1];
                    int h = GameScreen.rotatingSizes[(animId << 1) + 1];
                    // The pivot is (w/2, 12); rotatedBounds comes back with an offset in [0], [1]
                    // and a size in [2], [3], which places the result back around that pivot.
                    int[] pixels = GameScreen.rotate(GameScreen.rotatingImages[animId], w, h, w / 2, 12,
                            BaseCanvas.angleRange - counters[0], rotatedBounds);
                    BaseCanvas.drawPixels(pixels, 0, rotatedBounds[2], drawX + (rotatedBounds[0] - w / 2),
                            drawY - 12 + (rotatedBounds[1] - 12), rotatedBounds[2], rotatedBounds[3], true);
                } else if (objectType != 15 && objectType != 63) {
                    if (objectType == 87) {
                        drawRotated(drawX, drawY);
                    } else {
                        if (objectType == 10) {
                            sprite.setPalette(0);
                            if (attributes[11] == 1) {
                                sprite.setPalette(1);
                            } else if (attributes[11] == 9 && actionId == 206) {
                                sprite.setPalette(1);
                            }
                            sprite.frameStep = attributes[15];
                        } else if (objectType == 42) {
                            sprite.frameStep = -1;
                        } else if (objectType == 56) {
                            sprite.frameStep = 0;
                        } else if (objectType == 35) {
                            // Four arms are spaced counters[2] apart starting at counters[0];
                            // armAngle advances for inactive arms too, so positions do not shift
                            // when an arm is off.
                            int armAngle = counters[0];
                            for (int i = 0; i < 4; i++) {
                                if (attributes[8 + i] > 0) {
                                    for (int k = 1; k < 4; k++) {
                                        // Three dots go at one, two and three thirds of attributes[12]
                                        // converted to pixels; setPolarOffset leaves the point in
                                        // scratch[2..3].
                                        int scaledDist = BaseCanvas.toFixed(attributes[12] * k) / 3;
                                        setPolarOffset(scaledDist, armAngle, posX, posY);
                                        GameScreen.drawFrame(7, 11, 0, scratch[2], scratch[3], 0);
                                    }
                                }
                                armAngle += counters[2];
                            }
                        } else if (objectType == 64) {
                            switch (actionId) {
                                case 2001:
                                    drawSegments(posX, posY, 0, 0, 0, attributes[9]);
                                    break;
                                case 2002:
                                    drawSegments(posX, posY, 1, 0, 0, attributes[9]);
                                    break;
                                case 2003:
                                    drawSegments(posX, posY, 2, 0, 0, attributes[9]);
                                    break;
                                default:
                                    break;
                            }
                            if (attributes[9] == 1) {
                                sprite.setPalette(1);
                            } else {
                                sprite.setPalette(0);
                            }
                        } else if (objectType == 66) {
                            if (actionId == 2000 || actionId == 2003) {
                                // This is the angle of the movement (velocity, velocityY). Bit 2 is
                                // set when it is outside 0..angleHalf, and bit 1 is cleared in the
                                // first and last quarter turns.
                                int moveAngle = BaseCanvas.atan2(velocity, velocityY);
                                if (moveAngle >= 0 && moveAngle <= BaseCanvas.angleHalf) {
                                    animPlayer.flags &= ~2;
                                } else {
                                    animPlayer.flags |= 2;
                                }
                                if ((moveAngle >= 0 && moveAngle < BaseCanvas.baseAngle)
                                        || (moveAngle >= BaseCanvas.angleThreeQuarters && moveAngle < BaseCanvas.angleRange)) {
                                    animPlayer.flags &= ~1;
                                } else {
                                    animPlayer.flags |= 1;
                                }
                                int dir = animPlayer.flags & 3;
                                // This is the angle within the quarter turn, measured from the other
                                // end when the draw is flipped (dir 1 or 2).
                                int quadrantAngle = moveAngle % BaseCanvas.baseAngle;
                                if (dir == 1 || dir == 2) {
                                    quadrantAngle = BaseCanvas.baseAngle - quadrantAngle;
                                }
                                int variant = 2;
                                // Variants 2 to 5 cover the bands below scale(15),
                                // scale(15)..scale(45), scale(45)..scale(75) and scale(75) upward.
                                if (quadrantAngle >= BaseCanvas.scale(15) && quadrantAngle < BaseCanvas.scale(45)) {
                                    variant = 3;
                                } else if (quadrantAngle >= BaseCanvas.scale(45) && quadrantAngle < BaseCanvas.scale(75)) {
                                    variant = 4;
                                } else if (quadrantAngle >= BaseCanvas.scale(75)) {
                                    variant = 5;
                                }
                                animPlayer.setAnimation(variant, -1);
                            }
                        } else if (objectType == 69) {
                            // This picks the cached frame among attributes[7..10] with the largest
                            // attributes[8]; only positive values qualify, and ties keep the earlier
                            // one.
                            BoardState selected = null;
                            short maxVal = 0;
                            for (int k = 0; k < 4; k++) {
                                BoardState candidate = find(attributes[7 + k], false);
                                if (candidate != null && maxVal < candidate.attributes[8]) {
                                    maxVal = candidate.attributes[8];
                                    selected = candidate;
                                }
                            }
                            if (selected != null) {
                                drawDashedLine(posX, posY, selected.posX, selected.posY);
                            }
                        } else if (objectType == 61) {
                            fillTerrain();
                        } else if (objectType == 81) {
                            if (actionId == 2004 || actionId == 2005 || actionId == 2006) {
                                if (actionId == 2004) {
                                    drawTether();
                                }
                                drawSwinging(drawX, drawY);
                                return;
                            }
                        } else if (objectType == 92) {
                            if (actionId == 2003) {
                                // The shift by 8 multiplies the player's attributes[3] by 256 before the
                                // camera offset is subtracted.
                                int targetY = player.attributes[3] << 8;
                                // The anim is 1, 2 or 3 from drawY in steps of 60, capped at 3;
                                // 102 of 255 is 40% opacity.
                                int level = drawY / 60 > 2 ? 2 : drawY / 60;
                                GameScreen.effectList[2].setOpacity(0, 102);
                                GameScreen.effectList[2].draw(BaseCanvas.graphics, 1 + level, 0, drawX,
                                        BaseCanvas.fromFixed(targetY - cameraTop), 0);
                            }
                        } else if (!hasDataFlag(1024) && objectType != 90) {
                            if (objectType == 71) {
                                sprite.setPalette(0);
                            } else if (objectType == 12 && (actionId == 2000 || actionId == 2005) && !GameScreen.redrawOnly) {
                                if (attributes[6] >= 57 && attributes[6] <= 61) {
                                    // index of the highest set bit
                                    int bit;
                                    // attributes[8] must be positive here: with 0 the shift stays 0 and
                                    // with a negative value it stays -1, so the loop never ends.
                                    // For example, attributes[8] = 8 gives bit 3 and hint 23, while
                                    // attributes[8] = 1 gives bit 0 and hint -1.
                                    for (bit = 0; attributes[8] >> bit != 1; bit++) {}
                                    if (bit > 0) {
                                        GameScreen.showHint(20 + bit, true, true);
                                    } else {
                                        GameScreen.showHint(-1, true, true);
                                    }
                                } else if (attributes[6] == 55 || attributes[6] == 62 || attributes[6] == 56) {
                                    GameScreen.showHint(-1, false, false);
                                }
                            }
                        } else {
                            // counters[3] counts draws, so anim goes 0, 0, 1, 1 and repeats.
                            counters[3]++;
                            int anim = (counters[3] % 4) <= 1 ? 0 : 1;
                            if (objectType == 72) {
                                if (actionId == 3002 || actionId == 3004) {
                                    sprite.setPalette(anim);
                                } else {
                                    sprite.setPalette(0);
                                }
                            } else if (objectType == 89) {
                                if (actionId == 2019) {
                                    sprite.setPalette(anim);
                                } else {
                                    sprite.setPalette(0);
                                }
                                if (disabled) {
                                    sprite.frameStep = 0;
                                } else {
                                    sprite.frameStep = -1;
                                }
                            } else if (objectType == 67) {
                                if (actionId == 3004) {
                                    sprite.setPalette(anim);
                                } else {
                                    sprite.setPalette(0);
                                }
                            } else if (objectType == 77) {
                                animPlayer.flags &= ~1;
                            }
                            if (objectType == 75) {
                                if (actionId == 2014) {
                                    sprite.setPalette(anim);
                                } else {
                                    sprite.setPalette(0);
                                }
                            }
                            if (objectType == 77) {
                                if (counters[11] > 0) {
                                    sprite.setPalette(anim);
                                } else {
                                    sprite.setPalette(0);
                                }
                            }
                            if (objectType == 84) {
                                if (actionId == 3004) {
                                    sprite.setPalette(anim);
                                } else {
                                    sprite.setPalette(0);
                                }
                                if (actionId == 2029 || actionId == 2006 || actionId == 2030 || actionId == 2007) {
                                    // draw 4 copies
                                    int offset = 18 * counters[7];
                                    sprite.setPalette(2);
                                    animPlayer.setPosition(drawX + offset, drawY + offset);
                                    animPlayer.draw();
                                    animPlayer.setPosition(drawX - offset, drawY + offset);
                                    animPlayer.draw();
                                    animPlayer.setPosition(drawX - offset, drawY - offset);
                                    animPlayer.draw();
                                    animPlayer.setPosition(drawX + offset, drawY - offset);
                                    animPlayer.draw();
                                    sprite.setPalette(0);
                                    return;
                                }
                                if (actionId == 2026) {
                                    drawHistory(46);
                                }
                            }
                            if (objectType == 94) {
                                if (actionId == 2014) {
                                    sprite.setPalette(anim);
                                } else {
                                    sprite.setPalette(0);
                                }
                                if (actionId == 2007) {
                                    int[] hitbox = getScreenRect();
                                    // Equal left and right edges mean an empty rectangle, so
                                    // nothing is reported; the same test guards the type 77
                                    // overlays.
                                    if (hitbox[0] != hitbox[2]) {
                                        int resizeMode = 1;
                                        // A stateTime above 396 picks mode 2, which shrinks the bar.
                                        if (stateTime > 396) {
                                            resizeMode = 2;
                                        }
                                        drawGradientBar(posX + rectCenterX(hitbox), posY + rectCenterY(hitbox), resizeMode);
                                    }
                                }
                            }
                            if (counters[13] > 0 && hasStatus(32768)) {
                                sprite.setPalette(counters[13]);
                            }
                            if (category == 0 && actionId == 1002) {
                                if (objectType == 67) {
                                    // Type 67 writes 50 into slot 0 of counters[2], the same value
                                    // the test below compares against.
                                    counters[2] = setByte(counters[2], 0, 50, 0);
                                }
                                int padding;
                                int peelSpeed;
                                if (objectType == 90) {
                                    int transparent = 0xFFFF00FF;
                                    // For type 90 the horizontal offset is the width difference
                                    // between the reference frame's tile and this one's.
                                    Image targetImg = renderFrame(target.sprite, target.animPlayer.animId,
                                            target.animPlayer.frame, target.status, transparent);
                                    Image myImg = renderFrame(sprite, animPlayer.animId, animPlayer.frame, status, transparent);
                                    padding = targetImg.getWidth() - myImg.getWidth();
                                    peelSpeed = 6;
                                } else {
                                    if (objectType == 89) {
                                        peelSpeed = 6;
                                    } else {
                                        peelSpeed = 3;
                                    }
                                    padding = 0;
                                }
                                if (getByte(counters[2], 0) >= 50) {
                                    if (counters[1] >= 0) {
                                        // The message shows only when counters[1] is exactly 0 and
                                        // trigger 1 is not set.
                                        if (!hasFlag(1) && counters[1] == 0) {
                                            GameScreen.playCue(0, 22);
                                        }
                                        renderPeel(posX, posY, padding, peelSpeed);
                                        return;
                                    }
                                } else {
                                    counters[2] = setByte(counters[2], 0, getByte(counters[2], 0), 1);
                                    sprite.setPalette(anim);
                                }
                            }
                        }
                        animPlayer.setPosition(drawX, drawY);
                        animPlayer.draw();
                    }
                } else {
                    // Type 15 with bit 32 of attributes[4] draws nothing and skips callbacks.
                    if (objectType == 15 && (attributes[4] & 32) != 0) {
                        return;
                    }
                    // The cast requires types 15 and 63 to carry a BlendedRenderer. The sprite is
                    // drawn twice, first with the type's frame in mode 0 and then with frame 0 in
                    // mode 1, which is the state it is left in.
                    BlendedRenderer br = (BlendedRenderer) sprite;
                    br.setPalette(objectType == 63 ? 2 : 1);
                    br.blendMode = 0;
                    animPlayer.setPosition(drawX, drawY);
                    animPlayer.draw();
                    br.setPalette(0);
                    br.blendMode = 1;
                    animPlayer.draw();

                    if (objectType == 63) {
                        // The counter switches to the cursor's second frame at 1 or below, and the
                        // cursor frame is reset after drawing.
                        if (counters[3] <= 1) {
                            GameScreen.cursorSprite.setPalette(1);
                        }
                        GameScreen.drawNumber(counters[3], drawX, drawY, 1, 3);
                        GameScreen.cursorSprite.setPalette(0);
                    }
                }
            } else {
                int gridOffset = 0;
                if (objectType == 0) {
                    sprite.setPalette(attributes[14]);
                }
                if (objectType == 37) {
                    // Type 37 reads its grid from attributes[10..13] instead of attributes[8..11].
                    gridOffset = 2;
                } else if ((attributes[13] & 4) != 0) {
                    // With bit 4 the grid is placed from attributes[2], attributes[3] against backgroundOffsetX/Y rather
                    // than the physics position.
                    drawX = attributes[2] - backgroundOffsetX;
                    drawY = attributes[3] - backgroundOffsetY;
                }
                // This draws attributes[8+f] × attributes[9+f] copies; for example, 2 and 3 give 6 draws,
                // offset by attributes[10+f] per row and attributes[11+f] per column.
                for (int row = 0; row < attributes[8 + gridOffset]; row++) {
                    for (int col = 0; col < attributes[9 + gridOffset]; col++) {
                        int ox = attributes[10 + gridOffset] * row;
                        int oy = attributes[11 + gridOffset] * col;
                        animPlayer.setPosition(drawX + ox, drawY + oy);
                        animPlayer.draw();
                    }
                }

                // The dust cycles through the frames of anim 11 using frameCounter while the
                // moving player touches a type 0 object with attributes[7] 9 and attributes[6] 2.
                if (objectType == 0 && attributes[7] == 9 && attributes[6] == 2
                        && (player.velocity != 0 || player.velocityY != 0) && overlapsFrame(player)) {
                    int frameCount = GameScreen.sprites[3].frameCount(11);
                    int frame = BaseCanvas.frameCounter % frameCount;
                    GameScreen.drawFrame(3, 11, frame, player.posX,
                            posY + bounds[1], player.status);
                }
            }

            if (objectType == 77) {
                animPlayer.flags &= ~1;
                int[] hb = getScreenRect();
                switch (actionId) {
                    case 2004:
                        if (hb[0] != hb[2]) {
                            drawSegments(posX + rectCenterX(hb), posY + rectCenterY(hb), 1, 0, 0, 1);
                        }
                        break;
                    case 2013:
                        if (hb[0] != hb[2]) {
                            drawSegments(posX + hb[0], posY + hb[3], 1, 255, 0, 0);
                            drawSegments(posX + hb[2], posY + hb[3], 1, -75, 0, 0);
                        }
                        break;
                    case 2018:
                        if (hb[0] != hb[2]) {
                            // 2018 and 2019 mirror each other, one taking 180 - counters[8] from the
                            // left edge and the other counters[8] from the right edge.
                            drawSegments(posX + hb[0], posY + hb[3], 1, 180 - counters[8], 5, 0);
                        }
                        break;
                    case 2019:
                        if (hb[0] != hb[2]) {
                            drawSegments(posX + hb[2], posY + hb[3], 1, counters[8], 5, 0);
                        }
                        break;
                    default:
                        break;
                }
                if (hasStatus(32768)) {
                    switch (animPlayer.animId) {
                        case 2:
                            if (hb[0] != hb[2]) {
                                drawSegments(posX + rectCenterX(hb), posY + rectCenterY(hb), 1, 0, 0, 1);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            updateQueuedSprites(layoutId);
            drawDebugOverlay();
            return;
        }

        // For example, type 205 plays effect 4; types up to 200 play nothing, but drawDebugOverlay still
        // runs.
        int effectId = objectType - 201;
        if (objectType > 200) {
            SoundPlayer.play(BaseCanvas.graphics, effectId);
        }
        drawDebugOverlay();
    }



	private void renderSpecial(int drawX, int drawY) {
		boolean chargeTrail = this.objectType == 1 && this.category == 131072 && (this.actionId == 211 || this.actionId == 212);
		boolean dashTrail = this.objectType == 1 && this.category == 131072 && this.actionId == 51;
		if(chargeTrail || dashTrail) {
			// Afterimage trail: a ring of three recorded positions, each entry holds animation, frame, x and y
			int[] trail = trailBuffer;
			int headSlot = trailIndex;
			int headOffset = headSlot << 2;
			int dx = trail[headOffset + 2] - this.posX;
			int dy = trail[headOffset + 3] - this.posY;
			int basePalette = 8;
			if(bonusReady) {
				basePalette = 11;
			}

			// The charge overlay is drawn for the first six frames only, using the transform
			// captured on frame 0.
			if(chargeTrail && this.counters[0] <= 5) {
				if(this.counters[0] == 0) {
					this.counters[3] = this.status;
				}

				int savedTransform = this.counters[3];
				this.sprite.setPalette(basePalette - 1);
				GameScreen.drawFrame(1, 54, 0, this.counters[1], this.counters[2], savedTransform);
				this.counters[0]++;
			}

			// The trail appears only when the latest recorded position is at least 512 away on one
			// axis.
			if(Math.abs(dx) >= 512 || Math.abs(dy) >= 512) {
				for(int step = 0; step < 3; ++step) {
					// Walks from the oldest entry to the newest, darkest palette first. It stops
					// at the first entry within 512 of the current position, so newer entries
					// after it are not drawn either.
					int offset = ((headSlot + step + 1) % 3) << 2;
					int anim = trail[offset++];
					int frame = trail[offset++];
					int px = trail[offset++];
					int py = trail[offset];
					if(Math.abs(px - this.posX) < 512 && Math.abs(py - this.posY) < 512) {
						break;
					}

					if(anim >= 0) {
						this.sprite.setPalette(basePalette - step);
						GameScreen.drawFrame(1, anim, frame, px, py, this.status);
					}
				}
			}

			this.sprite.setPalette(0);
			// The index moves before the write, so the oldest entry is overwritten and trailIndex
			// always names the latest position.
			trailIndex = ++trailIndex % 3;
			int writeOffset = trailIndex << 2;
			trail[writeOffset++] = this.animPlayer.animId;
			trail[writeOffset++] = this.animPlayer.frame;
			trail[writeOffset++] = this.posX;
			trail[writeOffset] = this.posY;
		}

		int palette = 0;
		if(this.isPowerUp(1)) {
			palette = BaseCanvas.frameCounter % 2;
		} else if(blinkTimer > 0) {
			palette = blinkTimer % 2 * 3;
		} else if(bonusReady) {
			palette = 4;
		}

		if(this.isPowerUp(2)) {
			this.sprite.frameStep = 0;
		} else if(this.isPowerUp(3)) {
			this.sprite.frameStep = 1;
		} else {
			this.sprite.frameStep = -1;
		}

		// These actions always draw without a flip override, whatever the direction flags say.
		if(this.actionId == 550 || this.actionId == 553 || this.actionId == 552) {
			this.sprite.frameStep = -1;
		}
		
		if (category == 720896){
			drawHealthBar(this);
		}

		int angleStep = BaseCanvas.angleRange / 3;
		int baseFrame = 23;
		int orbitPalette = 0;
		if(switchState != 0) {
			if(switchState == 2) {
				baseFrame = 26;
				orbitPalette = 1;
			}

			GameScreen.effectList[1].setPalette(orbitPalette);

			// Orbiting items behind the sprite
			for(int orbit = 0; orbit < 3; ++orbit) {
				this.setPolarOffset(6144, orbitAngle + orbit * angleStep, 0, 0);
				// setPolarOffset leaves the offset in scratch[2..3]. With the 6144 radius, y in
				// -6144..6144 maps to baseFrame..baseFrame-2, e.g. y = 0 gives baseFrame-1.
				int frame = baseFrame - 3 * (6144 + scratch[3]) / 12289;
				// Only the upper half of the orbit is drawn before the sprite; the y >= 0 half is
				// drawn after it. Y is quartered to flatten the circle into an ellipse.
				if(scratch[3] < 0) {
					scratch[3] >>= 2;
					if(this.hasStatus(2)) {
						scratch[3] += 2816;
					} else {
						scratch[3] -= 2816;
					}

					GameScreen.drawFrame(3, frame, 0, this.posX + scratch[2], this.posY + scratch[3], 1);
					GameScreen.effectList[1].draw(BaseCanvas.graphics, 2 - (baseFrame - frame), 0, BaseCanvas.fromFixed(this.posX + scratch[2] - cameraLeft), BaseCanvas.fromFixed(this.posY + scratch[3] - cameraTop), 1);
				}
			}
		}

		this.sprite.setPalette(palette);
		this.animPlayer.setPosition(drawX, drawY);
		// One-shot: frame 57 replaces the normal draw for a single frame.
		if(turnFramePending) {
			GameScreen.drawFrame(1, 57, 0, this.posX, this.posY, this.status);
			turnFramePending = false;
		} else {
			this.animPlayer.draw();
		}

		if(switchState != 0) {
			// Orbiting items in front of the sprite
			for(int orbit = 0; orbit < 3; ++orbit) {
				this.setPolarOffset(6144, orbitAngle + orbit * angleStep , 0, 0);
				int frame = baseFrame - (6144 + scratch[3]) * 3 / 12289;
				if(scratch[3] >= 0) {
					scratch[3] >>= 2;
					if(this.hasStatus(2)) {
						scratch[3] += 2816;
					} else {
						scratch[3] -= 2816;
					}

					GameScreen.drawFrame(3, frame, 0, this.posX + scratch[2], this.posY + scratch[3], 0);
					GameScreen.effectList[1].draw(BaseCanvas.graphics, 2 - (baseFrame - frame), 0, BaseCanvas.fromFixed(this.posX + scratch[2] - cameraLeft), BaseCanvas.fromFixed(this.posY + scratch[3] - cameraTop), 0);
				}
			}

			// The orbit phase advances once per call, after both passes, so back and front use the
			// same angles.
			orbitAngle -= Offsets.smallOffset;
			orbitAngle %= BaseCanvas.angleRange;
		}

		if(this.category == 65536 && actionId == 42) {
			int effectAnim = 29;
			if(GameScreen.currentStage == 4) {
				effectAnim = 33;
			}

			int frameCount = GameScreen.sprites[3].frameCount(effectAnim);
			GameScreen.drawFrame(3, effectAnim, BaseCanvas.frameCounter / 3 % frameCount, this.posX, this.posY, this.status & 1);
		}

		if(category == 524288) {
			if(this.actionId == 44 || this.actionId == 45) {
				if(actionId == 44)
					drawX += BaseCanvas.frameCounter % 2;
				activeSprite.animPlayer.setPosition(drawX, drawY);
				activeSprite.sprite.setPalette(0);
				activeSprite.animPlayer.setAnimation(7, 1);
				activeSprite.animPlayer.draw();
				activeSprite.sprite.setPalette(1);
				activeSprite.animPlayer.setAnimation(8, 1);
				activeSprite.animPlayer.draw();
				activeSprite.sprite.setPalette(0);
				return;
			}
			if(this.actionId == 46) {
				if(activeSprite.animPlayer.animId != 9) {
					activeSprite.animPlayer.setAnimation(9, 1);
				}
				activeSprite.animPlayer.setPosition(drawX, drawY);
				activeSprite.animPlayer.draw();
				activeSprite.animPlayer.update(GameScreen.frameStep);
				// When animation 9 ends, the active sprite gets status 32 and this object's state
				// index is reset.
				if(activeSprite.animPlayer.isFinished()){
					activeSprite.setStatus(32);
					changeStateIndex(-1, 0);
				}
			}
		}
	}

	
		
		private void updateSwarm(int drawX, int drawY) {
			int travel = 0;
			int minOffset = 0;
			int maxOffset = 0;
			int angle = BaseCanvas.scale(this.attributes[7]);
			int spread = 0;
			int count = 0;
			int start = 0;
			int tick = this.counters[0];
			// Requires animId 4, 5 or 6. Any other value leaves spread at 0 and the cellSize
			// division throws. Bodies use indices 0-9, 10-29 and 30-59, so swarmX and swarmY need at
			// least 60 entries.
			switch(this.animPlayer.animId) {
			case 4:
				travel = tick;
				tick++;
				minOffset = -120;
				maxOffset = 120;
				spread = 24;
				count = 10;
				start = 0;
				break;
			case 5:
				// Animation 5 moves at three quarters of the tick; animation 6 neither moves nor
				// advances the tick.
				travel = (tick >> 1) + (tick >> 2);
				tick++;
				minOffset = -120;
				maxOffset = 120;
				spread = 12;
				count = 20;
				start = 10;
				break;
			case 6:
				minOffset = -120;
				maxOffset = 120;
				spread = 4;
				count = 30;
				start = 30;
				break;
			default:
				break;
			}

			// The cell size is 240 / spread: 10, 20 or 60. Random offsets therefore stay near ±120
			// in every mode.
			int cellSize = (maxOffset - minOffset) / spread;
			int low = -spread >> 1;
			int high = spread >> 1;
			int offsetX = BaseCanvas.mul(travel, BaseCanvas.cos(angle));
			int offsetY = BaseCanvas.mul(travel, BaseCanvas.sin(angle));

			int minX = 0;
			int minY = 0;
			int maxX = 0;
			int maxY = 0;
			for(int index = 0; index < count; ++index) {
				int x = this.attributes[2] + swarmX[start + index] - backgroundOffsetX + offsetX;
				int y = this.attributes[3] + swarmY[start + index] - backgroundOffsetY + offsetY;
				if(index == 0) {
					minX = maxX = x;
					minY = maxY = y;
				}

				minX = Math.min(minX, x);
				minY = Math.min(minY, y);
				maxX = Math.max(maxX, x);
				maxY = Math.max(maxY, y);
				this.animPlayer.setPosition(x, y);
				this.animPlayer.draw();
			}

			// Tick and respawn only change on a non-dirty pass, so a repeated draw in the same
			// frame does not move the swarm.
			if(!GameScreen.redrawOnly) {
				// Once the swarm has left the screen it re-enters from the opposite side
				int exitSide = 0;
				if(offsetX < 0 && maxX < 0) {
					exitSide = 1;
				}

				if(offsetX > 0 && minX > 240) {
					exitSide = 2;
				}

				if(offsetY < 0 && maxY < 0) {
					exitSide = 3;
				}

				if(offsetY > 0 && minY > 320) {
					exitSide = 4;
				}

				// Later checks overwrite earlier ones, so a vertical exit wins over a horizontal
				// one.
				if(exitSide > 0) {
					this.counters[0] = 0;
					if(exitSide == 1) {
						this.attributes[2] = 512;
					} else if(exitSide == 2) {
						this.attributes[2] = -256;
					} else if(exitSide == 3) {
						this.attributes[3] = 672;
					} else if(exitSide == 4) {
						this.attributes[3] = -336;
					}

					for(int index = 0; index < count; ++index) {
						swarmX[start + index] = BaseCanvas.randomInt(low, high) * cellSize;
						swarmY[start + index] = BaseCanvas.randomInt(low, high) * cellSize;
					}
				} else {
					this.counters[0] = tick;
				}
			}
		}	
	
	private void renderPeel(int worldX, int worldY, int padding, int speed) {
		this.clearStatus(128);
		boolean reverse = (this.counters[4] & 2) != 0;
		if(this.hasFlag(1)) {
			if(this.objectType != 1 && this.objectType != 95) {
				try {
					GameScreen.animateText(BaseCanvas.getText(199), 120, 100);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Byte 1 of counters[2] counts frames while the text is shown; at 50 the state
				// changes.
				if(this.getByte(this.counters[2], 1) >= 50) {
					this.changeStateIndex(ConstantTables2.GONE, 0);
					return;
				}

				this.counters[2] = this.setByte(this.counters[2], 1, this.getByte(this.counters[2], 1), 1);
				return;
			}

			if(!reverse) {
				this.setStatus(32);
				return;
			}

			this.animPlayer.setPosition(BaseCanvas.fromFixed(worldX - cameraLeft), BaseCanvas.fromFixed(worldY - cameraTop));
			this.animPlayer.draw();
			return;
		}

		int progress = this.counters[1];
		int anim = this.animPlayer.animId;
		int frame = this.animPlayer.frame;
		Image image = renderFrame(this.sprite, anim, frame, this.status, -65281);
		int width = image.getWidth() + padding;
		int height = image.getHeight();
		int[] source = new int[width * height];
		image.getRGB(source, padding >> 1, width, 0, 0, width - padding, height);
		int rise = width;
		int[] peeled = new int[width * (height + rise)];
		// A reverse run starting from 0 begins fully peeled.
		if(reverse && progress <= 0) {
			progress = rise + width;
		}

		int[] rect = new int[4];
		this.sprite.getFrameBounds(rect, anim, frame, 0, 0, this.status & 3);
		int drawX = BaseCanvas.fromFixed(worldX - cameraLeft) + rect[0] - (padding >> 1);
		int drawY = BaseCanvas.fromFixed(worldY - cameraTop) + rect[1] - rise;
		int lift = 0;
		int jitter = 0;
		int transparent = -65281;
		boolean jitterUp = true;
		int shiftX = 0;
		// Alpha falls linearly from 200 at progress 0 to 0 at width + rise. For width 40 and rise
		// 40, progress 40 gives alpha 100. RGB is kept.
		int alphaMask = 200 - progress * 200 / (width + rise) << 24 | 16777215;
		boolean leftToRight = (this.counters[4] & 1) == 0;

		if(leftToRight) {
			for(int column = 0; column < width; ++column) {
				for(int row = 0; row < height; ++row) {
					// Columns behind the front rise by up to rise rows. Columns that reach the top
					// keep lift 0 and are not drawn, and shiftX moves the image one column per
					// skipped column.
					if(column < progress) {
						if(progress - column < rise) {
							lift = rise - (progress - column);
						} else if(row == 0) {
							--shiftX;
						}

						if(lift != 0) {
							if(column == 0) {
								jitter = BaseCanvas.randomInt(0, 10);
							}

							// Horizontal wobble of each lifted column bounces between -10 and 10,
							// starting at a random value on the first column.
							if(jitter < 10 && jitter > -10) {
								jitter = jitterUp?jitter + 1:jitter - 1;
							} else {
								jitterUp = !jitterUp;
								jitter = jitterUp?jitter + 1:jitter - 1;
							}

							if(column + jitter < width && column + jitter >= 0) {
								peeled[column + (row + lift) * width] = source[column + jitter + row * width] == transparent?0:source[column + jitter + row * width] & alphaMask;
							}
						}
					} else {
						peeled[column + (row + rise) * width] = source[column + row * width] == transparent?0:source[column + row * width];
					}
				}
			}
		} else {
			for(int column = width - 1; column >= 0; --column) {
				for(int row = 0; row < height; ++row) {
					if(column > width - progress) {
						if(column - (width - progress) < rise) {
							lift = rise - (column - (width - progress));
						}

						if(lift != 0) {
							if(column == width - 1) {
								jitter = BaseCanvas.randomInt(0, 10);
							}

							if(jitter < 10 && jitter > -10) {
								jitter = jitterUp?jitter + 1:jitter - 1;
							} else {
								jitterUp = !jitterUp;
								jitter = jitterUp?jitter + 1:jitter - 1;
							}

							if(column + jitter < width && column + jitter >= 0) {
								peeled[column + (row + lift) * width] = source[column + jitter + row * width] == transparent?0:source[column + jitter + row * width] & alphaMask;
							}
						} else if(row == 0) {
							++shiftX;
						}
					} else {
						peeled[column + (row + rise) * width] = source[column + row * width] == transparent?0:source[column + row * width];
					}
				}
			}
		}

		int nextProgress;
		if(!reverse) {
			// Progress advances at double speed once past width. Reaching width + rise sets flag 1
			// and resets progress.
			if(progress < width + rise) {
				if(progress > width) {
					progress += speed;
				}

				nextProgress = progress + speed;
			} else {
				nextProgress = 0;
				this.setFlag(1);
			}
		} else {
			if(progress <= width) {
				progress -= speed;
			}

			if((nextProgress = progress - speed) <= 0) {
				nextProgress = 0;
				this.setFlag(1);
			}
		}

		if(!GameScreen.redrawOnly) {
			this.counters[1] = nextProgress;
		}

		BaseCanvas.drawPixels(peeled, 0, width, drawX + shiftX, drawY, width, height + rise, true);
	}

	private void drawDebugOverlay() {
		if(this == player && debugFreeMove) {
			BaseCanvas.setColor(16711935);
			BaseCanvas.setClip(0, 0, 240, 320);
			BaseCanvas.drawString("NoDropHP: " + (noDropHpCheat?"On":"Off"), 10, 50, 20);
			BaseCanvas.drawString("Bullet: " + (bonusReady?"On":"Off"), 10, 60, 20);
			BaseCanvas.drawString("NoHurt: " + (noHurtCheat?"On":"Off"), 10, 70, 20);
			BaseCanvas.drawString("NoHurt: " + (noHurtCheat?"On":"Off"), 10, 80, 20);
			if(debugPage == 5) {
				BaseCanvas.drawString("Key LeftUp (1) to switch Pass Level", 10, 90, 20);
				BaseCanvas.drawString("Key Up (2) to Kill Boss or camera", 10, 100, 20);
				BaseCanvas.drawString("Key LeftDown (7) to switch NoDropHP", 10, 110, 20);
				BaseCanvas.drawString("Key Down (8) to switch Morph", 10, 120, 20);
				BaseCanvas.drawString("Key RightDown (9) to switch NoHurt", 10, 130, 20);
			} else if(debugPage == 2) {
				BaseCanvas.drawString("Key LeftUp (1) to switch Power Up", 10, 90, 20);
				BaseCanvas.drawString("Key Up (2) to switch Fat", 10, 100, 20);
				BaseCanvas.drawString("Key RightUo (3) to switch Robin Hood", 10, 110, 20);
				BaseCanvas.drawString("Key LeftDown (7) to switch Eskimo", 10, 120, 20);
				BaseCanvas.drawString("Key RightDown (9) to switch Sword Fish", 10, 130, 20);
			} else {
				BaseCanvas.drawString("Key 5 to advance switching", 10, 90, 20);
			}
		}

	}

	private void drawTiledBackground(int areaX, int areaY, int areaWidth, int areaHeight) {
		int viewX = BaseCanvas.fromFixed(cameraLeft);
		int viewY = BaseCanvas.fromFixed(cameraTop);
		Sprite tiles = GameScreen.sprites[30];
		int tileWidth = tiles.moduleWidth(tiles.moduleIndex(1, 0));
		int tileHeight = tiles.moduleHeight(tiles.moduleIndex(1, 0));
		int frame = this.animPlayer.frame;
		if(this.attributes[9] == 0) {
			tiles.setPalette(1);
		} else {
			tiles.setPalette(0);
		}

		// For an area starting left of or above the view, the remainder keeps tiles aligned to the
		// area's origin. Example: -50 with 16-wide tiles starts at -2.
		int startX = Math.max(areaX - viewX, (areaX - viewX) % tileWidth) + viewX;
		int startY = Math.max(areaY - viewY, (areaY - viewY) % tileHeight) + viewY;
		int endX = Math.min(viewX + 240, areaX + areaWidth);
		int endY = Math.min(viewY + 320, areaY + areaHeight);

		for(int y = startY; y < endY; y += tileHeight) {
			for(int x = startX; x < endX; x += tileWidth) {
				tiles.drawAnimFrameEx(BaseCanvas.graphics, 1, frame, x - viewX, y - viewY, 0, 0, 0);
			}
		}

		// The edge row always uses palette 1, and the palette stays at 1 afterward.
		tiles.setPalette(1);

		// Top edge row
		for(int x = startX; x < endX; x += tileWidth) {
			tiles.drawAnimFrameEx(BaseCanvas.graphics, 0, frame, x - viewX, areaY - viewY, 0, 0, 0);
		}

	}
	

	/**
	 * Each entry is kind, owner, sprite, anim, frame, x, y and elapsed time. Once 64 entries are
	 * queued, further adds are dropped silently.
	 */
	private static void addQueuedSprite(int kind, int owner, int spriteIndex, int anim, int frame, int x, int y) {
		if(spriteQueueCount < 64) {
			spriteQueue[spriteQueueCount][0] = kind;
			spriteQueue[spriteQueueCount][1] = owner;
			spriteQueue[spriteQueueCount][2] = spriteIndex;
			spriteQueue[spriteQueueCount][3] = anim;
			spriteQueue[spriteQueueCount][4] = frame;
			spriteQueue[spriteQueueCount][5] = x;
			spriteQueue[spriteQueueCount][6] = y;
			spriteQueue[spriteQueueCount][7] = 0;
			++spriteQueueCount;
		}

	}

	/**
	 * Swap-remove: the last entry is copied into the freed slot, so queue order is not kept.
	 * Returning index - 1 makes the caller's ++index visit the moved entry next. When index was
	 * already the last entry it comes back unchanged.
	 */
	private static int removeQueuedSprite(int index) {
		--spriteQueueCount;
		if(index < spriteQueueCount) {
			System.arraycopy(spriteQueue[spriteQueueCount], 0, spriteQueue[index], 0, spriteQueue[spriteQueueCount].length);
			--index;
		}

		return index;
	}

	static void updateQueuedSprites(int owner) {
		for(int index = 0; index < spriteQueueCount; ++index) {
			if(owner == -1 || spriteQueue[index][1] == owner) {
				int flags = spriteQueue[index][0] & 255;
				// Only entries whose type bits 8-23 equal 256 are handled. The low byte holds
				// flags: bits 0-1 transform, 8 relative to the owner's cached frame, 16 screen
				// coordinates, 32 use effectList.
				if((spriteQueue[index][0] & 16776960) == 256) {
					int spriteIndex = spriteQueue[index][2];
					Sprite sprite;
					if((flags & 32) == 0) {
						sprite = GameScreen.sprites[spriteIndex];
					} else {
						sprite = GameScreen.effectList[spriteIndex];
					}

					int anim = spriteQueue[index][3];
					int frame = spriteQueue[index][4];
					// Entries are drawn only when their owner matches exactly, so a pass with
					// owner -1 draws only owner -1 entries but still advances the timing of all
					// entries.
					if(spriteQueue[index][1] == owner && frame >= 0) {
						int x = spriteQueue[index][5];
						int y = spriteQueue[index][6];
						BoardState anchor;
						if((flags & 8) != 0 && (anchor = find(owner, false)) != null) {
							x += anchor.posX;
							y += anchor.posY;
						}

						if((flags & 16) == 0) {
							x -= cameraLeft;
							y -= cameraTop;
						}

						sprite.draw(BaseCanvas.graphics, anim, frame, BaseCanvas.fromFixed(x), BaseCanvas.fromFixed(y), flags & 3);
					}

					if(owner == -1) {
						int elapsed = spriteQueue[index][7] + GameScreen.frameStep;
						spriteQueue[index][7] = elapsed;

						// Frame durations are scaled by 62 to match frameStep units; a duration
						// of 2 needs 124 elapsed. Several frames can be skipped in one call after
						// a long delta.
						for(int duration = sprite.frameDuration(anim, frame) * BaseCanvas.FRAME_PERIOD; elapsed >= duration; duration = sprite.frameDuration(anim, frame) * BaseCanvas.FRAME_PERIOD) {
							elapsed -= duration;
							spriteQueue[index][7] = elapsed;
							if(frame < sprite.frameCount(anim) - 1) {
								frame++;
								spriteQueue[index][4] = frame;
							} else {
								// Without flag bit 4 the entry is removed after its last frame;
								// with it the animation wraps to frame 0.
								if((flags & 4) == 0) {
									index = removeQueuedSprite(index);
									break;
								}

								frame = 0;
								spriteQueue[index][4] = 0;
							}
						}
					}
				}
			}
		}

	}

	private static int findQueuedSprite(int kind, int owner, int spriteIndex, int anim) {
		for(int index = 0; index < spriteQueueCount; ++index) {
			if(kind == (spriteQueue[index][0] & 16776960) && spriteQueue[index][1] == owner && spriteQueue[index][2] == spriteIndex && spriteQueue[index][3] == anim) {
				return index;
			}
		}

		return -1;
	}

	private static boolean isNotQueued(int owner, int spriteIndex, int anim) {
		return spriteQueueCount > 0 && findQueuedSprite(256, owner, spriteIndex, anim) >= 0 ? false : true;
	}

	private static void startAutoScroll() {
		autoScroll = true;
		autoScrollSpeed = 8192;
		autoScrollX = cameraLeft;
	}

	/**
	 * Bounds are measured from cameraZone, not from this object. Bits are 1 left, 4 right, 2 top, 8
	 * bottom. goalX and goalY are pushed just far enough to bring the target back inside.
	 */
	private int cameraBounds(int targetX, int targetY) {
		int edges = 0;
		if(targetX - cameraZone.posX < 15360) {
			goalX = Math.min(targetX - 15360 + 30720, goalX);
			edges = 1;
		}

		if(targetX - cameraZone.posX > 46080) {
			goalX = Math.max(targetX - 46080 + 30720, goalX);
			edges |= 4;
		}

		if(targetY - cameraZone.posY < 27306) {
			goalY = Math.min(targetY - 27306 + 40960, goalY);
			edges |= 2;
		}

		if(targetY - cameraZone.posY > 61440) {
			goalY = Math.max(targetY - 61440 + 40960, goalY);
			edges |= 8;
		}

		return edges;
	}

	private boolean followTarget(BoardState followed) {
		if(followed == null) {
			return false;
		} else {
			// posX/posY sit 30720 and 40960 below goalX/goalY; cameraBounds reads them through
			// cameraZone.
			this.setPosition(this.goalX - 30720, this.goalY - 40960);
			int edges;
			if((edges = this.cameraBounds(followed.posX, followed.posY)) != 0) {
				int shiftX = 0;
				int shiftY = 0;
				// A horizontal edge takes priority; a vertical shift is applied only when no
				// horizontal edge was hit.
				if((edges & 5) != 0) {
					shiftX = Math.min(Math.max(followed.posX, this.posX + 10240), this.posX + 51200);
					shiftX = followed.posX - shiftX;
				} else if((edges & 10) != 0) {
					shiftY = Math.min(Math.max(followed.posY, this.posY + 13653), this.posY + 68266);
					shiftY = followed.posY - shiftY;
				}

				this.setPosition(this.goalX - 30720 + shiftX, this.goalY - 40960 + shiftY);
				// The shift is kept in goalX/goalY only if followSubject stays inside the bounds
				// afterwards.
				if(followSubject != null && (edges = this.cameraBounds(followSubject.posX, followSubject.posY)) == 0) {
					this.goalX += shiftX;
					this.goalY += shiftY;
				}
			}

			this.setPosition(this.posX, this.posY);
			return true;
		}
	}


  // Places the camera target relative to the followed sprite, depending on its category.
  public final void updateFollow()
  {
    // Works in view-center coordinates: 30720 and 40960 are half of the 61440 x 81920 view, 120 x
    // 160 pixels. Every branch and both followTarget calls must stay between this shift and the
    // one at the end.
    this.goalX += 30720;
    this.goalY += 40960;
    if (followSubject == null)
    {
      followSubject = player;
    }
    if (followSubject != null)
    {
      boolean lookLeft = followSubject.isMirrored();
      if (target != null)
      {
        // With a target, the sprite faces toward it instead of using its own mirroring.
        lookLeft = target.posX - followSubject.posX < 0;
      }
      if (followSubject.category == 65536)
      {
        this.goalY =
            followSubject.posY + (followSubject.hasStatus(2048) ? 10240
                : -10240);
        // Action 49 looks 100 pixels ahead and 80 up, and also skips cameraBounds below.
        if (followSubject.actionId == 49)
        {
          this.goalX =
              followSubject.posX + (lookLeft ? -25600 : 25600);
          this.goalY =
              followSubject.posY - 20480;
        }
        else
        {
          if (followSubject.moveX != 0)
          {
            this.goalX =
                followSubject.posX + (lookLeft ? -10240 : 10240);
          }
          else
          {
            // Without input the current horizontal center is kept.
            this.goalX = this.posX + 30720;
          }
        }
      }
      else if (followSubject.category == 458752)
      {
        this.goalX = followSubject.posX;
        this.goalY = followSubject.posY;
      }
      else if (followSubject.category == 131072)
      {
        this.goalX =
            followSubject.posX + (lookLeft ? -10240 : 10240);
        // Y follows the sprite only for actions 208, 209 and 218 once stateTime reaches 580;
        // otherwise it stays put.
        if ((followSubject.actionId != 208 && followSubject.actionId != 209 && followSubject.actionId != 218)
            || followSubject.stateTime < 580)
        {
          this.goalY = this.posY + 40960;
        }
        else
        {
          this.goalY =
              followSubject.posY + rectCenterY(followSubject.bounds);
        }
      }
      else if (followSubject.category == 589824)
      {
        this.goalX =
            followSubject.posX + (lookLeft ? -10240 : 10240);
        this.goalY = this.posY + 40960;
      }
      else
      {
        this.goalX =
            followSubject.posX + (lookLeft ? -10240 : 10240);
        this.goalY =
            followSubject.posY + (followSubject.hasStatus(2048) ? 10240 : -10240);
      }
      if (followSubject.actionId != 49)
      {
        cameraBounds(followSubject.posX, followSubject.posY);
      }
    }
    followTarget(enemySprite);
    followTarget(bulletSprite);
    this.goalX -= 30720;
    this.goalY -= 40960;
  }

  /**
   * shakeY is the offset added to the camera Y; decayShake runs it down.
   */
  static void setShake(int amount)
  {
    shakeSign = 1;
    shakeY = amount;
  }


  /**
   * attributes[12] bits enable edges: 0x1 left, 0x4 right, 0x2 top, 0x8 bottom. Position is the
   * view's top-left, so right and bottom limits subtract the 240 x 320 view. Only an out-of-range
   * position is pulled back; the target is clamped too, and velocity toward that edge is zeroed.
   */
  private void clampToBounds()
  {
    if ((this.attributes[12] & 0x4) != 0
        && this.posX > BaseCanvas.toFixed(this.attributes[2] + this.attributes[6] - 240))
    {
      this.posX = Math.min(
          this.posX,
          BaseCanvas.toFixed(this.attributes[2]
              + this.attributes[6] - 240));
      this.goalX = Math.min(
          this.goalX,
          BaseCanvas.toFixed(this.attributes[2]
              + this.attributes[6] - 240));
      if (this.velocity > 0)
      {
        this.velocity = 0;
      }
    }
    if ((this.attributes[12] & 1) != 0
        && this.posX < BaseCanvas.toFixed(this.attributes[2]))
    {
      this.posX = Math.max(this.posX,
          BaseCanvas.toFixed(this.attributes[2]));
      this.goalX = Math.max(this.goalX,
          BaseCanvas.toFixed(this.attributes[2]));
      if (this.velocity < 0)
      {
        this.velocity = 0;
      }
    }
    if ((this.attributes[12] & 0x8) != 0
        && this.posY > BaseCanvas.toFixed(this.attributes[3]
        + this.attributes[7] - 320))
    {
      this.posY = Math.min(
          this.posY,
          BaseCanvas.toFixed(this.attributes[3]
              + this.attributes[7] - 320));
      this.goalY = Math.min(
          this.goalY,
          BaseCanvas.toFixed(this.attributes[3]
              + this.attributes[7] - 320));
      if (this.velocityY > 0)
      {
        this.velocityY = 0;
      }
    }
    if ((this.attributes[12] & 0x2) != 0
        && this.posY < BaseCanvas.toFixed(this.attributes[3]))
    {
      this.posY = Math.max(this.posY,
          BaseCanvas.toFixed(this.attributes[3]));
      this.goalY = Math.max(this.goalY,
          BaseCanvas.toFixed(this.attributes[3]));
      if (this.velocityY < 0)
      {
        this.velocityY = 0;
      }
    }
  }


  /**
   * Only cameraZone moves; other units stop. Status 32768 holds it in place with only the shake
   * applied. Always returns -99.
   */
  private int stepActor()
  {
    if (cameraZone != this)
    {
      this.velocity = 0;
      setVelocityY(0);
      return -99;
    }
    decayShake();
    if (hasStatus(32768))
    {
      updateCamera(this.posX + shakeX,
          this.posY + shakeY);
      return -99;
    }
    maxSpeedX = 51200;
    maxSpeedY = 256000;
    if (player.actionId == 51 || player.actionId == 50)
    {
      maxSpeedX = 102400;
      maxSpeedY = 512000;
    }
    else if (player.actionId == 52)
    {
      maxSpeedX = 0;
      maxSpeedY = 0;
    }
    updateFollow();
    int dx = this.goalX - this.posX;
    int dy = this.goalY - this.posY;
    // Velocity pointing away from the target is dropped rather than braked. The product is taken
    // as a long: as an int it overflows (velocity 43200, 196 px off) and dropped a good velocity.
    if ((long) this.velocity * dx < 0)
    {
      this.velocity = 0;
    }
    // Near the target the cap shrinks with the distance (half of it beyond 256) so motion eases
    // in. A zero GameScreen.frameDelta makes the cap 0.
    if (Math.abs(dx) <= BaseCanvas
        .mul(maxSpeedX << 1,
            GameScreen.frameDelta))
    {
      if (Math.abs(dx) > 256)
      {
        if (GameScreen.frameDelta == 0)
        {
          maxSpeedX = 0;
        }
        else
        {
          maxSpeedX = BaseCanvas.fixedDiv(
              Math.abs(dx) >> 1,
              GameScreen.frameDelta);
        }
      }
      else if (GameScreen.frameDelta == 0)
      {
        maxSpeedX = 0;
      }
      else
      {
        maxSpeedX = BaseCanvas.fixedDiv(
            Math.abs(dx),
            GameScreen.frameDelta);
      }
    }
    int accelX = multiplyFixed(102400);
    this.velocity += (dx > 0 ? accelX : -accelX);
    this.velocity = Math.max(this.velocity, -maxSpeedX);
    this.velocity = Math.min(this.velocity, maxSpeedX);
    if (!BaseCanvas.sameDirection(this.velocityY, dy))
    {
      setVelocityY(0);
    }
    if (Math.abs(dy) <= BaseCanvas
        .mul(maxSpeedY << 1,
            GameScreen.frameDelta))
    {
      if (Math.abs(dy) > 256)
      {
        if (GameScreen.frameDelta == 0)
        {
          maxSpeedY = 0;
        }
        else
        {
          maxSpeedY = BaseCanvas.fixedDiv(
              Math.abs(dy) >> 1,
              GameScreen.frameDelta);
        }
      }
      else if (GameScreen.frameDelta == 0)
      {
        maxSpeedY = 0;
      }
      else
      {
        maxSpeedY = BaseCanvas.fixedDiv(
            Math.abs(dy),
            GameScreen.frameDelta);
      }
    }
    int accelY = multiplyFixed(512000);
    setVelocityY(Math.min(Math.max(this.velocityY
        + (dy > 0 ? accelY : -accelY), -maxSpeedY), maxSpeedY));
    if (debugFreeMove && this.pathNodeId <= 0)
    {
      this.goalX = player.posX;
      this.goalY = player.posY - 10240;
      this.goalX -= 30720;
      this.goalY -= 40960;
      setPosition(this.goalX, this.goalY);
      this.velocity = 0;
      setVelocityY(0);
    }
    // Linked units run in center coordinates and write their pixel position into the linked frame:
    // type 3 into shape2[2], type 4 into shape2[3]. The velocity on that axis is restored after
    // followPath.
    if (this.pathNodeId > 0)
    {
      this.posX += 30720;
      this.posY += 40960;
      int savedVel = this.velocity;
      int savedVelY = this.velocityY;
      short[] shape;
      short[] shape2;
      if ((this.attributes[8] == 3 || this.attributes[8] == 4)
          && (shape = getData(this.pathNodeId)) != null
          && (shape2 = getData(shape[6])) != null)
      {
        if (this.attributes[8] == 3)
        {
          shape2[2] = (short) BaseCanvas.fromFixed(this.posX);
        }
        else
        {
          shape2[3] = (short) BaseCanvas.fromFixed(this.posY);
        }
      }
      followPath(false);
      if (this.attributes[8] == 4)
      {
        setVelocityY(savedVelY);
      }
      else if (this.attributes[8] == 3)
      {
        this.velocity = savedVel;
      }
      this.posX -= 30720;
      this.posY -= 40960;
      if (this.attributes[8] == 3)
      {
        clampToBounds();
      }
    }
    else if (this.attributes[12] != 0)
    {
      clampToBounds();
    }
    // Clamp once more against the template's bounds.
    short[] savedAttr = this.attributes;
    // templateZone must already exist (see getTemplate). The swap must be undone before the writes
    // below.
    this.attributes = templateZone.attributes;
    clampToBounds();
    this.attributes = savedAttr;
    if (this.pathNodeId > 0
        && this.attributes[8] != 3)
    {
      this.attributes[2] = (short) BaseCanvas.fromFixed(this.posX);
      this.attributes[3] = (short) BaseCanvas.fromFixed(this.posY);
    }
    // Adds the pixel offsets attributes[9] and [10] plus both shake offsets.
    updateCamera(this.posX + BaseCanvas
        .toFixed(this.attributes[9])
        + shakeX, this.posY + BaseCanvas
        .toFixed(this.attributes[10])
        + shakeY);
    return -99;
  }

  /**
   * Flips the sign each call and halves on every call where it turns positive. From 2048: -2048,
   * 1024, -1024, 512, -512, then 0 instead of 512, which ends the shake. Magnitudes that never
   * reach 512 halve down to 0.
   */
  static void decayShake()
  {
    if (shakeSign != 0)
    {
      shakeSign = -shakeSign;
      shakeY = -shakeY;
      if (shakeY == 512)
      {
        shakeY = 0;
      }
      else if (shakeY > 0)
      {
        shakeY >>= 1;
      }
      if (shakeY == 0)
      {
        shakeSign = 0;
      }
    }
  }


  /**
   * null returns the follow to player. With snap, cameraZone jumps straight to the new follow
   * position with zero velocity.
   */
  static void setTarget(BoardState newTarget, boolean snap)
  {
    if (newTarget == null)
    {
      followSubject = player;
    }
    else if (newTarget != followSubject)
    {
      followSubject = newTarget;
    }
    if (snap && cameraZone != null)
    {
      cameraZone.posX = followSubject.posX + (player
          .isMirrored() ? -10240 : 10240);
      cameraZone.posX -= 30720;
      cameraZone.posY = followSubject.posY - 10240;
      cameraZone.posY -= 40960;
      cameraZone.updateFollow();
      cameraZone.clampToBounds();
      cameraZone.setPosition(cameraZone.goalX, cameraZone.goalY);
      cameraZone.velocity = 0;
      cameraZone.setVelocityY(0);
      updateCamera(cameraZone.posX + shakeX,
          cameraZone.posY + shakeY);
    }
  }


  /**
   * The camera is kept on whole pixels because toPixel then toFixed drops the fraction. Layers 2-4
   * follow it only when their slot is in use. Layers 0 and 1 move only when larger than the 240 x
   * 320 view, and layer 1 sits 16 pixels higher.
   */
  static void updateCamera(int x, int y)
  {
    int px = BaseCanvas.fromFixed(x);
    int py = BaseCanvas.fromFixed(y);
    cameraLeft = BaseCanvas.toFixed(px);
    cameraTop = BaseCanvas.toFixed(py);
    // While locked, the horizontal position comes from autoScrollX, which advances by
    // multiplyFixed(autoScrollSpeed) each call.
    if (autoScroll)
    {
      px = BaseCanvas.fromFixed(autoScrollX);
      autoScrollX += multiplyFixed(autoScrollSpeed);
    }
    for (int slot = 2; slot < 5; slot++)
    {
      if (GameScreen.getSlotValue(slot) != -1)
      {
        SoundPlayer.setLayerOffset(slot, px, py);
      }
    }
    int scrollRangeX = BaseCanvas.toFixed(SoundPlayer.getLayerWidth(2) - 240);
    int scrollRangeY = BaseCanvas.toFixed(SoundPlayer.getLayerHeight(2) - 320);
    int offX = 0;
    if (SoundPlayer.getLayerWidth(0) > 240)
    {
      offX = BaseCanvas.fromFixed(BaseCanvas.fixedDiv(x, BaseCanvas
          .fixedDiv(
              scrollRangeX,
              BaseCanvas.toFixed(SoundPlayer.getLayerWidth(0) - 240))));
    }
    int offY = 0;
    if (SoundPlayer.getLayerHeight(0) > 320)
    {
      offY = BaseCanvas.fromFixed(BaseCanvas.fixedDiv(y, BaseCanvas
          .fixedDiv(
              scrollRangeY,
              BaseCanvas.toFixed(SoundPlayer.getLayerHeight(0) - 320))));
    }
    backgroundOffsetX = offX;
    backgroundOffsetY = offY;
    SoundPlayer.setLayerOffset(0, offX, offY);
    int offX2 = 0;
    if (SoundPlayer.getLayerWidth(1) > 240)
    {
      offX2 = BaseCanvas.fromFixed(BaseCanvas.fixedDiv(x, BaseCanvas
          .fixedDiv(
              scrollRangeX,
              BaseCanvas.toFixed(SoundPlayer.getLayerWidth(1) - 240))));
    }
    int offY2 = 0;
    if (SoundPlayer.getLayerHeight(1) > 320)
    {
      offY2 = BaseCanvas.fromFixed(BaseCanvas.fixedDiv(y, BaseCanvas
          .fixedDiv(
              scrollRangeY,
              BaseCanvas.toFixed(SoundPlayer.getLayerHeight(1) - 320))));
    }
    SoundPlayer.setLayerOffset(1, offX2, offY2 - 16);
  }

  /**
   * null selects the template. A newly active unit takes the old one's position and target, so the
   * camera does not jump, then is clamped to its own region.
   */
  private static void setActive(BoardState unit)
  {
    if (unit == null)
    {
      unit = getTemplate();
    }
    if (cameraZone != unit)
    {
      if (cameraZone != null)
      {
        unit.setPosition(cameraZone.posX, cameraZone.posY);
        unit.goalX = cameraZone.goalX;
        unit.goalY = cameraZone.goalY;
        unit.clampToBounds();
      }
      cameraZone = unit;
    }
  }

  /**
   * Created once; 15 enables all four edges. Creation stores GameScreen.nextObjectId in shape[1] and
   * post-increments it.
   */
  static BoardState getTemplate()
  {
    if (templateZone == null)
    {
      short[] shape;
      (shape = new short[14])[0] = 3;
      shape[1] = (short) (GameScreen.nextObjectId++ );
      shape[4] = 16480;
      shape[6] = (short) (GameScreen.mapColumns << 4);
      shape[7] = (short) (GameScreen.mapRows << 4);
      shape[8] = 2;
      shape[12] = 15;
      shape[13] = -1;
      templateZone = instantiate(shape);
    }
    return templateZone;
  }


  /**
   * bounds holds left, top, right, bottom offsets from the position; edges that only touch the
   * view do not count.
   */
  private boolean isInsideView()
  {
    if (this.posX + this.bounds[2] > cameraLeft
        && this.posX + this.bounds[0] < cameraLeft + 61440
        && this.posY + this.bounds[3] > cameraTop
        && this.posY + this.bounds[1] < cameraTop + 81920)
    {
      return true;
    }
    return false;
  }

  private static boolean isShapeVisible(short[] shape)
  {
    return isRectVisible(
        BaseCanvas.toFixed(shape[2] + shape[7]),
        BaseCanvas.toFixed(shape[3] + shape[8]),
        BaseCanvas.toFixed(shape[9]),
        BaseCanvas.toFixed(shape[10]));
  }

  /**
   * The view is widened by half a view on each side: 30720 on the left, 92160 = 61440 + 30720 on
   * the right, and the same with 40960 vertically.
   */
  private static boolean isRectVisible(int x, int y, int w, int h)
  {
    if (x + w < cameraLeft - 30720)
    {
      return false;
    }
    if (x > cameraLeft + 92160)
    {
      return false;
    }
    if (y + h < cameraTop - 40960)
    {
      return false;
    }
    if (y > cameraTop + 122880)
    {
      return false;
    }
    return true;
  }

  private static boolean isPointVisible(int x, int y)
  {
    if (x < cameraLeft - 30720)
    {
      return false;
    }
    if (x > cameraLeft + 92160)
    {
      return false;
    }
    if (y < cameraTop - 40960)
    {
      return false;
    }
    if (y > cameraTop + 122880)
    {
      return false;
    }
    return true;
  }

  /**
   * Stores (id, count) pairs for layouts of type 40, each count starting at 3. Only four pairs
   * fit; further ones are ignored.
   */
  static void buildTargetList()
  {
    if (targetCounts == null)
    {
      targetCounts = new int[8];
    }
    int n;
    int i = n = 0;
    for (; i < GameScreen.layoutCount; i++)
    {
      short[] entry;
      if ((entry = GameScreen.levelLayouts[i]) != null
          && entry[0] == 40)
      {
        if (n < targetCounts.length - 1)
        {
          targetCounts[n++] = entry[1];
          targetCounts[n++] = 3;
        }
      }
    }
  }

  /**
   * Only the first matching pair is decremented; unknown ids are ignored. buildTargetList must
   * have run first.
   */
  private static void decrementTarget(int id)
  {
    for (int j = 0; j < targetCounts.length; j += 2)
    {
      if (targetCounts[j] == id)
      {
        targetCounts[j + 1] -= 1;
        return;
      }
    }
  }

  /**
   * An unknown id gives 0.
   */
  private static int getTargetCount(int id)
  {
    for (int j = 0; j < targetCounts.length; j += 2)
    {
      if (targetCounts[j] == id)
      {
        return targetCounts[++j];
      }
    }
    return 0;
  }

  /**
   * Records are 7 ints: 0 id (category in the high 16 bits, sub in the low 12), 1 follow-on state,
   * 2 animation or flag word, 3 stateDuration, 4 and 5 velocities, 6 flag bits. -65536 means the own
   * category, and sub 65535 takes the first record of that category. Returns the record's start
   * index, or -1 when no record matches or there is no table.
   */
  private int findStateIndex(int id, int sub)
  {
    if (this.stateRecords == null)
    {
      return -1;
    }
    int categoryKey = id;
    int subKey = sub & 0xFFF;
    int len = this.stateRecords.length;
    int found = -1;
    if (categoryKey == -65536)
    {
      categoryKey = this.category;
    }
    for (int k = 0; k < len; k += 7)
    {
      if ((this.stateRecords[k] & 0xFFFF0000) == categoryKey)
      {
        if (sub == 65535)
        {
          found = k;
        }
        else if ((this.stateRecords[k] & 0xFFF) == subKey)
        {
          found = k;
        }
      }
      if (found >= 0)
      {
        break;
      }
    }
    return found;
  }

  /**
   * Checked in priority 0x2, 0x4, 0x10; any of these returns false. Otherwise bit 0x8 sets or
   * clears status 32, so applyFlags(0) only clears it.
   */
  private boolean applyFlags(int flags)
  {
    if ((flags & 0x2) != 0)
    {
      deactivate(false);
      return false;
    }
    if ((flags & 0x4) != 0)
    {
      deactivate(true);
      return false;
    }
    if ((flags & 0x10) != 0)
    {
      setStatus(65536);
      return false;
    }
    if ((flags & 0x8) != 0)
    {
      setStatus(32);
    }
    else
    {
      clearStatus(32);
    }
    return true;
  }

  /**
   * A forced value with the top bit set wins. Otherwise field 2 is used, or getFrame when record
   * bit 0x2 is set, falling back to field 2 if getFrame returns the unset marker KEEP. If the
   * marker remains, the animation is left alone. Low 12 bits select the animation; the rest, plus
   * bits 0x3, are its flags.
   */
  private void applyStateAnimation(int forced, boolean check)
  {
    if (this.category == 43646976)
    {
      setAnimation(0, 2);
      return;
    }
    int resolved;
    if ((forced & 0x80000000) != 0)
    {
      resolved = forced & 0x7FFFFFFF;
    }
    else if ((this.stateRecords[this.stateIndex + 6] & 0x2) == 0)
    {
      resolved = this.stateRecords[this.stateIndex + 2];
    }
    else
    {
      if ((resolved = getFrame(check)) == ConstantTables2.KEEP)
      {
        resolved = this.stateRecords[this.stateIndex + 2];
      }
    }
    if (resolved == ConstantTables2.KEEP)
    {
      return;
    }
    setAnimation(resolved & 0xFFF,
        resolved & 0xFFFFF000 | 0x2 | 0x1);
  }

  /**
   * Enters the first record, or with flag 0x1 the first whose field 2 equals animPlayer.animId
   * (false if none). stateIndex is reset first so changeState treats this as a fresh start and
   * skips handleMessage.
   */
  private boolean setStateTable(int[] frames, int flags)
  {
    this.stateIndex = -1;
    this.stateRecords = frames;
    if (this.stateRecords == null)
    {
      return false;
    }
    int len = this.stateRecords.length;
    if ((flags & 0x1) != 0)
    {
      int animId = this.animPlayer.animId;
      for (int i = 0; i < len; i += 7)
      {
        if (this.stateRecords[i + 2] == animId)
        {
          changeStateIndex(this.stateRecords[i], 0);
          return true;
        }
      }
      return false;
    }
    return changeStateIndex(this.stateRecords[0], 0);
  }

  public final boolean changeState(int id, int sub, int flags)
  {
    if (updateAction(id, sub))
    {
      id = remappedCategory;
      sub = remappedActionId;
    }
    int stateId = id;
    int index = -1;
    int previousCategory = this.category;
    int previousActionId = this.actionId;
    if (stateId == -65536)
    {
      stateId = this.category;
    }
    int combined;
    // The combined id GONE skips the lookup. Once both hooks accept it, it ends in
    // applyFlags(4), which calls deactivate(true).
    if ((combined = stateId + sub) != ConstantTables2.GONE)
    {
      if ((index = findStateIndex(stateId, sub)) < 0)
      {
        // Unless 0x8000000 is passed, a missing state is still recorded as current with stateIndex
        // -1. updateState() then runs only updateState(false) until a real state is entered. The result
        // is false either way.
        if ((flags & 0x8000000) == 0)
        {
          this.previousState = this.category + this.actionId;
          this.category = stateId;
          this.actionId = sub;
          this.nextState = -1;
          this.stateIndex = -1;
        }
        return false;
      }
      if (stateId == 43646976)
      {
        // For category 43646976, field 2 is an applyFlags word. Bits 0x2, 0x4 or 0x10 act and skip
        // entering the state while still returning true.
        if (!applyFlags(this.stateRecords[index + 2]))
        {
          return true;
        }
      }
    }
    // Status 524288 guards re-entry: a changeState nested inside handleMessage or handleEvent
    // skips both hooks. A hook returning false aborts the change with nothing altered.
    // handleMessage runs only when a state is already active.
    if (!hasStatus(524288))
    {
      setStatus(524288);
      if (this.stateIndex >= 0)
      {
        if (!handleMessage(stateId, sub))
        {
          clearStatus(524288);
          return false;
        }
      }
      clearStatus(524288);
    }
    if (!hasStatus(524288))
    {
      setStatus(524288);
      if (!handleEvent(stateId, sub))
      {
        clearStatus(524288);
        return false;
      }
      clearStatus(524288);
    }
    if (combined == ConstantTables2.GONE)
    {
      applyFlags(4);
      return true;
    }
    this.previousState = this.category + this.actionId;
    this.category = stateId;
    this.actionId = sub;
    this.nextState = this.stateRecords[index + 1];
    this.stateIndex = index;
    this.stateDuration = readStateField(3);
    // Cooldown -10008 sets bit 0x800 in the shared record itself, so every later entry of this
    // state also takes the sync path. Under 0x800 the stateDuration holds the current syncCounter, and
    // updateState ends the state once the counter moves on.
    if (this.stateDuration == -10008)
    {
      this.stateRecords[this.stateIndex + 6] |= 0x800;
    }
    if ((this.stateRecords[this.stateIndex + 6] & 0x800) != 0)
    {
      this.stateDuration = BaseCanvas.syncCounter;
    }
    applyStateAnimation(flags, true);
    int stFlags;
    // stateTime is the state's elapsed counter; bit 0x40000 carries it over from the previous
    // state.
    if (((stFlags = this.stateRecords[this.stateIndex + 6])
        & 0x40000) == 0)
    {
      this.stateTime = 0;
    }
    int oldVelocity = this.velocity;
    int oldVelocityY = this.velocityY;
    // KEEP in field 4 or 5 keeps the current velocity, as do flags 0x20000000 and 0x10000000.
    // Mirroring negates X and status 2048 negates Y. Bits 0x8000 and 0x10000 add the old velocity
    // instead of replacing it.
    if ((this.stateRecords[index + 4] != ConstantTables2.KEEP) && ((flags & 0x20000000) == 0))
    {
      this.velocity = this.stateRecords[index + 4];
      if (isMirrored())
      {
        this.velocity = -this.velocity;
      }
      if ((stFlags & 0x8000) != 0)
      {
        this.velocity += oldVelocity;
      }
    }
    if ((this.stateRecords[index + 5] != ConstantTables2.KEEP) && ((flags & 0x10000000) == 0))
    {
      setVelocityY(this.stateRecords[index + 5]);
      if (hasStatus(2048))
      {
        this.velocityY = -this.velocityY;
      }
      if ((stFlags & 0x10000) != 0)
      {
        this.velocityY += oldVelocityY;
      }
    }
    // A 43646976 record with zero stateDuration passes straight on to its follow-on state in field 1.
    if ((this.category == 43646976) && (this.stateDuration == 0))
    {
      changeStateIndex(-1, 0);
      return true;
    }
    if ((stFlags & 0x40) == 0)
    {
      if (hasStatus(32))
      {
        clearStatus(32);
        updateBounds();
      }
    }
    else
    {
      setStatus(32);
      updateBounds();
    }
    // Bit 0x100 packs a range into the stateDuration: 0x00100030 gives randomInRange(16, 48).
    if ((stFlags & 0x100) != 0)
    {
      this.stateDuration = randomInRange(this.stateDuration >> 16,
          this.stateDuration & 0xFFFF);
    }
    if ((flags & 0x40000000) != 0)
    {
      setMirrored(!isMirrored());
    }
    // Receives the category and actionId from before the change.
    handleCommand(previousCategory, previousActionId);
    // -10007 enters the state only long enough to run its entry effects, then follows field 1.
    if (this.stateDuration == -10007)
    {
      changeStateIndex(-1, 0);
      return true;
    }
    if ((stFlags & 0x1000) != 0)
    {
      clearStatus(128);
    }
    // Tested after 0x1000, so with both bits status 128 ends up set.
    if ((stFlags & 0x100000) != 0)
    {
      setStatus(128);
    }
    if ((stFlags & 0x2000) != 0)
    {
      clearStatus(8);
    }
    return true;
  }

  private boolean changeStateIndex(int packedId, int flags)
  {
    if (packedId == -1)
    {
      packedId = this.nextState;
    }
    if (packedId == -1)
    {
      return false;
    }
    // Ids pack category in the high 16 bits and sub in the low 16. -1 means this record's
    // follow-on state, and fails when that is -1 as well.
    return changeState(packedId & 0xFFFF0000, packedId & 0xFFFF, flags);
  }

  private int readStateField(int field)
  {
    int value = this.stateRecords[this.stateIndex + field];
    // With an alt table active, the entry after sequenceEntry overrides the duration unless it holds
    // the unset marker.
    if ((field == 3) && (this.sequenceTable != null)
        && ((value = this.sequenceTable[this.sequenceEntry + 1]) == ConstantTables2.KEEP))
    {
      value = this.stateRecords[this.stateIndex + 3];
    }
    return value;
  }

  private void updateState()
  {
    boolean animDone = isAnimationDone();
    int cool = this.stateDuration;
    boolean check = false;
    if (this.stateIndex < 0 || this.stateRecords == null)
    {
      updateState(false);
      return;
    }
    // Negative cooldowns above -9999 count animation loops, not frames: stateTime drops by one
    // per finished loop, so stateDuration -3 ends the state after the third loop. Every other stateDuration
    // lets stateTime grow by frameStep each update.
    if ((cool < 0) && (this.stateDuration > -9999)
        && (this.stateDuration != -10001))
    {
      if (animDone)
      {
        this.stateTime -= 1;
      }
    }
    else
    {
      this.stateTime += GameScreen.frameStep;
    }
    // Unless bit 0x200 is set, each finished loop picks the animation again.
    if (animDone)
    {
      if ((this.stateRecords[this.stateIndex + 6] & 0x200) == 0)
      {
        applyStateAnimation(0, false);
      }
    }
    if ((this.stateRecords[this.stateIndex + 6] & 0x800) != 0)
    {
      check = this.stateDuration != BaseCanvas.syncCounter;
    }
    else if (cool == -10000)
    {
      check = animDone;
    }
    else if ((cool == -10001) || (this.stateDuration <= -9999))
    {
      if (this.stateDuration == -10003)
      {
        if (overlapsFrame(player))
        {
          check = true;
        }
      }
      else if (this.stateDuration == -10004)
      {
        if (!overlapsFrame(player))
        {
          check = true;
        }
      }
      else if (this.stateDuration == -10005)
      {
        if (overlapsFrame(cameraZone))
        {
          check = true;
        }
      }
      else if (this.stateDuration == -10006)
      {
        if (!overlapsFrame(cameraZone))
        {
          if ((this.velocity != 0) || (this.velocityY != 0))
          {
            // Besides not overlapping, the state ends only while moving and when the velocity
            // relative to cameraZone and the offset to cameraZone's horizontal center (posX + 30720)
            // are not in the same direction.
            if (!BaseCanvas.sameDirection(this.velocity
                - cameraZone.velocity, cameraZone.posX
                + 30720 - this.posX))
            {
              check = true;
            }
          }
        }
      }
      else if (this.stateDuration == -10009)
      {
        if (this.velocityY >= 0)
        {
          check = true;
        }
      }
      else if (this.stateDuration == -10012)
      {
        if (isPointVisible(this.posX, this.posY))
        {
          check = true;
        }
      }
      else if (this.stateDuration == -10013)
      {
        if (!isPointVisible(this.posX, this.posY))
        {
          check = true;
        }
      }
      else if (this.stateDuration == -10014)
      {
        if (player.lastSupportId != this.layoutId)
        {
          check = true;
        }
      }
    }
    else if (cool >= 0)
    {
      if (this.stateTime >= cool)
      {
        check = true;
        if ((this.stateRecords[this.stateIndex + 6]
            & 0x4000) != 0)
        {
          check = animDone;
        }
      }
    }
    else if (this.stateTime <= cool)
    {
      check = true;
    }
    int savedFrame = this.stateIndex;
    int flags;
    if (((flags = this.stateRecords[this.stateIndex + 6]) & 0x1) == 0)
    {
      int result = updateState(check);
      // A changed stateIndex or -102 means updateState(check) handled the state itself. -100 blocks
      // the advance, -101 forces it and -99 leaves check alone. Any other value becomes the next
      // state and forces it.
      if ((savedFrame != this.stateIndex) || (result == -102))
      {
        return;
      }
      if (result == -100)
      {
        check = false;
      }
      else if (result == -101)
      {
        check = true;
      }
      else if (result != -99)
      {
        this.nextState = result;
        check = true;
      }
    }
    // Bit 0x80 patrols between the pixel limits attributes[7] and attributes[9]; posX >> 8 drops
    // the 8 fraction bits. Passing [7] while moving left or [9] while moving right calls
    // turnAround, except under stateDuration -10011, where the turn counts as this state's end.
    if (((flags & 0x80) != 0) && (this.attributes[9] != this.attributes[7])
        && (((this.velocity < 0) && (this.posX >> 8 < this.attributes[7]))
        || ((this.velocity > 0) && (this.posX >> 8 > this.attributes[9]))))
    {
      if (this.stateDuration != -10011)
      {
        turnAround();
        return;
      }
      check = true;
    }
    if (check)
    {
      if ((flags & 0x4) != 0)
      {
        setMirrored(!isMirrored());
      }
      int info = this.stateRecords[this.stateIndex + 2];
      int prevCategory = this.category;
      boolean advanced;
      if (this.sequenceTable != null)
      {
        advanced = advanceAlt();
      }
      else
      {
        int indexHint = -1;
        int extraFlags = 0;
        // Bit 0x8 returns to the state that was active before this one. 0x30000000 keeps both
        // current velocities instead of loading the record's.
        if ((flags & 0x8) != 0)
        {
          indexHint = this.previousState;
          extraFlags = 0x30000000;
        }
        advanced = changeStateIndex(indexHint, extraFlags);
      }
      // Leaving a 43646976 state whose info bit 0x1 is set clears status 32 through applyFlags(0).
      if ((advanced) && (prevCategory == 43646976)
          && ((info & 0x1) != 0))
      {
        applyFlags(0);
      }
    }
    // The -10009 test repeats after addScaledY so the state can end in the same update its
    // vertical velocity stops being negative.
    if (((flags & 0x10) != 0) && (!hasStatus(4)))
    {
      addScaledY(655360);
      if ((this.stateDuration == -10009) && (this.velocityY >= 0))
      {
        changeStateIndex(-1, 0);
      }
    }
    // Status 2048 reverses the vertical sense, as it does for the entry velocity and the follow
    // offset.
    if ((flags & 0x400) != 0)
    {
      if (hasStatus(2048))
      {
        addScaledY(655360);
      }
      else
      {
        addScaledY(-655360);
      }
    }
  }

  private void setAltTable(int[] table, int start)
  {
    this.sequenceTable = table;
    if (table == null)
    {
      return;
    }
    seekSequence(start);
  }

  /**
   * A pending follow-on state wins over the table. Entries are (state, duration) pairs. The
   * sequence ends past the array or at an entry whose high 24 bits equal the end marker, and
   * seekSequence(-1) takes over from there.
   */
  private boolean advanceAlt()
  {
    if (this.nextState != -1)
    {
      return changeStateIndex(-1, 0);
    }
    this.sequenceEntry += 2;
    if ((this.sequenceEntry < this.sequenceTable.length)
        && ((this.sequenceTable[this.sequenceEntry]
        & 0xFFFFFF00) != -285217280))
    {
      return changeStateIndex(this.sequenceTable[this.sequenceEntry], 0);
    }
    return seekSequence(-1);
  }

    private boolean seekSequence(int sequenceId) {
        int idx = -1;
        int length = this.sequenceTable.length;
        int result = -1;
        if (sequenceId < 0) {
            // A negative id takes the id stored after the current header. If that is -1 the
            // current sequence restarts.
            sequenceId = this.sequenceTable[this.sequenceHeader + 1];
        }
        if (sequenceId != -1) {
            // Records are three ints wide. Both branches skip two, and the loop adds one.
            while (++idx < length) {
                // sequence headers carry a fixed tag above the low byte
                if ((this.sequenceTable[idx] & 0xffffff00) == 0xeeffee00) {
                    // Only the low byte is compared, so ids above 255 can never match.
                    int id = this.sequenceTable[idx] & 0xff;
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
            result = this.sequenceHeader;
        }
        if (result < 0) {
            return false;
        }
        this.sequenceHeader = result;
        this.sequenceEntry = result + 2;
        return changeStateIndex(this.sequenceTable[this.sequenceEntry], 0);
    }
    private void updateMovement() {
        int speed;
        if (deactivateIfOutOfRange()) {
            return;
        }
        if (hasStatus(16)) {
            return;
        }
        if (hasStatus(4)) {
            speed = 655360;
            switch (this.objectType) {
                case 1:
                    clearStatus(131072);
                    if (inWater && this.category == 65536) {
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
                    if (debugFreeMove) {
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
                    // Only unlocked objects (supportId -1) get the slower fall. Locked ones keep the
                    // default.
                    if (this.supportId == -1) {
                        speed = 327680;
                    }
                    break;
            }
            // Status 2048 inverts vertical direction, matching the flip used in moveAgainst.
            if (hasStatus(2048)) {
                speed = -speed;
            }
            addScaledY(speed);
        }
        this.moveX = multiplyFixed(this.velocity);
        this.moveY = multiplyFixed(this.velocityY);
        // Linked objects are placed after this object's own offsets are set, and before it moves.
        if (hasStatus(256)) {
            runAction();
        }
        // animOffsetX and animOffsetY serve as anchor coordinates here, so the offset pulls toward
        // getOffsetX and getOffsetY.
        if (hasDataFlag(8)) {
            this.moveX = (this.moveX + BaseCanvas.toFixed(getOffsetX())) - this.animOffsetX;
            this.moveY = (this.moveY + BaseCanvas.toFixed(getOffsetY())) - this.animOffsetY;
        }
        if (autoScroll) {
            this.moveX -= multiplyFixed(autoScrollSpeed);
        }
        updateAbsoluteRect();
    }
    private boolean deactivateIfOutOfRange() {
        if (hasStatus(32832) || hasDataFlag(1024)) {
            return false;
        }
        // Objects that fail the hit test are deactivated as a side effect and skip movement,
        // unless status 32832 or data flag 1024 keeps them active.
        if (!hitTest(this.attributes, this.posX, this.posY)) {
            deactivate(false);
            return true;
        }
        return false;
    }
    private void runAction() {
        if (this.objectType == 35) {
            this.counters[0] += this.counters[1];
            int radius = BaseCanvas.toFixed(this.attributes[12]);
            int angle = this.counters[0];
            for (int i = 0; i < 4; i++) {
                BoardState linked;
                // The angle advances only for links that exist, so a missing link leaves no gap in
                // the spacing.
                if ((linked = find(this.attributes[8 + i], false)) != null) {
                    setPolarOffset(radius, angle, this.posX, this.posY);
                    linked.moveX = scratch[2] - linked.posX;
                    linked.moveY = (scratch[3] - linked.posY) - rectCenterY(linked.bounds);
                    angle += this.counters[2];
                }
            }
        } else if (this.objectType == 60) {
            // Linked ids sit in counters[3 + k], so with 15 counters the count must not exceed 12.
            short count = this.attributes[8];
            if (this.attributes[7] == 0) {
                // Spacing centred on counters[0]. Count 3, centre 100, spacing 10 gives 90, 100,
                // 110. An even count starts one spacing further left of centre than it ends right.
                int x = (this.counters[0] - (this.counters[1] * (count / 2)));
                for (int k = 0; k < count; k++) {
                    BoardState linked;
                    if ((linked = find(this.counters[3 + k], true)) != null) {
                        linked.moveX = x - linked.posX;
                    }
                    x += this.counters[1];
                }
            } else {
                int lineX = this.counters[0] - (this.counters[1] * (count / 2));
                int lineAngle = this.counters[2];
                for (int k = 0; k < count; k++) {
                    // Places each link on a line through (counters[0], posY) tilted by
                    // counters[2]. Only Y is set here; X stays as is.
                    int lineY = ((lineX - this.counters[0]) * BaseCanvas.sin(lineAngle)) / BaseCanvas.cos(lineAngle);
                    lineY += this.posY;
                    BoardState linked;
                    if ((linked = find(this.counters[3 + k], true)) != null) {
                        linked.moveY = lineY - linked.posY;
                    }
                    lineX += this.counters[1];
                }
            }
        } else if (this.objectType == 18 || this.objectType == 33) {
            int attrIndex = 10;
            if (this.objectType == 33) {
                attrIndex = 11;
            }
            BoardState linked;
            if ((linked = find(this.attributes[attrIndex], true)) != null) {
                int step = multiplyFixed(BaseCanvas.toFixed(linked.attributes[7]));
                if (linked.hasStatus(1)) {
                    step = -step;
                }
                int pos = this.counters[0];
                int width = (this.bounds[2] - this.bounds[0]) + BaseCanvas.toFixed(linked.attributes[8] << 1);
                int height = (this.bounds[3] - this.bounds[1]) + BaseCanvas.toFixed(linked.attributes[8] << 1);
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
                linked.moveX = (x + rectCenterX(this.bounds)) - linked.posX;
                linked.moveY = (y + rectCenterY(this.bounds)) - linked.posY;
                linked.applyOffset();
            }
        } else if (this.objectType == 52) {
            // counters[3] holds last call's change of angle, so the shape is rebuilt only on calls
            // after the angle actually moved.
            if (this.counters[3] != 0) {
                int angle = this.counters[0];
                short shape = this.attributes[7];
                GameScreen.shapeAngles[shape][0] = angle & (BaseCanvas.angleRange - 1);
                rotatePoint(BaseCanvas.toFixed(-this.attributes[8]), -3072, angle, 0, 0);
                GameScreen.shapePoints[shape][0] = scratch[2];
                GameScreen.shapePoints[shape][1] = scratch[3];
                rotatePoint(BaseCanvas.toFixed(this.attributes[8]), -3072, angle, 0, 0);
                GameScreen.shapePoints[shape][2] = scratch[2];
                GameScreen.shapePoints[shape][3] = scratch[3];
                this.counters[3] = 0;
                updateBounds();
            }
            this.counters[3] = this.counters[0];
            this.counters[0] += this.counters[1];
            // Hitting either limit also zeroes the turn rate, so motion stops rather than pressing
            // on the limit.
            if (this.counters[0] >= Offsets.largeOffset) {
                this.counters[0] = Offsets.largeOffset;
                this.counters[1] = 0;
            } else if (this.counters[0] <= -Offsets.largeOffset) {
                this.counters[0] = -Offsets.largeOffset;
                this.counters[1] = 0;
            }
            // counters[3] becomes the real change after clamping, so a pinned angle stops further
            // rebuilds.
            this.counters[3] = this.counters[0] - this.counters[3];
        } else if (this.objectType == 63) {
            BoardState linked;
            if ((linked = find(this.attributes[9], true)) != null) {
                this.counters[4] += BaseCanvas.scale(linked.attributes[7]);
                setPolarOffset(BaseCanvas.toFixed(linked.attributes[8]), this.counters[4], this.posX, this.posY);
                linked.moveX = scratch[2] - linked.posX;
                linked.moveY = scratch[3] - linked.posY;
                linked.applyOffset();
            }
        } else if (this.objectType == 69) {
            for (int k = 0; k < 4; k++) {
                BoardState linked;
                if ((linked = find(this.attributes[7 + k], true)) != null) {
                    this.counters[k] += BaseCanvas.scale(linked.attributes[7]);
                    setPolarOffset(BaseCanvas.toFixed(linked.attributes[8]), this.counters[k], this.posX, this.posY);
                    linked.moveX = scratch[2] - linked.posX;
                    linked.moveY = scratch[3] - linked.posY;
                    linked.applyOffset();
                }
            }

        } else if (this.objectType == 84) {
            if (this.actionId == 2026 || this.actionId == 2027) {
                for (BoardState linked = head; linked != null; linked = linked.next) {
                    // 2026 turns each matching object 5 degrees per call around this one; 2027
                    // holds them at their current angle.
                    if ((linked.objectType == 56 || linked.objectType == 42) && linked.actionId == 2003) {
                        if (this.actionId == 2026) {
                            linked.counters[2] += BaseCanvas.scale(5);
                        }
                        setPolarOffset(12800, linked.counters[2], this.posX, this.posY);
                        linked.moveX = scratch[2] - linked.posX;
                        linked.moveY = scratch[3] - linked.posY;
                    }
                }
            }
        } else if (this.objectType == 11) {
            for (int k = 0; k < 3; k++) {
                if (this.attributes[18 + k] >= 0) {
                    boolean firstTime = false;
                    // counters[2] marks that the first lookup has happened. Only the first present
                    // link of the first call passes true.
                    if (this.counters[2] <= 0) {
                        firstTime = true;
                        this.counters[2] = 1;
                    }
                    BoardState linked;
                    if ((linked = find(this.attributes[18 + k], firstTime)) == null || linked.category == 655360) {
                        continue;
                    }
                    // A stored angle of exactly zero counts as unset and is recomputed from atan2.
                    if (linked.counters[1] == 0) {
                        linked.counters[1] = BaseCanvas.atan2(this.posX - linked.posX, this.posY - linked.posY);
                    }
                    linked.counters[1] += BaseCanvas.scale(linked.attributes[17]);
                    setPolarOffset(BaseCanvas.toFixed(linked.attributes[16]), linked.counters[1], this.posX, this.posY);
                    // Writes the position directly instead of an offset, unlike the other linked
                    // states.
                    linked.posX = scratch[2];
                    linked.posY = scratch[3];
                }

            }

        } else if (this.objectType == 87) {
            if (this.counters[3] != 0) {
                int angle = this.counters[0];
                short shape = this.attributes[7];
                if (isMirrored()) {
                    // The subtraction binds before the mask, which keeps the mirrored angle within
                    // one full turn.
                    GameScreen.shapeAngles[shape][0] = BaseCanvas.angleHalf - angle & BaseCanvas.angleRange - 1;
                    rotatePoint(-11520, 0, -angle, 0, 0);
                    GameScreen.shapePoints[shape][2] = scratch[2];
                    GameScreen.shapePoints[shape][3] = scratch[3];
                    GameScreen.shapePoints[shape][0] = 0;
                    GameScreen.shapePoints[shape][1] = 0;
                } else {
                    GameScreen.shapeAngles[shape][0] = angle & BaseCanvas.angleRange - 1;
                    GameScreen.shapePoints[shape][0] = 0;
                    GameScreen.shapePoints[shape][1] = 0;
                    rotatePoint(11520, 0, angle, 0, 0);
                    GameScreen.shapePoints[shape][2] = scratch[2];
                    GameScreen.shapePoints[shape][3] = scratch[3];
                }
                this.counters[3] = 0;
                updateBounds();
            }
            this.counters[3] = this.counters[0];
            this.counters[0] += this.counters[1];
            // Clamped to a quarter turn. counters[1] is kept, but the clamp leaves counters[3] at
            // zero while pinned, so no rebuild happens.
            this.counters[0] = Math.max(0, this.counters[0]);
            this.counters[0] = Math.min(BaseCanvas.baseAngle, this.counters[0]);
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
        updateBounds();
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
        // -1 appends at shapeCount and grows it. Any other slot is overwritten in place.
        if (slot == -1) {
            idx = GameScreen.shapeCount;
        }
        // 0x18 includes 0x10, so allocated shapes are one-sided and ignore head corners.
        GameScreen.shapeFlags[idx] = 0x18;
        GameScreen.shapeAngles[idx] = new int[1];
        GameScreen.shapePoints[idx] = new int[4];
        GameScreen.shapeAngles[idx][0] = 0;
        GameScreen.shapePoints[idx][0] = x1;
        GameScreen.shapePoints[idx][1] = y1;
        GameScreen.shapePoints[idx][2] = x2;
        GameScreen.shapePoints[idx][3] = y2;
        if (slot == -1) {
            return GameScreen.shapeCount++;
        }
        return slot;
    }
    private boolean hasLeftGround() {
        // True only when the player is not in water, lastSupportId is positive and there is no
        // support.
        return inWater == false && this.lastSupportId > 0 && !(supportId >= 0);
    }
    private boolean hasSupportChanged() {
        return this.lastSupportId != supportId;
    }
    private void addFlagBits(int spec) {
        flagBits |= spec;
    }
    private void recordContact(int targetId, int flags, int segment) {
        int normalized = normalizeFlags(flags);
        // A move flag (0xe000) together with bit 0x8 locks onto targetId before the lock test
        // below.
        if ((normalized & 0xe000) != 0 && ((normalized & 0x8) != 0)) {
            this.supportId = targetId;
            addFlagBits(normalized);
            addHighFlags(segment);
        }
        // Here supportId 0 counts as unlocked, while hasLeftGround and updateMovement treat any supportId of
        // 0 or more as locked.
        if (this.supportId <= 0) {
            addFlagBits(normalized);
            addHighFlags(segment);
        } else {
            addFlagBits(normalized & 0xf);
        }
        this.contactId = targetId;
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
    private void addHighFlags(int segment) {
        // ORed in and never cleared here, so the high half accumulates bits from successive
        // frames.
        flagBits |= segment << 16;
    }
    private int getHighFlags() {
        return flagBits >> 16;
    }
    private boolean collideWithAll(int[] box, BoardState shapeObject) {
        boolean result = false;
        short attr = shapeObject.attributes[7];
        // Points are stored as x,y pairs, so n points give n - 1 segments: 6 ints make 2 segments.
        // |= tests every segment with no early exit.
        int segmentCount = GameScreen.shapePoints[attr].length - 2 >> 1;
        for (int i = 0; i < segmentCount; i++) {
            result |= collideFrame(box, shapeObject, i);
        }

        return result;
    }
    private boolean collideFrame(int box[], BoardState shapeObject, int segment) {
        boolean hit = false;
        if (collidesWithSegment(box, shapeObject, segment)) {
            // Packs a 0x8000 marker, the shape's frame in the high half and the segment index low.
            int key = 0x8000 | (shapeObject.layoutId << 16) | segment;
            hit = true;
            // A hit on the shape already targeted counts but queues no event.
            if (contactId != shapeObject.layoutId) {
                queueEvent(key);
                return true;
            }
        }
        return hit;
    }
    private static int adjustAngle(int wallAngle, int signX, int signY) {
        int result = wallAngle;
        // only horizontal movement (signY == 0)
        if (signY == 0) {
            if (signX > 0) {
                if (result > BaseCanvas.baseAngle && result < BaseCanvas.angleThreeQuarters) {
                    result += BaseCanvas.angleHalf;
                }
            } else if (signX < 0) {
                if (result < BaseCanvas.baseAngle || result > BaseCanvas.angleThreeQuarters) {
                    result += BaseCanvas.angleHalf;
                }
                result -= BaseCanvas.angleHalf;
            }
        }
        // Flips the wall angle by a half turn so it faces against the motion on one axis. A zero
        // sign on both axes only adds the bias.
        if (signX == 0) {
            if (signY > 0) {
                if (result >= BaseCanvas.angleHalf) {
                    result += BaseCanvas.angleHalf;
                }
            } else if (signY < 0) {
                if (result < BaseCanvas.angleHalf) {
                    result += BaseCanvas.angleHalf;
                }
                result -= BaseCanvas.angleHalf;
            }
        }
        return result + BaseCanvas.angleBias;
    }
    private boolean moveAgainst(BoardState mover, BoardState shapeObject, int index) {
        int pushAngle = 0;
        short attr = shapeObject.attributes[7];
        int[] points;
        if ((points = GameScreen.shapePoints[attr]).length < 4) {
            return false;
        }
        int shapeFlags = GameScreen.shapeFlags[attr];
        int key = 0x8000 | (shapeFlags & ~0xf);
        int pointIndex = index << 1;
        int x1 = points[pointIndex];
        int y1 = points[pointIndex + 1];
        int x2 = points[pointIndex + 2];
        int y2 = points[pointIndex + 3];
        int side = this.moveY - shapeObject.moveY;
        boolean flip = mover.hasStatus(2048);
        for (int corner = 0; corner < 4; corner++) {
            int headCorner = (corner >= 2 ? 1 : 0);
            int footCorner = (headCorner == 0 ? 1 : 0);
            int sideHit = 0;
            int steepSlope = 0;
            // Even corners take the left bound (index 0), odd corners the right (index 2).
            int boundXIndex = (corner & 1) << 1;
            // Corners 0 and 1 use bounds[3], the foot side; 2 and 3 use bounds[1]. Status 2048
            // swaps the two.
            int boundYIndex = 3 - (corner & 2);
            if (flip) {
                boundYIndex = 4 - boundYIndex;
            }
            int leftSide = (boundXIndex == 0 ? 1 : 0);
            int rightSide = (leftSide == 0 ? 1 : 0);
            // Shapes with flag 0x10 only block from one side, so head corners never hit them.
            if (headCorner != 0 && (shapeFlags & 0x10) != 0) {
                continue;
            }
            int cornerX = (mover.posX + mover.bounds[boundXIndex]);
            int cornerY = mover.posY + mover.bounds[boundYIndex];
            int targetX = cornerX + mover.moveX;
            int targetY = cornerY + mover.moveY;
            boolean otherMoving = shapeObject.moveX!= 0 || shapeObject.moveY != 0;
            // the path starts from where the other object has moved to
            if (otherMoving) {
                cornerX += shapeObject.moveX;
                cornerY += shapeObject.moveY;
            }
            // For this state every corner starts at posX, so corners 0 and 1 would test the same
            // point. Corner 0 is skipped.
            if (shapeObject.objectType == 52) {
                if (corner == 0) {
                    continue;
                }
                cornerX = mover.posX;
                targetX = cornerX + mover.moveX;
            }
            // does this corner's path cross the shape's segment
            if (GameScreen.segmentIntersection(x1 + shapeObject.posX, y1 + shapeObject.posY, x2 + shapeObject.posX, y2 + shapeObject.posY, cornerX, cornerY, targetX, targetY) == 1) {
                // Picks segment index's own angle: (4 * index + 2) >> 2 equals index, so segment 3
                // (pointIndex 6) reads shapeAngles[attr][3].
                int wallAngle = GameScreen.shapeAngles[attr][pointIndex + pointIndex + 2 >> 2] & (BaseCanvas.angleRange - 1);
                int tolerance = BaseCanvas.scale(20);
                if (headCorner != 0) {
                    tolerance = BaseCanvas.scale(40);
                }
                // A wall within 20 degrees of vertical (40 for head corners) counts as a side hit
                // and pushes along the wall instead of landing.
                if (wallAngle > BaseCanvas.baseAngle - tolerance && wallAngle < BaseCanvas.baseAngle + tolerance) {
                    sideHit = 1;
                } else if (wallAngle > BaseCanvas.angleThreeQuarters - tolerance && wallAngle < BaseCanvas.angleThreeQuarters + tolerance) {
                    sideHit = 1;
                }
                int slopeTolerance = BaseCanvas.scale(45);
                if (shapeObject.objectType == 52) {
                    slopeTolerance = BaseCanvas.scale(60);
                }
                // Slopes within 45 degrees of vertical (60 for state 52) get the extra foot nudge,
                // but only when this object is not already standing on the shape.
                if (mover.contactId != shapeObject.layoutId && wallAngle >= BaseCanvas.baseAngle - slopeTolerance && wallAngle <= BaseCanvas.baseAngle + slopeTolerance) {
                    steepSlope = 1;
                } else if (mover.contactId != shapeObject.layoutId && wallAngle >= BaseCanvas.angleThreeQuarters - slopeTolerance && wallAngle <= BaseCanvas.angleThreeQuarters + slopeTolerance) {
                    steepSlope = 1;
                }
                if (sideHit != 0) {
                    int pushY = cornerY + mover.moveY - BaseCanvas.hitY;
                    pushAngle = adjustAngle(wallAngle, 0, pushY);
                    mover.moveX = BaseCanvas.hitX - cornerX + BaseCanvas.mul(pushY, BaseCanvas.cos(pushAngle));
                    mover.moveY = BaseCanvas.hitY - cornerY + BaseCanvas.mul(pushY, BaseCanvas.sin(pushAngle));
                    mover.moveX += cornerOffsetX[corner];
                    if (mover.isMirrored() ? rightSide != 0 : leftSide != 0) {
                        key |= 1;
                    } else {
                        key |= 4;
                    }
                    mover.updateAbsoluteRect();
                    if (updateExtents())
                        return true;
                    mover.handleEvent(shapeObject, 5, key, x2 - x1, y2 - y1, true);
                    mover.recordContact(shapeObject.layoutId, key, index);
                } else {
                    // Approach test uses the vertical offset difference; its sign is inverted when
                    // flipped. State 52 allows up to 1024 of overlap.
                    boolean approaching = flip ? (side <= 0) : (side >= 0);
                    if (shapeObject.objectType == 52) {
                        approaching = side >= -1024;
                    }
                    if ((shapeFlags & 0x10) == 0 || approaching) {
                        int pushX = cornerX + mover.moveX - BaseCanvas.hitX;
                        pushAngle = adjustAngle(wallAngle, pushX, 0);
                        if (footCorner != 0) {
                            if (flip) {
                                if (steepSlope != 0) {
                                    pushX += BaseCanvas.mul(-1024, BaseCanvas.sin(pushAngle));
                                } else if (pushX > 1024 || pushX < -1024) {
                                    pushX += BaseCanvas.mul(-1024, BaseCanvas.sin(pushAngle));
                                }
                            } else if (steepSlope != 0) {
                                if (1024 < mover.moveY) {
                                    pushX += BaseCanvas.mul(1024, BaseCanvas.sin(pushAngle));
                                }
                            } else if (pushX > 1024 || pushX < -1024) {
                                pushX += BaseCanvas.mul(1024, BaseCanvas.sin(pushAngle));
                            }
                        } else {
                            pushX = 0;
                        }
                        cornerX = BaseCanvas.hitX - cornerX + BaseCanvas.mul(pushX, BaseCanvas.cos(pushAngle));
                        cornerY = BaseCanvas.hitY - cornerY + BaseCanvas.mul(pushX, BaseCanvas.sin(pushAngle));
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
                        mover.setAbsoluteRect(cornerX, cornerY, false);
                        int response = mover.handleEvent(shapeObject, 5, key, x2 - x1, y2 - y1, true);
                        // Response 3 or 4 keeps the vertical draw speed. Response 4 also skips
                        // applying the correction and the extent update.
                        if (response == 3 || response == 4) {

                        } else {
                            if (footCorner != 0) {
                                if (flip) {
                                    if (velocityY < 0) {
                                        mover.setVelocityY(0);
                                    }
                                } else if (velocityY > 0) {
                                    mover.setVelocityY(0);
                                }
                            } else if (flip) {
                                if (velocityY > 0) {
                                    mover.setVelocityY(0);
                                }
                            } else if (velocityY < 0) {
                                mover.setVelocityY(0);
                            }
                        }
                        if (response != 4) {
                            mover.moveX = cornerX;
                            mover.moveY = cornerY;

                            if (footCorner != 0 && shapeObject.hasDataFlag(32) && mover.contactId != shapeObject.layoutId) {
                                moveBy(shapeObject);
                            }
                            mover.updateAbsoluteRect();
                            mover.recordContact(shapeObject.layoutId, key, index);
                            if (shapeObject.objectType != 2 && mover.hasSupportChanged()) {
                                shapeObject.handleEvent(mover, 9, 0, wallAngle, 0, true);
                            }
                            if (updateExtents())
                                return true;
                        }
                        // Runs on every path through the floor branch, including response 4.
                        mover.updateAbsoluteRect();
                    }
                }
            }
        }
        return false;
    }
    private boolean updateExtents() {
        // Extents are no longer widened after more than four hits, so moveAgainst stops returning
        // early.
        if (contactPasses > 4) {
            return false;
        }
        // Widens only one side of the static bestExtents per call and reports it, which ends the
        // caller's corner loop.
        if (this.sweptBounds[0] < bestExtents[0]) {
            bestExtents[0] = this.sweptBounds[0];
            return true;
        }
        if (this.sweptBounds[2] > bestExtents[2]) {
            bestExtents[2] = this.sweptBounds[2];
            return true;
        }
        if (this.sweptBounds[1] < bestExtents[1]) {
            bestExtents[1] = this.sweptBounds[1];
            return true;
        }
        if (this.sweptBounds[3] > bestExtents[3]) {
            bestExtents[3] = this.sweptBounds[3];
            return true;
        }
        return false;
    }

    /**
     * Carry this entity along with {@code entity}'s motion.
     */
    private void moveBy(BoardState entity) {
        if (entity.objectType == 33) {
            int v = multiplyFixed(entity.attributes[8] << 8);
            moveX += multiplyFixed(v);
        } else if (entity.objectType == 52) {
            int tiltAngle = entity.counters[0];
            rotatePoint(
                BaseCanvas.toFixed(-entity.attributes[8]),
                -3072, tiltAngle, 0, 0);
            // rotatePoint leaves its point in scratch[2] and scratch[3]; each pair is read before
            // the next call overwrites it.
            int x1 = scratch[2];
            int y1 = scratch[3];
            rotatePoint(
                BaseCanvas.toFixed(entity.attributes[8]),
                -3072, tiltAngle, 0, 0);
            int x2 = scratch[2];
            int y2 = scratch[3];
            // Interpolate Y on the line through the two rotated points at this object's next X.
            // Then convert it to an offset from posY, with 128 of clearance.
            moveY = (posX + moveX - entity.posX) * (y2 - y1) / (x2 - x1)
                + (entity.posY - BaseCanvas.mul(3072, BaseCanvas.sin(BaseCanvas.baseAngle - tiltAngle)))
                - posY
                - 128;
        } else {
            moveX += entity.moveX;
            // Horizontal motion is always inherited; vertical motion only when the carrier has
            // data flag 2.
            if (entity.hasDataFlag(2)) {
                moveY += entity.moveY;
            }
            BoardState held;
            // A state 10 object with attribute 11 equal to 9 drags the object cached under
            // attribute 12 to its own position and offsets.
            if (objectType == 10
                    && attributes[11] == 9
                    && (held = find(attributes[12], true)) != null) {
                held.setPosition(posX, posY);
                held.moveX = moveX;
                held.moveY = moveY;
            }
        }
        setStatus(131072);
    }

    /**
     * Tiles are 16 pixels wide. The arithmetic shift floors, so pixel -1 maps to tile -1, which
     * getTile treats as off-map.
     */
    private static int pixelToTileX(int pixel) {
        return pixel >> 4;
    }

    private static int pixelToTileY(int pixel) {
        return pixel >> 4;
    }

    /**
     * Sweep this object's collision box along {@code (velX,velY)} and report
     * whether any segment of a solid object lies in the path. Status bit 2048
     * flips the vertical sweep.
     */
    private boolean checkCollision(int velX, int velY) {
        // Indices into bounds are 0 left, 1 top, 2 right, 3 bottom; pick the leading edge for each
        // direction of travel.
        int edgeX = velX >= 0 ? 2 : 0;
        int edgeY = velY >= 0 ? 3 : 1;
        System.arraycopy(bounds, 0, bestExtents, 0, 4);
        bestExtents[0] += posX;
        bestExtents[1] += posY;
        bestExtents[2] += posX;
        bestExtents[3] += posY;
        if (hasStatus(2048)) {
            // Status 2048 flips the vertical sweep: 4 - edgeY swaps 1 and 3, and velY is negated.
            edgeY = 4 - edgeY;
            velY = -velY;
        }
        if (velX != 0) {
            // The box becomes the swept strip: the trailing edge moves to the old leading edge and
            // the leading edge advances by the velocity. E.g. left 0, right 16, velX 5 gives left
            // 16, right 21.
            bestExtents[2 - edgeX] = bestExtents[edgeX];
            bestExtents[edgeX] = bestExtents[edgeX] + velX;
        }
        if (velY != 0) {
            bestExtents[4 - edgeY] = bestExtents[edgeY];
            bestExtents[edgeY] = bestExtents[edgeY] + velY;
        }
        BoardState current = head;
        // Only objects with priority below 200 are visited; the walk stops at the first one that is
        // not.
        while (current != null && current.priority < 200) {
            if (current.hasDataFlag(0x02)) {
                short layer = current.attributes[7];
                // Layers with bit 0x10 in shapeFlags are ignored by this sweep.
                if ((GameScreen.shapeFlags[layer] & 0x10) == 0) {
                    int[] segs = GameScreen.shapePoints[layer];
                    // Points are x,y pairs forming a polyline: n points give n-1 segments, so
                    // length 8 gives 3.
                    int segCount = segs.length - 2 >> 1;
                    for (int i = 0; i < segCount; i++) {
                        int off = i << 1;
                        if (clipSegmentToRect(
                                current.posX + segs[off], current.posY + segs[off + 1],
                                current.posX + segs[off + 2], current.posY + segs[off + 3],
                                bestExtents)) {
                            return true;
                        }
                    }
                }
            }
            current = current.next;
        }
        return false;
    }

    private static boolean scanCollisions(int x1, int y1, int x2, int y2, boolean strictCheck, boolean returnOnlyIntersection) {
        BoardState current = head;
        boolean found = false;
        int bestX = 0, bestY = 0;
        
        while (current != null && current.priority < 200) {
            if (current.hasDataFlag(0x02)) {
                short layerId = current.attributes[7];
                int[] pts = GameScreen.shapePoints[layerId];
                int numSegments = (pts.length - 2) >> 1;
                
                for (int j = 0; j < numSegments; j++) {
                    if (pts.length < 4) break;
                    
                    boolean skipThisSegment = false;
                    // returnOnlyIntersection keeps only layers with some of bits 0x250;
                    // strictCheck drops layers with bit 0x10.
                    if (returnOnlyIntersection && (GameScreen.shapeFlags[layerId] & 0x250) == 0) {
                        skipThisSegment = true;
                    }
                    if (strictCheck && (GameScreen.shapeFlags[layerId] & 0x10) != 0) {
                        skipThisSegment = true;
                    }
                    
                    if (skipThisSegment) continue;
                    
                    int index = j << 1;
                    int p1x = pts[index], p1y = pts[index + 1];
                    int p2x = pts[index + 2], p2y = pts[index + 3];
                    
                    int intersectType = GameScreen.segmentIntersection(
                        p1x + current.posX, p1y + current.posY, 
                        p2x + current.posX, p2y + current.posY, 
                        x1, y1, x2, y2
                    );
                    
                    if (intersectType == 1) {
                        // Strict mode stops at the first hit and leaves scratch untouched.
                        if (strictCheck) {
                            return true;
                        }
                        
                        // Otherwise keep the hit with the smallest Y, read from
                        // BaseCanvas.hitX/hitY after the intersection test.
                        if (found) {
                            if (bestY > BaseCanvas.hitY) {
                                bestX = BaseCanvas.hitX;
                                bestY = BaseCanvas.hitY;
                            }
                        } else {
                            bestX = BaseCanvas.hitX;
                            bestY = BaseCanvas.hitY;
                        }
                        found = true;
                    }
                }
            }
            current = current.next;
        }
        
        // With no hit, both slots are set to 0, so callers must check the return value.
        scratch[2] = bestX;
        scratch[3] = bestY;
        return found;
    }

    private static boolean checkCollisionNoFlags(int x1, int y1, int x2, int y2) {
        return scanCollisions(x1, y1, x2, y2, false, false);
    }

    private static boolean checkCollisionStrict(int x1, int y1, int x2, int y2) {
        return scanCollisions(x1, y1, x2, y2, true, false);
    }

    static boolean checkCollisionAll(int x1, int y1, int x2, int y2) {
        return scanCollisions(x1, y1, x2, y2, false, true);
    }

    private boolean resolveTileCollision(BoardState mapCollidable) {
        //检测地图碰撞
        int movedFlag = 0;
        // Leading edges as in checkCollision. With no horizontal motion, a mirrored object tests
        // its left edge.
        int edgeX = moveX >= 0 ? 2 : 0;
        int edgeY = moveY >= 0 ? 3 : 1;
        if (moveX == 0 && isMirrored()) {
            edgeX = 0;
        }

        int i = edgeX >> 1;
        int j = edgeY >> 1;
        int curPixelX = BaseCanvas.fromFixed((posX + bounds[edgeX]) - (stepOffsetY[edgeX] * 127)) - i;
        int curPixelY = BaseCanvas.fromFixed((posY + bounds[edgeY]) - (stepOffsetY[edgeY] * 127)) - j;
        int curPixelX1 = BaseCanvas.fromFixed((posX + bounds[2 - edgeX]) - (stepOffsetY[2 - edgeX] * 127)) - 1 + i;// calculating tile coordinate updates based on physics
        int curPixelY1 = BaseCanvas.fromFixed((posY + bounds[4 - edgeY]) - (stepOffsetY[4 - edgeY] * 127)) - 1 + j;
        int nextPixelX = BaseCanvas.fromFixed((sweptBounds[edgeX] - (stepOffsetY[edgeX] * 127))) - i;
        int nextPixelY = BaseCanvas.fromFixed((sweptBounds[edgeY] - (stepOffsetY[edgeY] * 127))) - j;
        int xMapIndex = pixelToTileX(curPixelX);
        int xMapIndex2 = pixelToTileX(curPixelX1);
        int nextMapX = pixelToTileX(nextPixelX);
        int yMapIndex = pixelToTileY(curPixelY);
        int yMapIndex2 = pixelToTileY(curPixelY1);
        int nextMapY = pixelToTileY(nextPixelY);
        // Steps are -1 or +1: edgeX - 1 maps 0/2 to -1/+1, and edgeY - 2 maps 1/3 to -1/+1.
        int stepX = edgeX - 1;
        int stepY = edgeY - 2;
        int finalOffsetX = moveX;
        int finalOffsetY = moveY;
        boolean isInitialYpos = yMapIndex == nextMapY;
        int startX = isInitialYpos ? xMapIndex + stepX : xMapIndex2;
        int endX = nextMapX + stepX;
        int endY = nextMapY + stepY;
        // Turn the X step around if it points away from endX, so the column walk reaches endX.
        if ((endX - startX) * stepX < 0) {
            stepX = -stepX;
        }
        int cellsScanned = 0;
        int startY = stepY;
        // Walk tile columns from the current leading edge toward the one after the move. The first
        // matching tile snaps the offset so the edge sits on that tile's boundary; the scan stops
        // after about 100 cells.
        while (startX != endX) {
            if (!isInitialYpos) {
                isInitialYpos = startX == xMapIndex + stepX;
            }
            boolean isInitialPos = !isInitialYpos;
            startY = isInitialYpos ? yMapIndex2 : yMapIndex + stepY;
            while (startY != endY) {
                cellsScanned++;
                if (!isInitialPos) {
                    isInitialPos = startY == yMapIndex + stepY;
                }
                int snapX;
                int mapTile = getTile(startX, startY);
                boolean isSolid = mapTile == 0;
                if (GameScreen.currentStage == 2) {
                    isSolid = mapTile >= 0 && mapTile < 9;
                }
                if (isInitialPos && isSolid) {
                    // movedFlag bits are 1 << edge index: 1 left, 2 top, 4 right, 8 bottom.
                    movedFlag |= 1 << edgeY;
                    int snapY = BaseCanvas.toFixed(((startY + stepOffsetX[edgeY]) << 4) + stepOffsetY[edgeY]);
                    finalOffsetY = snapY - (posY + bounds[edgeY]);
                    endY = startY + stepY;
                    break;
                } else if (isInitialYpos && isSolid) {
                    movedFlag |= 1 << edgeX;
                    snapX = BaseCanvas.toFixed(((startX + stepOffsetX[edgeX]) << 4) + stepOffsetY[edgeX]);//calculate offset using collision bounding box
                    finalOffsetX = snapX - (posX + bounds[edgeX]);
                    startX = endX - stepX;
                    break;
                } else {
                    startY += stepY;
                    // scan limit against runaway loops
                    if (cellsScanned > 100) {
                        break;
                    }
                    continue;
                }
            }

            startX += stepX;
            if (cellsScanned > 100) {
                break;
            }
        }

        if (movedFlag != 0) {
            setAbsoluteRect(finalOffsetX, finalOffsetY, false);
            int resultHandling = handleEvent(mapCollidable, 5, (0x4000 | movedFlag), 0, 0, true);
            // A handler result of 4 rejects the snapped offsets; 3 or 4 also keeps the draw Y
            // after vertical contact.
            if (resultHandling != 4) {
                moveX = finalOffsetX;
                moveY = finalOffsetY;
            }
            updateAbsoluteRect();
            if ((movedFlag & 10) != 0 && resultHandling != 3 && resultHandling != 4) {
                setVelocityY(0);
            }
            recordContact(mapCollidable.layoutId, (0x4000 | movedFlag), 0);
        }
        // The result is always false.
        return false;
    }

    private static void breakTiles(int[] rect) {
        int anyBroken = 0;
        // A rect with zero width or height marks nothing.
        if (rect[2] - rect[0] == 0) {
            return;
        }
        if (rect[3] - rect[1] == 0) {
            return;
        }
        int mapX = BaseCanvas.fromFixed(rect[0] - 127);
        int mapY = BaseCanvas.fromFixed(rect[1] - 127);
        int mapX2 = BaseCanvas.fromFixed(rect[2] + 127);
        int mapY2 = BaseCanvas.fromFixed(rect[3] + 127);
        int xMapIndex = pixelToTileX(mapX);
        int yMapIndex = pixelToTileY(mapY);
        int xMapIndex2 = pixelToTileX(mapX2);
        int yMapIndex2 = pixelToTileY(mapY2);
        for (int curY = yMapIndex; curY <= yMapIndex2; curY++) {
            for (int curX = xMapIndex; curX <= xMapIndex2; curX++) {
                int mapTile = getTile(curX, curY);
                boolean isSolid = mapTile == 0;
                if (GameScreen.currentStage == 2) {
                    isSolid = mapTile >= 0 && mapTile < 9;
                }
                if (isSolid) {
                    setTileFlags(curX, curY, -1);
                    addQueuedSprite(256, -1, 3, 4, 0, BaseCanvas.toFixed(curX << 4), BaseCanvas.toFixed(curY << 4));
                    anyBroken = 1;
                }
            }
        }
        // Stage 2 re-derives tiles within one tile of the rect. A 4-bit mask of neighbours in
        // range 0..8 indexes autoTileTable; its low byte goes to collisionTiles and its next byte to
        // graphicTiles.
        if (GameScreen.currentStage == 2) {
            int startX = xMapIndex;
            int startY = yMapIndex;
            int endX = xMapIndex2;
            int endY = yMapIndex2;
            startY--;
            endY++;
            startX--;
            endX++;
            for (int i = startY; i <= endY; i++) {
                for (int j = startX; j <= endX; j++) {
                    int mapTile = getTile(j, i);
                    boolean isTileValid = mapTile >= 0 && mapTile < 9;
                    if (!isTileValid) {
                        continue;
                    }
                    int neighborMask = 0;
                    for (int dir = 0; dir < 4; dir++) {
                        // neighborOffsets holds (dx, dy) pairs, one per direction.
                        int neighborY = i + neighborOffsets[(dir << 1) + 1];
                        int neighborX = j + neighborOffsets[dir << 1];
                        int neighborTile = getTile(neighborX, neighborY);
                        boolean neighborHasMatch = neighborTile >= 0 && neighborTile < 9;
                        if (!neighborHasMatch) {
                            continue;
                        }
                        neighborMask |= 1 << dir;
                    }
                    setTileFlags(j, i, (autoTileTable[neighborMask] & 0xff));
                    setTileValue(j, i, ((autoTileTable[neighborMask] >> 8) & 0xff));
                }
            }
        }
        // The message is shown once per call, however many tiles matched.
        if (anyBroken != 0) {
            GameScreen.playCue(1, 2);
        }
    }

    private static void setTileValue(int tileX, int tileY, int id) {
        // Row-major with mapColumns columns. There is no range check here, so callers must pass
        // in-map coordinates.
        GameScreen.graphicTiles[tileY * GameScreen.mapColumns + tileX] = (byte) id;
    }

    private static void setTileFlags(int tileX, int tileY, int flags) {
        BaseCanvas.setByte(GameScreen.collisionTiles, tileY * GameScreen.mapColumns + tileX, (byte) flags);
    }

    private static int getTile(int tileX, int tileY) {
        // Off-map cells read as 16384, which fails both the == 0 and the 0..8 tests, so the tile
        // writers above are never reached for them.
        if (tileX < 0 || tileX >= GameScreen.mapColumns || tileY < 0 || tileY >= GameScreen.mapRows) {
            return 16384 ;
        }

        int index = (tileY * GameScreen.mapColumns) + tileX;
        return BaseCanvas.getByte(GameScreen.collisionTiles, index);
    }

    private boolean collideWithActor(BoardState other, int eventFlag, boolean reposStateChange) {
        boolean runHooks = true;
        boolean ret = false;
        // Clearing 512 first stops collideActors from recursing back here; it is set again at the
        // end.
        other.clearStatus(512);
        int boxCount = other.getHitBoxCount(-1, -1);
        int[] sourceBbox = new int[4];
        for (int i = 2; i < boxCount; i++) {
            // With status 1024, only box 2 runs the event hooks. Later boxes still resolve but
            // pass runHooks as false.
            if (i != 2 && other.hasStatus(1024)) {
                runHooks = false;
            }

            int savedOffsetX = other.moveX;
            int savedOffsetY = other.moveY;
            other.computeBounds(sourceBbox, i, other.counters[12],
                    other.counters[11]);
            other.computeBounds(other.bounds, i, -1, -1);
            // Mirroring negates and swaps left and right, e.g. left -4, right 10 becomes left -10,
            // right 4.
            if (other.isMirrored()) {
                int boundsLeft = other.bounds[0];
                other.bounds[0] = -other.bounds[2];
                other.bounds[2] = -boundsLeft;
                int sourceLeft = sourceBbox[0];
                sourceBbox[0] = -sourceBbox[2];
                sourceBbox[2] = -sourceLeft;
            }

            // Shift the offset by the difference between the box centres so the moved box is
            // tested where box i would land. The saved offsets are restored after each box.
            other.moveX += rectCenterX(other.bounds) - rectCenterX(sourceBbox);
            other.moveY += rectCenterY(other.bounds) - rectCenterY(sourceBbox);
            other.updateAbsoluteRect();
            if (rectsOverlap(sweptBounds, other.sweptBounds)) {
                ret |= collideActors(other, eventFlag, reposStateChange, runHooks);
            }
            
            other.moveX = savedOffsetX;
            other.moveY = savedOffsetY;
        }

        other.updateBounds();
        other.updateAbsoluteRect();
        other.setStatus(512);
        return ret;
    }

    /**
     * Resolve a collision against another entity by moving this one up to its
     * edge along the colliding axis, then dispatch the collision event.
     */
    private boolean collideActors(BoardState other, int eventFlag, boolean reposStateChange, boolean runHooks) {
        // Multi-box objects carry status 512. collideWithActor clears it while testing each box,
        // so this recursion happens once per box rather than without end.
        if (other.hasStatus(512)) {
            return collideWithActor(other, eventFlag, reposStateChange);
        }
        int deltaX = moveX - other.moveX;
        int deltaY = moveY - other.moveY;
        int finalOffX = 0;
        int finalOffY = 0;
        int collisionFlag = 0;
        int idxX = deltaX >= 0 ? 2 : 0;
        int idxY = deltaY >= 0 ? 3 : 1;
        if (deltaY != 0 && (eventFlag & (0xa | 0x600)) != 0) {
            finalOffY = reposStateChange ? other.sweptBounds[4 - idxY] - (posY + bounds[idxY])
                    + stepOffsetY[idxY] : other.posY + other.bounds[idxY] + other.moveY - (posY + bounds[idxY]);
            if (Math.abs(deltaY) >= Math.abs(finalOffY) || Math.abs(other.moveY) >= Math.abs(finalOffY)) {
                if (hasStatus(2048) || !reposStateChange) {
                    // Side codes pair a high tag with an edge bit: 514 = 0x200|2 (top), 1032 =
                    // 0x400|8 (bottom), 4097 = 0x1000|1 (left), 2052 = 0x800|4 (right). Mask 10
                    // picks vertical edges, 5 horizontal ones, and 7680 covers all four tags.
                    collisionFlag = deltaY <= 0 ? 514 : 1032;
                } else {
                    collisionFlag = deltaY >= 0 ? 514 : 1032;
                }
            }
        }
        if (deltaX != 0 && (eventFlag & (5 | 0x1800)) != 0) {
            finalOffX = reposStateChange ? other.sweptBounds[2 - idxX] - (posX + bounds[idxX])
                    + stepOffsetY[idxX] : other.posX + other.bounds[idxX] + other.moveX - (posX + bounds[idxX]);
            boolean collideFlag = false;
            if (reposStateChange) {
                if (Math.abs(deltaX) < Math.abs(finalOffX) && Math.abs(other.moveX) < Math.abs(finalOffX)) {
                    if ((collisionFlag & 10) == 0 && BaseCanvas.sameDirection(posX - other.posX, finalOffX)) {
                        collideFlag = true;
                    }
                } else {
                    collideFlag = true;
                }
            } else if (Math.abs(deltaX) < Math.abs(finalOffX) && Math.abs(other.moveX) < Math.abs(finalOffX)) {
                collideFlag = false;
            } else {
                collideFlag = true;
            }
            if (collideFlag) {
                if (reposStateChange) {
                    if (other.hasStatus(1)) {
                        collisionFlag |= idxX == 0 ? 4097 : 2052;
                    } else {
                        collisionFlag |= idxX == 2 ? 4097 : 2052;
                    }
                } else {
                    collisionFlag |= idxX == 0 ? 4097 : 2052;
                }
            }
        }
        int collision = eventFlag & collisionFlag;
        if ((collision & 0xf) != 0) {
            int newOffsetX = moveX;
            int newOffsetY = moveY;
            // Vertical contact wins: when both axes collide, only Y is snapped and X keeps its
            // offset.
            if ((collision & 0xa) != 0) {
                newOffsetY = finalOffY;
            } else if ((collision & 5) != 0) {
                newOffsetX = finalOffX;
            }
            setAbsoluteRect(newOffsetX, newOffsetY, false);
            // A true result from updateExtents ends resolution at once with true.
            if (updateExtents()) {
                return true;
            }
            if ((collision & 5) != 0) {
                // -6 is ~5, so this clears the left and right bits and re-derives the side from
                // idxX and mirroring, while vertical bits 2 and 8 survive.
                collision &= -6;
                if (isMirrored()) {
                    if (idxX == 2) {
                        collision |= 1;
                    } else {
                        collision |= 4;
                    }
                } else if (idxX == 0) {
                    collision |= 1;
                } else {
                    collision |= 4;
                }
            }
            int resultHandling = handleEvent(other, 1, (0x2000 | collision), 0, 0, runHooks);
            if (resultHandling != 4) {
                moveX = newOffsetX;
                moveY = newOffsetY;
                if (resultHandling != 3 && (collision & 10) != 0) {
                    setVelocityY(0);
                }
                // Landing on top of an object with data flag 32 carries this one along. If
                // updateExtents then reports true, the contact is reported with code 8192 and
                // resolution ends.
                if ((collision & 2) != 0 && other.hasDataFlag(32)) {
                    moveBy(other);
                    updateAbsoluteRect();
                    if (updateExtents()) {
                        recordContact(other.layoutId, 8192 | collision, 0);
                        return true;
                    }
                }
                recordContact(other.layoutId, 0x2000 | collision, 0);
            }
            updateAbsoluteRect();
        } else if ((collision & 7680) != 0 || (eventFlag & 7680) != 0) {
            handleEvent(other, 0, (0x2000 | collision), 0, 0, runHooks);
        }
        return false;
    }

    /**
     * On overlap with {@code other}, resolve the contact directly when the
     * other object has data flag 2, otherwise queue an event for it.
     */
    private boolean reportInteraction(BoardState other, int interaction, int pending) {
        boolean intersect = false;
        // For state 3 the test is inverted: contact means this box is not wholly inside the
        // other's, so leaving it counts.
        if (other.objectType != 3) {
            intersect = rectsOverlap(sweptBounds, other.sweptBounds);
        } else {
            intersect = !rectContains(sweptBounds, other.sweptBounds);
        }
        if (intersect) {
            if (other.hasDataFlag(0x02)) {
                BoardState collider = null;
                BoardState mover = null;
                if (hasDataFlag(0x02)) {
                    collider = this;
                    mover = other;
                } else {
                    collider = other;
                    mover = this;
                }
                if (pending == -1) {
                    return collideWithAll(mover.sweptBounds, collider);
                }
                return collideFrame(mover.sweptBounds, collider, pending);
            }
            if (other.objectType == 19) {
                queueEvent(0x4000 | (other.layoutId << 16));
                return true;
            }
            // Queued as layoutId << 16 plus a flag: 0x4000 for state 19, otherwise 0x2000 with
            // the interaction code.
            queueEvent(0x2000 | (other.layoutId << 16) | interaction);
            return true;
        }
        return false;
    }

    private boolean collidesWithSegment(int[] box, BoardState source, int segment) {
        short layerId = source.attributes[7];
        int[] pts = GameScreen.shapePoints[layerId];
        int i = segment << 1;
        // Segment segment needs points segment and segment + 1; past the last point there is no segment.
        if (i + 4 > pts.length) {
            return false;
        }
        int seg_x1 = source.posX + pts[i];
        int seg_y1 = source.posY + pts[i + 1];
        int seg_x2 = source.posX + pts[i + 2];
        int seg_y2 = source.posY + pts[i + 3];
        // The segment's box grows by the source's velocity on the side it moves toward. It is then
        // normalised so that x1 <= x2 and y1 <= y2.
        if (source.moveX >= 0) {
            seg_x2 += source.moveX;
        } else {
            seg_x1 += source.moveX;
        }
        
        if (source.moveY >= 0) {
            seg_y2 += source.moveY;
        } else {
            seg_y1 += source.moveY;
        }
        
        if (seg_x1 > seg_x2) {
            int tmp = seg_x1;
            seg_x1 = seg_x2;
            seg_x2 = tmp; 
        }
        if (seg_y1 > seg_y2) {
            int tmp = seg_y1;
            seg_y1 = seg_y2;
            seg_y2 = tmp;
        }
        return boxOverlaps(box, seg_x1, seg_y1, seg_x2, seg_y2);
    }

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping.
     */
    private static boolean boxOverlaps(int[] bound, int x1, int y1, int x2, int y2) {
        if (bound[2] < x1) {
            return false;
        }
        if (bound[0] > x2) {
            return false;
        }
        if (bound[3] < y1) {
            return false;
        }
        if (bound[1] > y2) {
            return false;
        }
        return true;
    }

    private void updateContacts() {
        int interaction;
        BoardState other;
        if (lastContactId > 0 && (other = find(lastContactId, false)) != null) {
            interaction = interactionCode(other);
            if (interaction != 0 && other != this) {
                reportInteraction(other, interaction, lastHighFlags);
            }
        }
        
        // This walk stops once priority exceeds 100, a lower cut than the 200 used by the collision
        // scans.
        for (BoardState entity = head; entity != null && entity.priority <= 100; entity = entity.next) {
            interaction = interactionCode(entity);
            if (interaction != 0 && entity != this) {
                reportInteraction(entity, interaction, -1);
            }
        }
    }

    private void resetFrame() {
        // eventCount is static, so this clears the queue for every object. Last frame's ids move
        // to lastContactId/lastSupportId and -1 marks none; updateContacts looks up lastContactId
        // only when it is above 0.
        eventCount = 0;
        lastContactId = contactId;
        lastHighFlags = getHighFlags();
        lastSupportId = supportId;
        flagBits = 0;
        contactId = -1;
        supportId = -1;
    }

    private static void queueEvent(int reportInfo) {
        // An identical entry is stored only once.
        for (int index = eventCount - 1; index >= 0; index--) {
            if (eventQueue[index] == reportInfo) {
                return;
            }
        }
        eventQueue[eventCount++] = reportInfo;
    }

    private boolean processEvents() {
        int index = 0;
        int direction = 1;
        // Two passes: forward over the queue, then index-- steps from eventCount to the last
        // entry and the walk runs back to 0, so each event is tried in both orders.
        for (int pass = 0; pass < 2; pass++) {
            while (index >= 0 && index < eventCount) {
                boolean overlaps;
                // The target's layoutId is in the high 16 bits and the event flags in the low 16.
                // Entries whose target is not found are skipped.
                int targetId = eventQueue[index] >> 16;
                int eventFlags = eventQueue[index] & 0xffff;
                BoardState other;
                if ((other = find(targetId, false)) == null) {
                    index += direction;
                    continue;
                }
                boolean reposStateChange = true;
                if (other.objectType != 3) {
                    overlaps = rectsOverlap(sweptBounds, other.sweptBounds);
                } else {
                    overlaps = !rectContains(sweptBounds, other.sweptBounds);
                    reposStateChange = false;
                }
                if (overlaps) {
                    // Precedence is 0x8000 (moveAgainst with the low 5 bits), then 0x4000 tile,
                    // then 0x2000 actor; only the first set bit is handled.
                    if ((eventFlags & 0x8000) != 0) {
                        if (moveAgainst(this, other, eventQueue[index] & 31)) {
                            return true;
                        }
                    } else if ((eventFlags & 0x4000) != 0) {
                        resolveTileCollision(other);
                    } else if ((eventFlags & 0x2000) != 0 && collideActors(other, eventFlags, reposStateChange, true)) {
                        return true;
                    }
                }
                index += direction;
            }
            index--;
            direction *= -1;
        }
        return false;
    }

    private boolean canInteract(BoardState other, int event) {
        int otherAction = other.actionId;
        int otherState = other.objectType;
        
        // Only state 1 objects can interact. Flag 0x80 on the other object always allows it, and
        // unmatched cases fall through to false.
        if (this.objectType == 1) {
            if ((other.dataFlags & 0x80) != 0) {
                return true;
            }

            if (otherState == 92) {
                if (otherAction == 2003) {
                    return true;
                }
                
            } else if (otherState == 30) {
                if (otherAction == 2000) {
                    return true;
                }
                
            } else if (otherState == 16) {
                if (otherAction == 1002 || otherAction == 1001) {
                    return false;
                }

                return true;
            } else if (otherState == 40) {
                if (otherAction == 2000 || otherAction == 2001 || otherAction == 2002) {
                    return true;
                }

            } else if (otherState == 44) {
                if (otherAction == 2006 || otherAction == 2007 || otherAction == 2008 || otherAction == 2009) {
                    return false;
                }

                return true;
            } else if (other.hasDataFlag(0x01) && !other.hasDataFlag(16) && (event & 8192) != 0) {
                return true;
            }
        }
        return false;
    }

    // Response code for a contact between this object and another one
    private int interactionCode(BoardState other) {
        // Rules are tested in order and the first match wins, so reordering them changes results.
        // For example, state 7 with status 32 yields 0 before any rule about the other object is
        // reached.
        if (objectType == 7 && (hasStatus(32) || actionId == 2002 || actionId == 2001)) {
            return 0;
        }
        if (hasDataFlag(2)) {
            return 0;
        }
        if (hasStatus(8) && other.objectType == 19) {
            return 13;
        }
        if (objectType == 7) {
            if (other.hasStatus(128) && other.hasDataFlag(1)) {
                return 7168;
            }
            if (other.objectType == 29) {
                return 4;
            }
            if (other.objectType == 57 && other.actionId != 2006 && other.actionId != 2007) {
                return 5;
            }
            if (other.objectType == 30 || other.objectType == 66 || other.objectType == 78) {
                return 7168;
            }
            if (other.hasDataFlag(1024)) {
                return 7168;
            }
            if (other.objectType == 1 && (actionId == 2008 || actionId == 2010)) {
                return 1024;
            }
            if (other.objectType == 21 && other.actionId == 2002) {
                return 7168;
            }
        } else if (objectType == 64) {
            if (other.objectType == 13) {
                return 15;
            }
        } else if (objectType == 57) {
            if (other.objectType == 57) {
                if (counters[0] == 1) {
                    return 6144;
                }
            } else if (other.objectType == 67 && counters[0] == 1) {
                return 6144;
            }
            if (other.objectType == 71) {
                return 6144;
            }
        } else if (objectType == 67) {
            if (other.objectType == 1) {
                return 7680;
            }
            if (other.objectType == 86) {
                return 15;
            }
        } else if (objectType == 78) {
            if (other.hasDataFlag(1024) || other.actionId == 1002
                    || other.actionId == 1001) {
                return 0;
            }
            if (other.hasDataFlag(1) || other.objectType == 71) {
                return 7680;
            }
        } else if (objectType == 71) {
            if (other.actionId == 1002 || other.actionId == 1001) {
                return 0;
            }
            if (other.objectType == 78) {
                return 7680;
            }
        }
        // Reached only when no rule above returned. It applies when the other object is in state
        // 16, 59 or 64, and falls through to the later rules if nothing here matches.
        if (other.objectType == 16 || other.objectType == 59 || other.objectType == 64) {
            if (other.actionId == 1002 || other.actionId == 1001) {
                return 0;
            }
            if (actionId == 1002 || actionId == 1001) {
                return 0;
            }
            if (objectType == 16 && other.objectType == 16) {
                if (velocity != 0) {
                    return 0;
                }
                return 15;
            }
            if (objectType == 1 && other.objectType == 16) {
                if (other.supportId != -1) {
                    return 15;
                }
                return 7;
            }
            if (objectType == 42 || objectType == 56 || objectType == 13) {
                return 0;
            }
            if (hasDataFlag(1) || objectType == 43) {
                return 15;
            }
            if (hasStatus(4)
                    && (objectType == 16 || objectType == 14 || objectType == 70 || objectType == 11
                    || objectType == 66 || objectType == 30)) {
                return 15;
            }
            if (objectType == 44 && (actionId == 2001 || actionId == 2000)) {
                return 15;
            }
        }
        // The returned code is the other object's contactMask field as stored, so it can be any value
        // held there.
        if (objectType == 1 && other.hasStatus(128)) {
            return other.contactMask;
        }
        if (objectType == 74 && other.objectType != 67) {
            return 7680;
        }
        if (objectType == 30 || objectType == 66) {
            if (other.actionId == 1002 || other.actionId == 1001) {
                return 0;
            }
            if (other.objectType == 42 || other.objectType == 56) {
                return 0;
            }
            if (other.hasDataFlag(1) || other.objectType == 43) {
                return 7680;
            }
            if (other.objectType == 16 || other.objectType == 59) {
                return 7680;
            }
            if (other.objectType == 44 && (other.actionId == 2001 || other.actionId == 2000)) {
                return 7680;
            }
        }
        if (objectType == 11 && !hasStatus(4) && actionId != 2029) {
            return 0;
        }
        if (objectType == 91 && other.objectType == 10) {
            if (other.actionId != 1002 && other.actionId != 1012) {
                return other.contactMask;
            }
            return 0;
        }
        if (other.objectType == 7
                && (other.actionId == 2008 || other.actionId == 2009 || other.actionId == 2010 || other.actionId == 2011)) {
            return 2;
        }
        if (hasStatus(8) && other.hasDataFlag(2)) {
            // attributes[7] is used as an index into GameScreen.shapeFlags, so it must be non-negative
            // and within that array.
            short shapeId = other.attributes[7];
            // With item bit 64 set, only state 11 outside action 2029 gets 0. Every other case
            // still gets 13.
            if ((GameScreen.shapeFlags[shapeId] & 64) != 0) {
                if (objectType == 11 && actionId != 2029) {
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
        if (eventType == 5 && other.objectType == 52) {
            other.handleEvent(this, 9, hitFlags);
        }

        // States 66 and 78 are checked on both sides before the event type. When the other object
        // holds one of them, the method returns 1 and none of the later branches run.
        if (objectType == 66) {
            if (actionId == 2000) {
                changeStateIndex(2002, 0);
                return 1;
            }
            else if (actionId == 2003) {
                return 4;
            }
        } else if (other.objectType == 66) {
            if (other.actionId == 2000 || other.actionId == 2003) {
                other.changeStateIndex(2002, 0);
            }
            return 1;
        }
        if (objectType == 30 && actionId == 2000) {
            changeStateIndex(2002, 0);
            return 1;
        }
        if (objectType == 78) {
            if (actionId == 2000 || actionId == 2004) {
                // This reduces to: the other object is not in state 2, or bit 8 of hitFlags is
                // clear.
                if (other.objectType != 2 || other.objectType == 2 && (hitFlags & 8) == 0) {
                    changeStateIndex(2001, 0);
                    return 1;
                }
            }
            if (actionId == 2002) {
                changeStateIndex(2001, 0);
                return 1;
            }
        } else if (other.objectType == 78) {
            if (other.actionId == 2000 || other.actionId == 2002 || other.actionId == 2003) {
                other.changeStateIndex(2001, 0);
            }
            return 1;
        }
        if (eventType == 1) {
            if (other.objectType == 55 && other.attributes[11] >= 0) {
                // Only used when attributes[11] is non-negative; the lookup can give null, in
                // which case no event is posted.
                BoardState linked = find(other.attributes[11], false);
                if (linked != null) {
                    linked.handleEvent(this, 12, hitFlags);
                }
            }
            // Slows velocity toward zero by 10240 and clamps at zero; exactly ±10240 is left
            // unchanged. For example, 15000 becomes 4760, 8000 becomes 0 and 10240 stays 10240.
            if (objectType == 10 && attributes[11] == 1) {
                if (velocity > 0 && velocity != 10240) {
                    velocity -= 10240;
                    if (velocity < 0) velocity = 0;
                }
                if (velocity < 0 && velocity != -10240) {
                    velocity += 10240;
                    if (velocity > 0) velocity = 0;
                }
            }
            return resolveInteraction(other, eventType, hitFlags, hitX, isCollide);
        }
        if (eventType == 0) {
            if (other.objectType == 55 && other.attributes[11] >= 0) {
                BoardState linked = find(other.attributes[11], false);
                if (linked != null) {
                    linked.handleEvent(this, 11, hitFlags);
                }
            }
            if (objectType == 1 && other.hasDataFlag(1)) {
                // Works on a copy so the object's own bounds stay untouched. A top of 0 and bottom
                // of 3000 gives a trimmed bottom of 2000.
                int[] rect = new int[4];
                System.arraycopy(bounds, 0, rect, 0, bounds.length);
                // only the upper two thirds of the bounds count
                rect[3] = rect[1] + (rect[3] - rect[1]) * 2 / 3;
                // Without overlap of the trimmed rectangle, applyEffect is skipped but the event
                // still reports 1.
                if (!other.overlapsRect(toWorldRect(rect))) {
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
            // The stateDuration value -10002 switches to state index -1 on a bottom hit, before any
            // per-state handling.
            if (stateDuration == -10002) {
                changeStateIndex(-1, 0);
                return 1;
            }
            switch (objectType) {
                case 10:
                    if ((hitFlags & 0x40) != 0) {
                        addQueuedSprite(256, -1, 3, 3, 0, posX, posY + rectCenterY(bounds));
                        changeStateIndex(ConstantTables2.GONE, 0);
                    }
                    return 1;
                case 16:
                    if (lastSupportId != other.layoutId && actionId != 1001 && actionId != 1002) {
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
                        posY = BoardState.waterSurfaceY - bounds[3];
                        if ((hitFlags & 0x20) != 0) {
                            addQueuedSprite(256, -1, 3, 32, 0, posX, BoardState.waterSurfaceY);
                        }
                    }
                    if (actionId == 2002) {
                        changeStateIndex(ConstantTables2.GONE, 0);
                    }
                    if (actionId == 2004) {
                        // counters[5] counts down once per bottom hit. It reaches the 2007 branch
                        // only when it was exactly 1 beforehand. That branch sets counters[6] to 3
                        // and moves any child to 2008.
                        turnAround();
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
            // stateIndex + 6 must be inside stateRecords. A side hit on a frame with these bits
            // advances the state and skips everything below.
            if (hitSide && stateRecords != null && (stateRecords[stateIndex + 6] & 0x80080) != 0) {
                turnAround();
                return 1;
            }
            switch (objectType) {
                case 16:
                    setShake(2048);
                    if (other.objectType == 19 && hitSide && velocity != 0) {
                        // push the physics bounds against the wall for the tile check
                        int side = 2;
                        int push = 8192;
                        if (velocity < 0) {
                            side = 0;
                            push = -8192;
                        }
                        sweptBounds[side] += push;
                        breakTiles(sweptBounds);
                        sweptBounds[side] -= push;
                        return 4;
                    }
                    if (actionId != 1001 && actionId != 1002) {
                        changeState(0, 0, 0);
                    }
                    return 1;
                case 30:
                    if (actionId == 2000) {
                        changeState(0, 2002, 0);
                        if (other.objectType == 19) {
                            int side = 2;
                            int push = 2048;
                            if (velocity < 0) {
                                side = 0;
                                push = -2048;
                            }
                            sweptBounds[side] += push;
                            breakTiles(sweptBounds);
                            sweptBounds[side] -= push;
                        }
                    }
                    return 1;
                case 43:
                    if (hitSide) {
                        changeState(0, 2004, 0);
                    }
                    break;
                case 59: {
                    short[] layout;
                    // getData can give null; pathNodeId is then kept.
                    if ((layout = getData(pathNodeId)) != null) {
                        pathNodeId = layout[6];
                    }
                    setShake(512);
                    changeStateIndex(-1, 0);
                    return 1;
                }
                case 67:
                    if (hitBottom && other.objectType == 1) {
                        other.handleEvent(other, 2, 0);
                    }
                    break;
                default:
                    break;
            }
        }
        switch (objectType) {
            case 1:
                switch (eventType) {
                    case 5:
                        // With status 2048 against state 19, top and bottom are swapped in these
                        // locals only. tryTrigger and the raw hitFlags tests below still see the
                        // unswapped bits, while hitTop and hitBottom use the swapped values.
                        if (hasStatus(2048) && other.objectType == 19) {
                            hitTop = !hitTop;
                            hitBottom = !hitBottom;
                        }
                        if (tryTrigger(other, hitFlags)) {
                            return 1;
                        }
                        // Requires blinkTimer 0. Event 2 is posted to this object, and 3 is
                        // returned so no further handling happens.
                        if ((hitFlags & 0x80) != 0 && actionId != 16 && blinkTimer == 0) {
                            handleEvent(other, 2, 0);
                            return 3;
                        }
                        if ((hitFlags & 0x20) != 0 && !isPowerUp(1) && (hitFlags & 5) != 0) {
                            // counters[6] is -1 or 1 depending on which side of posX the player
                            // is. It picks the spawn edge, the mirroring and the sprite type.
                            counters[6] = -1;
                            if (BaseCanvas.hitX > posX) {
                                counters[6] = 1;
                            }
                            changeState(65536, 42, 0);
                            int spriteType = 256;
                            int spawnX;
                            if (counters[6] < 0) {
                                spawnX = posX + bounds[0];
                                setMirrored(true);
                            } else {
                                spawnX = posX + bounds[2];
                                spriteType = 257;
                                setMirrored(false);
                            }
                            // No sprite is queued on stage 4; the state change still happens.
                            if (GameScreen.currentStage != 4) {
                                addQueuedSprite(spriteType, layoutId, 3, 31, 0, spawnX, posY);
                            }
                            return 1;
                        }
                        if (isPowerUp(3) && (hitFlags & 4) != 0 && (hitFlags & 0x4000) == 0) {
                            if (category == 131072 && (actionId == 209 || actionId == 208)) {
                                counters[6] = -1;
                                if (BaseCanvas.hitX > posX) {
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
                            if (other.objectType == 19) {
                                if (category == 458752 && isPowerUp(5)) {
                                    int side = 2;
                                    int push = 2048;
                                    if (velocity < 0) {
                                        side = 0;
                                        push = -2048;
                                    }
                                    sweptBounds[side] += push;
                                    breakTiles(sweptBounds);
                                    sweptBounds[side] -= push;
                                }
                            } else if (other.objectType == 2) {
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
                                // These are the shared static input flags. fireKeyHeld also sets
                                // upPressed. The pressed flags set here (upPressed, upLeftPressed, upRightPressed)
                                // are overwritten by refreshInputState at the next frame.
                                if (!upHeld && !upLeftHeld && !upRightHeld && !fireKeyHeld) {
                                    if (hasStatus(131072)) {
                                        addQueuedSprite(256, layoutId, 31, 1, 0, posX, BoardState.waterSurfaceY);
                                        changeState(65536, 0, 0);
                                        clearStatus(131072);
                                    }
                                } else {
                                    if (upHeld) {
                                        upPressed = true;
                                    }
                                    if (upLeftHeld) {
                                        upLeftPressed = true;
                                    }
                                    if (upRightHeld) {
                                        upRightPressed = true;
                                    }
                                    if (fireKeyHeld) {
                                        upPressed = true;
                                    }
                                    if (category == 458752 && actionId == 321 && (upPressed || upRightPressed || upLeftPressed)) {
                                        GameScreen.autoFire = false;
                                        powerUpEnergy = 0;
                                        setPowerUp(0);
                                        changeState(720896, 555, 0);
                                        GameScreen.playCue(1, 18);
                                    }
                                    // When there is headroom, the object moves up 7680 and returns
                                    // 4, skipping the bottom-hit handling below.
                                    if (hasHeadroom()) {
                                        posY -= 7680;
                                        addQueuedSprite(256, layoutId, 31, 1, 0, posX, BoardState.waterSurfaceY);
                                        GameScreen.playCue(1, 18);
                                        return 4;
                                    }
                                }
                            } else if (hitBottom && other.objectType == 2 && !isPowerUp(4) && !isPowerUp(5) && actionId != 302) {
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
                                posY = BoardState.waterSurfaceY + 7680;
                                changeState(458752, 304, 0);
                                return 4;
                            }
                            if (category == 131072) {
                                if (isPowerUp(1)) {
                                    if ((hitFlags & 0x20) != 0) {
                                        addQueuedSprite(256, layoutId, 1, 18, 0, posX, posY);
                                    } else {
                                        addQueuedSprite(256, layoutId, 3, 9, 0, posX, posY);
                                    }
                                }

                                if ((hitFlags & 0x20) != 0 && !isPowerUp(1) && actionId != 201 && actionId != 202 && actionId != 204 && actionId != 205) {
                                    // Spawns at the horizontal centre and the bottom edge of
                                    // sweptBounds. For example, edges 1000 and 3000 give x 2000.
                                    addQueuedSprite(256, layoutId, 1, 18, 0, (sweptBounds[0] + sweptBounds[2]) >> 1, sweptBounds[3]);
                                    changeState(65536, 18, 134217728);
                                } else if (other.objectType == 18 && actionId != 201 && actionId != 204) {
                                    changeState(65536, 0, 0);
                                    if (isPowerUp(1)) {
                                        other.changeState(0, 2001, 0);
                                    }
                                } else {
                                    if (velocity != 0 || actionId == 27 || actionId == 9 || actionId == 209 || actionId == 212 || actionId == 211
                                            || actionId == 214 || actionId == 213 || actionId == 217) {
                                        // When action 217 has the held direction matching its
                                        // facing, activeKey takes keyUpLeft if mirrored
                                        // and keyUpRight otherwise.
                                        if (actionId == 217 && (isMirrored() && upLeftHeld || !isMirrored() && upRightHeld)) {
                                            activeKey = isMirrored() ? keyUpLeft : keyUpRight;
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
                                        if (other.objectType == 19) {
                                            if (hasStatus(2048)) {
                                                sweptBounds[1] -= 2048;
                                                breakTiles(sweptBounds);
                                                sweptBounds[1] += 2048;
                                            } else {
                                                sweptBounds[3] += 2048;
                                                breakTiles(sweptBounds);
                                                sweptBounds[3] -= 2048;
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
                                        int hitAngle = BaseCanvas.atan2(hitX, hitY);
                                        if (hitAngle > BaseCanvas.scale(40) && hitAngle <= BaseCanvas.baseAngle) {
                                            setMirrored(false);
                                            velocity = 66560;
                                            changeState(65536, 5, 0);
                                            activeKey = keyDown;
                                        } else if (hitAngle < BaseCanvas.scale(320) && hitAngle >= BaseCanvas.angleThreeQuarters) {
                                            setMirrored(true);
                                            velocity = -66560;
                                            changeState(65536, 5, 0);
                                            activeKey = keyDown;
                                        } else {
                                            setShake(512);
                                            changeState(65536, 41, 0);
                                            addQueuedSprite(256, layoutId, 3, 18, 0, posX, BoardState.waterSurfaceY);
                                        }
                                    }
                                }
                            }
                        } else if (category == 131072 && hitTop && other.objectType == 19) {
                            // Actions 215 and 407 push 6144 instead of 2048. Status 2048 flips
                            // which vertical edge is pushed, matching the swap at the top of this
                            // case.
                            int push = 2048;
                            if (actionId == 215 || actionId == 407) {
                                push = 6144;
                            }
                            if (hasStatus(2048)) {
                                sweptBounds[3] += push;
                                breakTiles(sweptBounds);
                                sweptBounds[3] -= push;
                            } else {
                                sweptBounds[1] -= push;
                                breakTiles(sweptBounds);
                                sweptBounds[1] += push;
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
                        if (isPowerUp(1) && other.objectType == 19 && player.isForwardHeld() && hitSide && player.category == 65536) {
                            int side = 2;
                            int push = 2048;
                            if (isMirrored()) {
                                side = 0;
                                push = -2048;
                            }
                            sweptBounds[side] += push;
                            breakTiles(sweptBounds);
                            sweptBounds[side] -= push;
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
                    if (other.objectType == 19) {
                        int side = 2;
                        int push = 2048;
                        if (velocity < 0) {
                            side = 0;
                            push = -2048;
                        }
                        sweptBounds[side] += push;
                        breakTiles(sweptBounds);
                        sweptBounds[side] -= push;
                        // A wall hit keeps action 2000 from advancing to 2004 below.
                        if (actionId == 2000) {
                            advance = false;
                        }
                    }
                    if (other.hasDataFlag(2)) {
                        if (actionId == 2006 && other.objectType != 18) {
                            changeState(0, 2007, 0);
                        } else {
                            // react at most once per frame and only for the first three hits
                            if (counters[3] == BaseCanvas.frameCounter) {
                                return 3;
                            }
                            counters[3] = BaseCanvas.frameCounter;
                            // Post-increment lets counter values 0, 1 and 2 react. From the fourth
                            // hit on, control falls through to the advance check.
                            if (counters[1]++ < 3) {
                                reflectVelocity(hitX, hitY);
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
                    posY = BoardState.waterSurfaceY;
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
                            nextState = 2001;
                        } else {
                            changeState(0, 2001, 0);
                        }
                    }
                }
                break;
            case 41:
                if (eventType == 9 && other.objectType == 1 && actionId == 2000) {
                    changeStateIndex(-1, 0);
                }
                break;
            case 47:
                if (hitTop) {
                    posY = BoardState.waterSurfaceY;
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
        int contactFlags = flagBits | hitFlags;
        boolean ok = false;
        if (other.hasDataFlag(2048)) {
            // Flag 1024 is set here even when the method later returns false, and it makes later
            // calls succeed through the check below.
            setFlag(1024);
        }
        // Needs status 131072 and, in flagBits merged with hitFlags, either both bits 2 and 8 or
        // both bits 1 and 4. For example, 0x0A passes and 0x06 does not.
        if (!hasStatus(131072) || (contactFlags & 10) != 10 && (contactFlags & 5) != 5) {
            return ok;
        }
        BoardState linked = find(contactId, false);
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
                boolean selfSolid = other.hasDataFlag(2) && other.objectType != 18;
                boolean linkedSolid = linked.hasDataFlag(2) && linked.objectType != 18;
                if (selfSolid && linkedSolid) {
                    ok = false;
                } else if (selfSolid && linked.objectType == 19 || linkedSolid && other.objectType == 19) {
                    ok = false;
                }
            } else {
                ok = false;
            }
        }

        if (ok) {
            handleEvent(this, 15, 0);
            return true;
        }
        return false;
    }

    /**
     * Handles contact/collision events between this actor and another actor.
     */
    private int resolveInteraction(BoardState other, int unused, int interactFlags, int extraArg, boolean allowPush) {
        boolean isOurAttack = this.objectType == 1;
        boolean hasContactFlag = (interactFlags & 0x2) != 0;
        boolean hasDamageFlag = (interactFlags & 0x8) != 0;

        // Actors in state 72 or 84 stop here with 1. An actor in state 21 gets the same event but
        // falls through to the checks below.
        if (isOurAttack && (hasContactFlag || hasDamageFlag)
                && (other.objectType == 21 || other.objectType == 72 || other.objectType == 84)
                && (hasDamageFlag || this.isSpecialAction())) {
            other.handleEvent(this, 2, 0);
            if (other.objectType == 72 || other.objectType == 84) {
                return 1;
            }
        } else if (isOurAttack && hasContactFlag && other.objectType == 84) {
            if (this.actionId != 16) {
                if (blinkTimer == 0 && other.actionId != 3004 && other.hasFlag(0x100)) {
                    other.handleEvent(this, 2, 0);
                    return player.handleEvent(other, 8, interactFlags);
                }
            }
            return 4;
        }

        // This is the only path that returns 3, and it needs allowPush.
        if (isOurAttack && hasContactFlag && other.objectType == 90 && this.isSpecialAction()
                && allowPush) {
            other.handleEvent(this, 2, 0);
            changeState(0x20000, 215, 0);
            setVelocityY(-107520);
            return 3;
        }

        if (this.objectType == 70 && other.objectType == 16) {
            return 4;
        }

        if (isOurAttack && other.objectType == 71) {
            if (this.actionId != 16) {
                if (blinkTimer == 0) {
                    handleEvent(other, 2, 0);
                }
            }
            return 1;
        }

        int verticalAlign = 0;
        // verticalAlign is 1 only in state 67. It lets a state-67 actor open a state-86 actor as
        // an attack would, and it also marks this actor with 0x100.
        if (this.objectType == 67) {
            verticalAlign = 1;
        }

        if (other.objectType == 86) {
            boolean canActivate = isOurAttack || verticalAlign != 0;
            if (canActivate && hasContactFlag && other.actionId == 3000) {
                if (verticalAlign != 0) {
                    this.setFlag(0x100);
                }

                other.changeState(0, 3001, 0);
            }
        }

        if (other.objectType == 59) {
            // Only touches with no 0x2 or 0x8 bit but with a 0x1 or 0x4 bit go through this
            // overlap test.
            boolean noAttackFlags = (interactFlags & 0xA) == 0;
            boolean hasBasicFlags = (interactFlags & 0x5) != 0;
            if (noAttackFlags && hasBasicFlags) {
                // Shift both hit boxes by their offsets before testing for overlap
                int[] boundsPlayer = toWorldRect(this.bounds);
                // For example, bounds {-8, -16, 8, 0} with moveX 10 and moveY 5 become {2,
                // -11, 18, 5}.
                boundsPlayer[0] += moveX;
                boundsPlayer[2] += moveX;
                boundsPlayer[1] += moveY;
                boundsPlayer[3] += moveY;
                // The other actor's bounds array is shifted in place. updateBounds runs before
                // the early return, so it runs whether or not the boxes overlap.
                other.bounds[0] += other.moveX;
                other.bounds[2] += other.moveX;
                other.bounds[1] += other.moveY;
                other.bounds[3] += other.moveY;
                boolean separated = !other.overlapsRect(boundsPlayer);
                other.updateBounds();
                if (separated) {
                    return 4;
                }
            }
        }

        if (other.objectType == 81
                && isOurAttack && other.actionId == 2002) {
            handleEvent(other, 2, 0);
            return 1;
        }

        boolean shouldHandle = false;
        if (isOurAttack && hasContactFlag) {
            if(other.hasDataFlag(0x10) && other.objectType != 40) {
                shouldHandle = true;
            } else if(other.objectType == 57&& other.actionId == 2004)
                shouldHandle = true;
        }

        if (shouldHandle) {
            if (other.objectType == 16 && (this.isPowerUp(1) || player.isSpecialAction())) {
                if (other.actionId != 1002 && other.actionId != 1001) {
                    other.changeState(0, 1002, 0);
                }
                return 4;
            } else if (other.objectType == 13 && other.actionId != 1002 &&
                    player.isSpecialAction() &&
                    player.category == 0x20000) {
                other.changeState(0, 1005, 0);
                // The event source here is the actor at shotSlot, not this.
                other.handleEvent(BoardState.shotPool[BoardState.shotSlot], 2, 0);
                this.handleEvent(other, 5, 8, 0, 0, allowPush);
                return 1;
            } else {
                handleEvent(other, 6, interactFlags);
                return 1;
            }
        }

        // These are captured before anything below changes the other actor. The later switch and
        // the state-14/70 checks therefore see its state as it was on entry.
        int hitState = other.objectType;
        int hitAction = other.actionId;
        int interacts = 0;
        if (isOurAttack && hasContactFlag &&
                other.hasDataFlag(0x1)) {
            interacts = 1;
        }

        // This is set for data flag 0x1 (except states 44, 90, 91 and 92) and for state 43. It is
        // cleared again unless the other actor is in state 16 or 59.
        int immuneCondition11 = 0;
        if (this.hasDataFlag(0x1)) {
            if (this.objectType == 44 || this.objectType == 90 || this.objectType == 91 || this.objectType == 92) {
                immuneCondition11 = 0;
            } else {
                immuneCondition11 = 1;
            }
        } else if (this.objectType == 43) {
            immuneCondition11 = 1;
        }

        boolean immunityFlag10 = this.hasDataFlag(0x400);
        if (hitState != 16 && hitState != 59) {
            immuneCondition11 = 0;
        }

        if (interacts != 0 || immuneCondition11 != 0) {
            // The victim starts as the other actor and becomes this one when immuneCondition11
            // applies to a damaging touch.
            BoardState victim = other;
            if (immuneCondition11 != 0) {
                // No damage bit, and either no 0x1/0x4 bit or a stationary other actor, counts as
                // a harmless touch.
                if (!hasDamageFlag && ((interactFlags & 0x5) == 0 || other.velocity == 0)) {
                    if (this.objectType == 84 || this.objectType == 94) {
                        return 4;
                    }

                    // && binds tighter than ||. The null check guards only the stateRecords test,
                    // and stateIndex + 6 must be inside stateRecords.
                    if ((this.stateRecords != null && (this.stateRecords[stateIndex + 6] & 0x80) != 0 || this.objectType == 43 && this.velocity != 0) && other.objectType == 16) {
                        // turnAround runs only with the other actor left of a mirrored actor or
                        // right of an unmirrored one.
                        if (other.posX < this.posX && this.isMirrored() || other.posX > this.posX && !this.isMirrored()) {
                            this.turnAround();
                        }
                    }

                    return 1;
                }

                victim = this;
                if (this.objectType == 43) {
                    this.changeState(0, 2005, 0);
                    other.changeState(0, 1002, 0);
                    return 1;
                }
            }

            // States 67 and 72 both return 1 whatever happens. The event is sent to this actor
            // itself.
            if (hitState == 67) {
                if (isOurAttack && this.actionId != 16) {
                    if (blinkTimer == 0) {
                        handleEvent(this, 2, 0);
                    }

                    return 1;
                } else {
                    return 1;
                }
            } else if (hitState == 72) {
                if (isOurAttack && this.actionId != 16) {
                    if (blinkTimer == 0) {
                        handleEvent(this, 2, 0);
                    }

                    return 1;
                } else {
                    return 1;
                }
            } else if (victim.lives > 0) {
                if (interacts != 0 && this.isPowerUp(1)) {
                    victim.lives = 0;
                    victim.changeState(0, 1002, 0);
                    return 1;
                } else {
                    if (victim.objectType == 10) {
                        if (victim.attributes[11] == 2) {
                            // attributes[12 + lives - 1] picks a value per remaining life; with 3
                            // lives it reads attributes[14]. The spawn height is posY + bounds[1]
                            // - 4096.
                            BoardState.spawnBomb(victim.attributes[12 + (victim.lives - 1)], victim.posX, victim.posY + victim.bounds[1] - 4096);
                            victim.changeState(0, 203, 0);
                        }

                        if (victim.attributes[11] == 3) {
                            if (isOurAttack && this.actionId != 16 && blinkTimer == 0) {
                                handleEvent(other, 2, 0);
                                return 1;
                            }
                            if (isOurAttack && (this.actionId == 209 || this.actionId == 208) && blinkTimer != 0) {
                                return 4;
                            }
                            if (isOurAttack && this.actionId == 16) {
                                return 1;
                            }
                        }

                        if (victim.attributes[11] == 7 && victim.actionId == 204) {
                            if (isOurAttack && this.actionId != 16 && this.actionId != 39) {
                                if (blinkTimer == 0) {
                                    handleEvent(other, 2, 0);
                                    return 1;
                                }
                            }
                        }
                    }

                    if (victim.objectType == 64) {
                        if (isOurAttack && this.actionId != 16) {
                            if (blinkTimer == 0) {
                                handleEvent(victim, 13, 0);
                            }
                        }

                        return 1;
                    } else if (victim.objectType == 40) {
                        if (inWater) {
                            return 1;
                        } else if (isOurAttack && victim.actionId == 2005 && !this.isSpecialAction()) {
                            handleEvent(other, 6, interactFlags);
                            return 1;
                        } else {
                            // Action 2005 forces the last-life path. Lives are not decremented in
                            // this branch.
                            if (victim.actionId == 2005) {
                                victim.lives = 1;
                            }

                            if (victim.lives <= 1) {
                                BoardState.spawnBomb(victim.attributes[11], victim.posX, victim.posY + victim.bounds[1] - 4096);
                                victim.changeState(0, 1002, 0);
                            } else {
                                victim.changeState(0, 2004, 0);
                            }

                            if (isOurAttack) {
                                return BoardState.player.handleEvent(victim, 8, interactFlags);
                            } else {
                                return 1;
                            }
                        }
                    } else if (!isOurAttack || this.category != 0xB0000 && !this.isPowerUp(4)) {
                        if (immunityFlag10 && other.objectType == 16) {
                            handleEvent(other, 2, 0);
                            return 4;
                        } else {
                            // The immunity rules below may then zero lives outright. When the
                            // target is this actor and it is not in state 59, a state-16 attacker
                            // takes it to 0.
                            --victim.lives;
                            if (immuneCondition11 != 0) {
                                if (other.objectType == 16) {
                                    if (victim.objectType == 16) {
                                        other.changeState(0, 1002, 0);
                                    }

                                    if (victim.objectType != 59) {
                                        victim.lives = 0;
                                    }
                                } else if (other.objectType == 59) {
                                    victim.lives = 0;
                                }
                            }

                            if (victim.lives <= 0) {
                                victim.changeState(0, 1002, 0);
                                victim.setStatus(4);
                                if (victim.objectType != 16 && victim.objectType != 13) {
                                    spawnShot(21, -1, -1);
                                }
                            }

                            // Without our attack there is no return here, so the later state
                            // checks still run.
                            if (isOurAttack) {
                                return BoardState.player.handleEvent(victim, 8, interactFlags);
                            }
                        }
                    } else {
                        handleEvent(other, 2, 0);
                        return 1;
                    }
                }
            }
        }

        if (this.objectType == 11 && this.actionId == 2020) {
            if (hasContactFlag) {
                this.changeState(0, 2023, 0);
            }
        }

        // Second pass for attacks, keyed on the other actor's captured state.
        if (this.objectType == 1) {
            switch (hitState) {
                case 3:
                case 59:
                    this.setStatus(0x20000);
                    if (this.tryTrigger(other, normalizeFlags(interactFlags))) {
                        return 1;
                    }
                    break;
                case 7:
                    if (hasContactFlag) {
                        if (hitAction == 2008 || hitAction == 2009 || hitAction == 2010 || hitAction == 2011) {
                            if (!this.hasFlagBit(2)) {
                                this.handleEvent(this, 6, interactFlags);
                                // Only actions 2008 and 2010 advance, to 2009 and 2011, and only
                                // while lastSupportId differs from the other actor's layoutId.
                                if (this.lastSupportId != other.layoutId && (hitAction == 2008 || hitAction == 2010)) {
                                    other.changeState(0, hitAction + 1, 0);
                                }
                            } else {
                                return 4;
                            }
                        }
                    }
                    break;
                case 10:
                    if (other.attributes[11] == 6) {
                        if ((interactFlags & 0x5) != 0) {
                            if (other.isMirrored()) {
                                // The sides differ at equal x: an unmirrored actor still applies
                                // the effect, a mirrored one does not.
                                if (this.posX - other.posX > 0) {
                                    this.applyEffect(other, 0x1800);
                                }
                            } else if (this.posX - other.posX <= 0) {
                                this.applyEffect(other, 0x1800);
                            }
                        }
                    }
                    break;
                case 16:
                    if (this.tryTrigger(other, normalizeFlags(interactFlags))) {
                        return 1;
                    } else {
                        if (this.isPowerUp(1)) {
                            if (other.actionId != 1002 && other.actionId != 1001) {
                                other.changeState(0, 1002, 0);
                            }
                        } else if (hasContactFlag) {
                            handleEvent(this, 6, interactFlags);
                        }
                    }
                    break;
                case 28:
                    if (hitAction == 2000) {
                        other.handleEvent(this, 9, 0);
                    }

                    handleEvent(other, 6, 0);
                    break;
                case 40:
                    // Same life rule as the state-40 path above, but the bomb spawns at the other
                    // actor's own posY, without the hit-box offset.
                    if (this.category == 0x70000 && this.isPowerUp(5)) {
                        if (other.actionId == 2005) {
                            other.lives = 1;
                        }

                        if (other.lives <= 1) {
                            BoardState.spawnBomb(other.attributes[11], other.posX, other.posY);
                            other.changeState(0, 1002, 0);
                        } else {
                            other.changeState(0, 2004, 0);
                        }
                    }
                    break;
                case 43:
                    if (hitAction != 2000) {
                        if ((interactFlags & 0x5) != 0) {
                            this.handleEvent(other, 2, 0);
                        }

                        other.changeState(0, 2000, 0);
                    }
                    break;
                case 90:
                    if (hasDamageFlag) {
                        if (this.actionId != 16) {
                            if (blinkTimer == 0) {
                                handleEvent(this, 2, 0);
                            }
                        }
                    }
                    break;
            }
        } else if (this.objectType == 7) {
            if (hitState == 7) {
                return 4;
            }

            this.handleEvent(other, 7, 0);
        } else if (this.objectType == 44) {
            if (hitState == 16) {
                if (this.actionId == 2003 || this.actionId == 2004 || this.actionId == 2005) {
                    changeStateIndex(ConstantTables2.GONE, 0);
                    addQueuedSprite(256, -1, 3, 2, 0, other.posX, other.posY);
                } else {
                    this.handleEvent(other, 2, 0);
                    return 4;
                }
            }
        } else if (this.objectType == 74) {
            if (hitState == 1) {
                if (other.actionId != 16) {
                    if (BoardState.blinkTimer == 0) {
                        other.handleEvent(other, 2, 0);
                    }
                }
            } else if (other.hasDataFlag(0x1)) {
                this.handleEvent(other, 2, 0);
            }
        } else if (this.objectType == 30) {
            if (this.actionId == 2000) {
                this.changeState(0, 2002, 0);
            }
        } else if (this.objectType == 91) {
            if (this.actionId == 2001 || this.actionId == 2002) {
                if (other.objectType == 16 && other.actionId != 1002 && other.actionId != 1001) {
                    other.changeState(0, 1002, 0);
                }
            }
        } else if (this.objectType == 92) {
            if (this.actionId == 2003 && other.objectType == 16) {
                this.changeState(0, 2005, 0);
            }
        }

        // States 14 and 70 are handled the same way. The other actor's index changes on contact
        // while this actor's moveY is positive. The shared player changes only when this actor
        // is attacking.
        if (hitState == 14) {
            if (hitAction == 0) {
                if (hasContactFlag) {
                    if (this.moveY > 0) {
                        other.changeStateIndex(-1, 0);
                        if (this.objectType == 1) {
                            BoardState.player.changeState(0x30000, 10, 0);
                        }
                    }
                }
            }
        } else if (hitState == 70) {
            if (hitAction == 0) {
                if (hasContactFlag) {
                    if (this.moveY > 0) {
                        other.changeStateIndex(-1, 0);
                        if (this.objectType == 1) {
                            BoardState.player.changeState(0x30000, 10, 0);
                        }
                    }
                }
            }
        }
        return 1;
    }

    /**
     * What happens depends on this actor's state. mode is used only in state 1, where it goes to
     * canInteract.
     */
    private void applyEffect(BoardState other, int mode) {
        int otherAction = other.actionId;
        int otherState = other.objectType;
        if (this.objectType == 1) {
            // This stateDuration value is checked before canInteract and ends the call at once.
            if (other.stateDuration == -10003) {
                other.changeStateIndex(-1, 0);
                return;
            }
            if (canInteract(other, mode)) {
                // Directions 1 and 5 take every life unless the target is in state 36 or 37. Flag
                // 0x80 turns the hit into a queued sprite and applyFlags(4) instead.
                if (this.isPowerUp(1) || this.isPowerUp(5)) {
                    if (other.objectType != 36 && other.objectType != 37) {
                        if ((other.dataFlags & 0x80) != 0) {
                            addQueuedSprite(256, -1, 3, 3, 0, other.posX, other.posY);
                            other.applyFlags(4);
                            return;
                        }
                        // A target already in action 1002 is left unchanged.
                        if (other.actionId != 1002) {
                            other.lives = 0;
                            other.changeState(0, 1002, 0);
                        }
                        return;
                    }
                    return;
                }
                this.handleEvent(other, 2, 0);
                return;
            }
            if (otherState == 63) {
                // swingAnchor stops the same state-63 actor from retriggering action 500 on
                // repeated contact until another actor is recorded.
                if (BoardState.swingAnchor != other) {
                    this.changeState(0x90000, 500, 0);
                    // The mirror setting is taken from the other actor's attributes[8].
                    this.setMirrored(other.attributes[8] == 1);
                    BoardState.swingAnchor = other;
                    return;
                }
                return;
            } else if (otherState == 71) {
                if (this.actionId != 16) {
                    if (BoardState.blinkTimer == 0) {
                        this.handleEvent(other, 2, 0);
                        return;
                    }
                    return;
                }
                return;
            } else {
                if (otherState == 11 && otherAction == 2019) {
                    other.changeState(0xa0000, 2001, 0);
                }
                return;
            }
        }
        if (this.objectType == 7) {
            if (this.actionId == 2000 || this.actionId == 2006) {
                if (other.objectType == 21 ||
                        (other.hasDataFlag(0x401) && !other.hasDataFlag(0x200))) {
                    other.handleEvent(this, 2, 0);
                    this.handleEvent(other, 7, 0);
                    return;
                }
            }
            return;
        } else if (this.objectType == 57) {
            if (other.objectType == 57) {
                // Two state-57 actors react only when counters[0] is 1, and not when the other is
                // already in action 2006.
                if (this.counters[0] == 1) {
                    if (other.actionId == 2006) {
                        return;
                    }
                    this.changeState(0, 2007, 0);
                    other.changeState(0, 2003, 0);
                }
            }
            if (other.objectType == 67) {
                if (this.counters[0] == 1) {
                    this.changeState(0, 2007, 0);
                    other.handleEvent(this, 2, 0);
                    return;
                }
            }
            if (other.objectType == 71) {
                this.changeState(0, 2007, 0);
                return;
            }
            return;
        } else if (this.objectType == 67) {
            if (other.objectType == 1) {
                if (other.actionId != 16) {
                    if (BoardState.blinkTimer == 0) {
                        other.handleEvent(other, 2, 0);
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (this.objectType == 91) {
            if (otherState == 10) {
                // Any velocity that is zero or negative sets forcedKnockbackLeft to 1.
                if (this.velocity > 0) {
                    BoardState.forcedKnockbackLeft = 0;
                } else {
                    BoardState.forcedKnockbackLeft = 1;
                }
                BoardState.forcedKnockback = true;
                other.handleEvent(this, 2, 0);
                return;
            }
            return;
        } else if (this.objectType == 74) {
            if (otherState == 1) {
                if (other.actionId != 16) {
                    if (BoardState.blinkTimer == 0) {
                        other.handleEvent(this, 2, 0);
                        return;
                    }
                    return;
                }
                return;
            } else if (other.hasDataFlag(0x1)) {
                this.handleEvent(other, 2, 0);
                return;
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /** Stops both velocities, as setAnimation's mode 64 does. */
    private void haltMovement() {
        velocity = 0;
        setVelocityY(0);
    }

    /**
     * Room above the water line to rise 7680 (30 px) out of the water: from just above waterSurfaceY up to
     * where the object's top will be (a test from the top itself would meet the surface).
     */
    private boolean hasHeadroom() {
        return !checkCollisionStrict(posX, BoardState.waterSurfaceY - 256, posX, posY + bounds[1] - 7680);
    }

    /** The object lies wholly outside the view. */
    private boolean shouldSkipDraw() {
        return !isInsideView();
    }

    /**
     * Actions 50 and 51: the player flies on the velocity its carrier or launcher gave it, without
     * gravity, until it touches something, and then falls.
     */
    private void endFlightOnContact() {
        if ((flagBits & 15) != 0) {
            changeState(131072, 16, 0);
        }
    }
}
