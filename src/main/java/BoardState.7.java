final class BoardState
{
    BoardState next;
    static BoardState head;
    BoardState prev;
    static BoardState tail;
    int state = -1;
    int animFrame;
    int transform;
    int flags;
    int lives = 3;
    int delay;
    short[] attributes;
    int[] counters = new int[15];
    static int[] actorResult = new int[32];
    Sprite animator;
    SoundPlayer animator2;
    BoardState linked;
    static BoardState player;
    static BoardState target;
    public static BoardState cameraTarget;
    public static boolean debugMode;
    public static boolean teleported;
    int posX;
    int posY;
    int velocity;
    int velocityY;
    int headingX;
    int headingY;
    int slot;
    int homeX;
    int homeY;
    int[] bounds = new int[4];
    static int[] tempRect = new int[4];
    int angle;
    public static boolean paused;
    public static boolean shopEntered;
    public static int layerCount = 7;
    public static int animIdleState = 1;
    public static int stepCount = 2;
    public static boolean anyKeyDown;
    public static boolean boostActive;
    public static boolean triggerActive;
    public static boolean altTriggerActive;
    public static boolean sprintActive;
    public static boolean secondaryKeyDown;
    public static boolean primaryKeyDown;
    public static boolean musicEnabled;
    public static boolean vibrationEnabled;
    public static boolean disabled;
    public static int[] ammoCounts = new int[10];
    public static BoardState lastObject;
    public static BoardState swingAnchor;
    public static boolean boardFull;
    public static int gridY;
    public static int bossPhase;
    public static int lastZoneId;
    public static int comboCount;
    public static long timestamp;
    public static short timeLimit;
    public static int[] levelData;
    public static int[][] grid;
    static BoardState mainUnit;
    static int cameraX2;
    static int cameraY2;
    public static int shakeLock;
    public int category;
    public int actionId;
    public int[] frameOffsets;
    public int frameIndex;
    public int cooldown;
    public int elapsed;
    int groundId;
    int contactId;
    private static final short[] defaultParams;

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
        stateSwitch: switch (this.state) {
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
                                if ((other = this.findCachedFrame(this.attributes[11 + id], false)) != null && this.pointInRect(other.posX, other.posY, this.offsetRectToScreen(this.bounds))) {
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
                                short[] frameData;
                                // Ids with no frame data do not hold completion back, so with all
                                // three missing, mode 2 completes at once.
                                if ((frameData = this.getFrameData(this.attributes[11 + id])) != null && (frameData[4] & 0x2000) == 0) {
                                    done = false;
                                }
                            }
                            break;
                        }
                        case 3: {
                            boolean inside = false;
                            for (int id = 0; id < 3; ++id) {
                                short[] frameData;
                                if ((frameData = this.getFrameData(this.attributes[11 + id])) != null
                                        && this.pointInRect(BaseCanvas.toFixed(frameData[2]), BaseCanvas.toFixed(frameData[3]), this.offsetRectToScreen(this.bounds))) {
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
                // Values are in hundreds of elapsed units. Example: attributes[17] = 30 gives
                // 3000.
                int endTime = this.attributes[17] * 100;
                if (this.actionId == 2000 && this.elapsed >= endTime) {
                    this.changeStateIndex(-1, 0);
                }
                int interval = this.attributes[18] * 100;
                if (this.actionId == 2001 && this.elapsed >= interval) {
                    // Subtracting instead of zeroing keeps the remainder, so the trigger spacing
                    // does not drift.
                    this.elapsed -= interval;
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
                            short[] frameData;
                            if ((frameData = this.getFrameData(objectId)) != null) {
                                // This sets the same 0x2000 bit that mode 2 waits for, so one
                                // type-4 object can complete another that is waiting in mode 2.
                                frameData[4] |= 0x2000;
                            }
                        }
                        else {
                            BoardState other;
                            if (action == 3 && (other = this.findCachedFrame(objectId, false)) != null) {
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
                        if (!BoardState.triggerActive && !BoardState.altTriggerActive) {
                            return -101;
                        }
                        break;
                    }
                    case 2011:
                    case 2012:
                    case 2013:
                    case 2014: {
                        this.updateScrollZone();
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
                            if (this.containsPlayer(areaX, areaY, areaW, areaH)) {
                                return -101;
                            }
                            break;
                        }
                        if (areaW == 0 && areaH == 0) {
                            this.changeStateIndex(2003, 0);
                            break;
                        }
                        if (!this.containsPlayer(areaX, areaY, areaW, areaH)) {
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
                    int[] array = new int[4];
                    this.animator.frameBounds(array, this.animator2.animId, this.animator2.frame, 0, 0, this.transform);
                    for (int i = 0; i < 4; ++i) {
                        // frameBounds is shifted by 8 to match the posX units used by
                        // offsetRectToScreen.
                        array[i] <<= 8;
                    }
                    if (!BoardState.mainUnit.overlapsRect(this.offsetRectToScreen(array))) {
                        // Once the frame leaves mainUnit's rectangle, 2006 returns 0 and 2000 ends
                        // with -101.
                        if (this.actionId == 2006) {
                            return 0;
                        }
                        return -101;
                    }
                }
                if (!animationDone && (this.actionId == 2001 || this.actionId == 2002) && this.bounds[2] - this.bounds[0] > 0) {
                    // The walk ends at the first object whose delay exceeds 100. Objects after it
                    // in the list are not tested this frame.
                    for (BoardState boardState = BoardState.head; boardState != null && boardState.delay <= 100; boardState = boardState.next) {
                        // Parsed as (!hasDataFlag(1025) && state not 21 or 78) ||
                        // hasDataFlag(512). These objects only trigger applyAreaHit, and only when
                        // they are in state 19. All other objects get the two-sided hit exchange.
                        if (!boardState.hasDataFlag(1025) && boardState.state != 21 && boardState.state != 78 || boardState.hasDataFlag(512)) {
                            if (boardState.state == 19 && this.overlapsFrame(boardState)) {
                                this.applyAreaHit(this.offsetRectToScreen(this.bounds));
                            }
                        }
                        else {
                            boolean hit = this.overlapsFrame(boardState);
                            if (boardState.hasStatus(512)) {
                                hit = false;
                                // Multi-part objects are tested part by part from index 2 to
                                // tileAt(-1, -1) - 1, with bounds overwritten for each part.
                                // Afterwards bounds holds the last part tested. Status 1024 limits
                                // the test to part 2.
                                int partCount = boardState.tileAt(-1, -1);
                                for (int part = 2; part < partCount; ++part) {
                                    boardState.computeBounds(boardState.bounds, part, -1, -1);
                                    if (boardState.isMirrored()) {
                                        // Mirroring negates the x edges and swaps them so that
                                        // left stays below right. Example: [10, y, 30, y2] becomes
                                        // [-30, y, -10, y2].
                                        int left = boardState.bounds[0];
                                        boardState.bounds[0] = -boardState.bounds[2];
                                        boardState.bounds[2] = -left;
                                    }
                                    boardState.moveByVelocity();
                                    if (this.overlapsFrame(boardState)) {
                                        hit = true;
                                    }
                                    if (part == 2 && boardState.hasStatus(1024)) {
                                        break;
                                    }
                                }
                            }
                            if (hit) {
                                // The target is notified first with event 2, then this object with
                                // event 7.
                                boardState.handleEvent(this, 2, 0);
                                this.handleEvent(boardState, 7, 0);
                            }
                        }
                    }
                }
                break;
            }
            case 10: {
                if (this.attributes[11] == 2) {
                    // 61440 is 240 << 8, so the window is 240 attribute units wide starting at
                    // cameraX2. The same window is used by the edge tests in types 21 and 56.
                    if (this.posX >= BoardState.cameraX2 && this.posX <= BoardState.cameraX2 + 61440) {
                        this.refreshPointer(this.isMirrored(), false);
                    }
                    else {
                        this.refreshPointer(this.posX < BoardState.cameraX2, true);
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
                    // enters 206 with a cooldown, and the switch below still runs this frame.
                    if (this.actionId != 203 && this.actionId != 206 && this.actionId != 1002 && this.actionId != 1012 && this.hasFlag(8)) {
                        if (this.attributes[16] == 0) {
                            return 203;
                        }
                        this.changeState(0, 206, 0);
                        this.cooldown = this.attributes[16] * 100;
                    }
                }
                switch (this.attributes[11]) {
                    case 3: {
                        int targetFlags;
                        if (this.actionId != 1002 && this.actionId != 1001 && this.actionId != 1012 && (targetFlags = this.getTargetFlags(BoardState.player, 6, -1)) != 0) {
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
                        if (this.actionId == 11 && BoardState.player.overlapsRect(this.offsetRectToScreen(this.attackRect()))) {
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
                        // falls under <= -9999, so elapsed advances by frameTime for it too.
                        if (this.cooldown > 0 || this.cooldown <= -9999) {
                            this.elapsed += GameScreen.frameTime;
                        }
                        if (this.elapsed < this.cooldown || this.actionId != 204 && this.actionId != 0) {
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
                    this.tryLinkSix(true);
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
                            GameScreen.showMessage(1, 20);
                        }
                        // Spawns one piece per frame, at most five, with the message shown only
                        // before the first. After the fifth piece the action ends with -101. The
                        // pieces travel in the direction the player faces.
                        if (this.counters[5] < 5) {
                            BoardState spawnNew = this.spawnNew(11, 1, this.posX, this.posY + 7680, 0, 0, 21);
                            spawnNew.setStatus(12);
                            spawnNew.velocity = this.randomInRange(10240, 25600);
                            spawnNew.velocityY = -this.randomInRange(66560, 92160);
                            if (BoardState.player.isMirrored()) {
                                spawnNew.velocity = -spawnNew.velocity;
                            }
                            spawnNew.counters[6] = 1;
                            spawnNew.changeState(655360, 2003, 0);
                            ++this.counters[5];
                            break;
                        }
                        return -101;
                    }
                    if (this.actionId != 2003) {
                        GameScreen.resetSlot(this.attributes[7]);
                        // Returns to its home offset from the camera and reverts on arrival.
                        // resetSlot runs on every frame of the trip.
                        if (this.approach(76800, BoardState.cameraX2 + this.homeX, BoardState.cameraY2 + this.homeY)) {
                            this.changeStateIndex(-1, 0);
                        }
                    }
                    break;
                }
                if (this.actionId == 2018) {
                    if (this.elapsed > 3000) {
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
                    this.delay = 100;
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
                        // attributes[10] counts the packetBuf flags, listed from attributes[11],
                        // that must all equal 1. With a count of 0 nothing happens.
                        for (int i = 0; i < this.attributes[10]; ++i) {
                            if (GameScreen.packetBuf[this.attributes[11 + i]] != 1) {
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
                                BoardState cachedFrame = this.findCachedFrame(this.attributes[16], true);
                                cachedFrame.changeStateIndex(-1, 0);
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
                                // The current level is marked in packetBuf before currentLevel is
                                // replaced. Example: stage 3 gives currentStage 2 and currentLevel
                                // 23.
                                GameScreen.packetBuf[GameScreen.currentLevel + 1] = 1;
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
                    BoardState.mainUnit.updateMovement();
                    this.focusOn(BoardState.player, true);
                    BoardState.player.linked = this.findCachedFrame(this.attributes[7], true);
                    BoardState.player.linked.clearStatus(32);
                    BoardState.teleported = true;
                    break;
                }
                // A value of -2 in attributes[7] suppresses the prompt sprite. The branch below
                // writes -2 into slot 7 of the destination's frame data.
                if (this.attributes[7] != -2 && this.isNotQueued(this.animFrame, 2, 64)) {
                    int spriteX = this.posX + this.rectCenterX(this.bounds);
                    int spriteY = this.posY + this.bounds[1] - BaseCanvas.toFixed(25);
                    this.addQueuedSprite(256, this.animFrame, 2, 64, 0, spriteX, spriteY);
                }
                // animIdleState is used here as the key code checked with keyPressed.
                if (BaseCanvas.keyPressed(BoardState.animIdleState) && BoardState.player.category == 65536 && (BoardState.player.actionId == 0 || BoardState.player.actionId == 401)) {
                    if (BoardState.isDirection(1)) {
                        BoardState.comboCount = 0;
                        this.addQueuedSprite(256, -1, 3, 5, 0, this.posX, this.posY);
                        BoardState.setDirection(0);
                    }
                    short destinationId = this.attributes[7];
                    short stageMask = this.attributes[8];
                    if (destinationId >= 0) {
                        short[] frameData = this.getFrameData(destinationId);
                        frameData[7] = -2;
                        BoardState.player.counters[4] = frameData[2] << 8;
                        BoardState.player.counters[5] = frameData[3] << 8;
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
                // Cleared first so that lastObject holds only an object that still qualifies this
                // frame. A later object in the update order overrides an earlier one.
                if (BoardState.lastObject == this) {
                    BoardState.lastObject = null;
                }
                if (this.hasStatus(128) && this.isAdjacentTo(BoardState.player, 2048)) {
                    BoardState.lastObject = this;
                }
                break;
            }
            case 15: {
                if (this.actionId == 0) {
                    // The cooldown repeats until counters[0] reaches attributes[13], then switches
                    // to -10001.
                    if (this.counters[0] < this.attributes[13]) {
                        this.cooldown = this.attributes[12] * 100;
                        break;
                    }
                    this.cooldown = -10001;
                }
                break;
            }
            case 16: {
                // counters[1] == 0 means "not yet recorded", so a braking posY of 0 cannot be told
                // apart from no record.
                if (this.isBraking() && this.counters[1] == 0) {
                    this.counters[1] = this.posY;
                }
                break;
            }
            case 18: {
                if (this.actionId == 2 || this.actionId == 2000) {
                    this.updateStanding(true);
                }
                BoardState cachedFrame;
                if (this.actionId == 2003 && (cachedFrame = this.findCachedFrame(this.counters[1], false)) != null && cachedFrame.contactId == this.animFrame) {
                    this.elapsed = 0;
                }
                if (this.actionId == 2001) {
                    this.velocityY = this.clampStep(this.velocityY, 81920, 15360, false);
                }
                if (BoardState.isDirection(1) && BoardState.player.contactId == this.animFrame && this.actionId != 2001) {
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
                    if (this.elapsed > 25) {
                        this.elapsed -= 25;
                        ticked = true;
                    }
                    boolean advance = true;
                    if (ticked) {
                        BoardState cachedFrame;
                        // Ids of 0 or below are skipped but still use up their slot.
                        if (objectId > 0 && (cachedFrame = this.findCachedFrame(objectId, true)) != null) {
                            if (cachedFrame.state == 12) {
                                cachedFrame.changeState(0, 2001, 0);
                                this.spawnShot(24, -1, -1);
                            }
                            else if (cachedFrame.state == 11) {
                                // A state-11 target that answers 1 keeps this slot for another try
                                // on the next tick.
                                if (1 == cachedFrame.handleEvent(this, 10, 0)) {
                                    advance = false;
                                }
                            }
                            else {
                                this.addQueuedSprite(256, -1, 3, 5, 0, cachedFrame.posX, cachedFrame.posY);
                            }
                            if (advance) {
                                cachedFrame.clearStatus(64);
                                cachedFrame.attributes[4] &= ~0x40;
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
                    if (this.elapsed >= 300 && !this.hasStatus(32)) {
                        // Resetting to 0 instead of subtracting means surplus time is dropped, so
                        // spawns are at least 300 apart.
                        this.elapsed = 0;
                        BoardState spawnNew = this.spawnNew(21, 0, this.posX, this.posY, 0, 0, 10);
                        spawnNew.changeState(0, 2010, 0);
                    }
                    if (this.velocity < 0 && this.posX <= BoardState.cameraX2 || this.velocity > 0 && this.posX >= BoardState.cameraX2 + 61440) {
                        // counters[0] holds the bounces left at the window edges. At 0 the object
                        // attaches to the current target and parks 4096 left of the window. With
                        // no target it changes state instead.
                        if (this.counters[0] == 0) {
                            if (BoardState.target != null) {
                                BoardState.target.linked = this;
                                this.applyFlags(8);
                                this.posX = BoardState.cameraX2 - 4096;
                                this.velocity = 0;
                                break;
                            }
                            this.changeStateIndex(43778048, 0);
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
                if (this.actionId == 2002 && (rect = this.attackRect())[0] != rect[2]) {
                    int spawnX = this.posX + this.rectCenterX(rect);
                    int spawnY = this.posY + this.rectCenterY(rect);
                    int facing = 0;
                    if (this.isMirrored()) {
                        facing = 1;
                    }
                    BoardState spawnNew = this.spawnNew(30, 0, spawnX, spawnY, facing, 0, 11);
                    spawnNew.attributes[2] = this.attributes[2];
                    spawnNew.attributes[3] = this.attributes[3];
                    spawnNew.attributes[7] = this.attributes[7];
                    spawnNew.attributes[8] = this.attributes[8];
                    spawnNew.attributes[9] = this.attributes[9];
                    spawnNew.attributes[10] = this.attributes[10];
                    // "* 1 / 1" leaves the value unchanged. The speed is attributes[12]/[13] in
                    // attribute units per step, shifted into posX units.
                    spawnNew.velocity = (this.attributes[12] << 8) * 1 / 1;
                    spawnNew.velocityY = (this.attributes[13] << 8) * 1 / 1;
                    if (this.isMirrored()) {
                        spawnNew.velocity = -spawnNew.velocity;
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
                if (this.angle > 0 && this.updateStanding(true)) {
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
                    int unit = BaseCanvas.degrees(1);
                    int phase = BaseCanvas.angleSnap;
                    int speed = this.counters[1];
                    int offset = this.counters[0];
                    for (int i = 0; i < 4; ++i) {
                        BoardState cachedFrame;
                        if ((cachedFrame = this.findCachedFrame(this.attributes[8 + i], false)) != null) {
                            if (BoardState.player.groundId == cachedFrame.animFrame) {
                                // Pushes by one degree unit toward the side this object lies on,
                                // or by 0 when it is at the same x. A flagged player replaces the
                                // speed with 8 units instead of adding to it.
                                int push = unit;
                                // Objects left of this one push with a negative sign.
                                if (cachedFrame.posX < this.posX) {
                                    push = -push;
                                }
                                else if (cachedFrame.posX == this.posX) {
                                    push = 0;
                                }
                                if (BoardState.player.flagged()) {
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
                    int delta = this.clampDelta(speed, limit);
                    if (playerOn && phase > BaseCanvas.degrees(80) && phase < BaseCanvas.degrees(100) && Math.abs(delta) <= limit * 8) {
                        delta = 0;
                        // snap the swing phase to the next step
                        this.counters[0] = (this.counters[0] + BaseCanvas.degrees(15)) / BaseCanvas.angleSnap * BaseCanvas.angleSnap;
                    }
                    if (delta > 0) {
                        if (this.updateStanding(false)) {
                            delta = 0;
                        }
                        // Scales both velocities by |delta|/64, so delta 32 halves them. When
                        // updateStanding reports a stop, delta is zeroed first and both velocities
                        // become 0.
                        this.velocity = this.velocity * Math.abs(delta) >> 6;
                        this.velocityY = this.velocityY * Math.abs(delta) >> 6;
                    }
                    else if (delta < 0) {
                        if (this.tryLinkNine(false)) {
                            delta = 0;
                        }
                        this.velocity = this.velocity * Math.abs(delta) >> 6;
                        this.velocityY = this.velocityY * Math.abs(delta) >> 6;
                    }
                    else {
                        delta = 0;
                        this.velocity = 0;
                        this.setDrawY(0);
                    }
                    // The clamped delta is stored as next frame's speed.
                    this.counters[1] = delta;
                    break;
                }
                if (this.counters[1] > 0) {
                    this.updateStanding(false);
                    break;
                }
                if (this.counters[1] < 0) {
                    this.tryLinkNine(false);
                    break;
                }
                this.velocity = 0;
                this.setDrawY(0);
                break;
            }
            case 37: {
                if (this.overlapsFrame(BoardState.player)) {
                    BoardState.player.handleEvent(this, 2, 0);
                }
                if (this.angle > 0 && this.updateStanding(true)) {
                    return -99;
                }
                break;
            }
            case 40: {
                if (this.actionId == 2001 && this.velocityY >= 0) {
                    return -101;
                }
                if (this.actionId == 2002 && this.hasFlag(8)) {
                    if (this.attributes[14] == 0) {
                        return 2000;
                    }
                    this.changeState(0, 2003, 0);
                    this.cooldown = this.attributes[14] * 100;
                }
                break;
            }
            case 42: {
                if (this.overlapsFrame(BoardState.player)) {
                    if (BoardState.isDirection(1)) {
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
                if (this.angle > 0 && this.updateStanding(true)) {
                    return -99;
                }
                break;
            }
            case 43: {
                if (this.actionId == 2000) {
                    // While the player stands on it the cooldown is held at 2000. Otherwise the
                    // -10001 value applies and it attacks once the player is detected.
                    if (BoardState.player.groundId == this.animFrame) {
                        this.cooldown = 2000;
                        break;
                    }
                    this.cooldown = -10001;
                    if (this.getTargetFlags(BoardState.player, 6, 0) != 0) {
                        this.setMirrored(BoardState.player.posX < this.posX);
                        return 2001;
                    }
                    break;
                }
                if (this.actionId == 2003) {
                    // The patrol limits attributes[7]/[9] are in attribute units, hence posX >> 8.
                    if (this.headingX < 0 && this.posX >> 8 < this.attributes[7] || this.headingX > 0 && this.posX >> 8 > this.attributes[9]) {
                        return 2004;
                    }
                    if (this.getTargetFlags(BoardState.player, 2, 0) == 0) {
                        return 2002;
                    }
                    // The comparison binds as (player left of this) != isMirrored(). After 500
                    // elapsed, the object turns when that differs and the player is in category
                    // 65536.
                    if (this.elapsed >= 500 && BoardState.player.posX < this.posX != this.isMirrored() && BoardState.player.category == 65536) {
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
                        this.cooldown = this.attributes[7] * 100;
                    }
                    else {
                        this.cooldown = -10001;
                    }
                }
                int[] rect;
                if (this.actionId == 2001 && (rect = this.attackRect())[2] > 0) {
                    BoardState spawned;
                    // A null spawn leaves counters[0] unchanged, so a failed spawn does not count
                    // against attributes[8].
                    if ((spawned = this.spawnFromData(new short[8], 44, 2, this.posX + this.rectCenterX(rect), this.posY + this.rectCenterY(rect), 0)) == null) {
                        break;
                    }
                    ++this.counters[0];
                    spawned.linked = this;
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
                this.velocityY += this.scaleByFrame(this.actionId == 2005 ? 20480 : 163840);
                if (this.actionId == 2005 && this.velocityY > 5120) {
                    this.velocityY = 5120;
                }
                // 81920 is 320 << 8 below the camera's y.
                if (this.posY > BoardState.cameraY2 + 81920) {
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
                if (this.angle > 0 && this.updateStanding(true)) {}
                break;
            }
            case 49: {
                if (this.overlapsFrame(BoardState.player)) {
                    if (BoardState.isDirection(5)) {
                        this.changeStateIndex(43778048, 0);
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
                    if ((rect = this.attackRect())[2] > 0) {
                        short[] spawnData = new short[9];
                        int count = 1;
                        if (this.attributes[8] == 1) {
                            count = 2;
                        }
                        if (this.attributes[8] == 2) {
                            count = 3;
                        }
                        BoardState[] shots = new BoardState[3];
                        for (int j = 0; j < count; ++j) {
                            shots[j] = this.spawnFromData(spawnData, 50, 3, this.posX + this.rectCenterX(rect), this.posY + this.rectCenterY(rect), 0);
                        }
                        switch (count) {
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
                        for (int j = 0; j < count; ++j) {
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
                    BoardState.boardFull = true;
                    BoardState.gridY = this.posY;
                }
                // A sprite is queued every 30 frames at a random x inside the bounds, at their
                // bottom edge.
                if (BaseCanvas.frameCount % 30 == 0) {
                    this.addQueuedSprite(256, this.animFrame, 31, 0, 0, this.posX + BaseCanvas.randomRange(4096, this.bounds[2]), this.posY + this.bounds[3]);
                }
                break;
            }
            case 52: {
                if (BoardState.player.contactId != this.animFrame) {
                    int speed = this.counters[1];
                    int unit = BaseCanvas.degrees(1);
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
                this.counters[1] = this.clampDelta(this.counters[1], BaseCanvas.degrees(1) / 4);
                break;
            }
            case 55: {
                // A negative attributes[11] means no link to check.
                if (this.attributes[11] >= 0 && this.findCachedFrame(this.attributes[11], false) == null) {
                    this.applyFlags(2);
                }
                break;
            }
            case 56: {
                if (this.overlapsFrame(BoardState.player)) {
                    if (BoardState.isDirection(1)) {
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
                    if (this.updateStanding(true)) {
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
                    this.cooldown = this.attributes[11] * 100;
                    if (animationDone && this.attributes[12] != -2) {
                        // At each animation end the object is placed just outside the camera
                        // window: past the right edge when mirrored, past the left edge otherwise.
                        // attributes[12] = -2 keeps it in place.
                        if (mirrored) {
                            this.posX = BoardState.cameraX2 + 61440 - this.bounds[0];
                            break;
                        }
                        this.posX = BoardState.cameraX2 - this.bounds[2];
                    }
                }
                break;
            }
            case 57: {
                if (this.actionId == 2000 && this.getTargetFlags(BoardState.player, 25, 0) == 1) {
                    // The object waits attributes[8]*100 elapsed units with the player in view
                    // before firing. Until then it returns -100.
                    if (this.elapsed >= this.attributes[8] * 100) {
                        return 2001;
                    }
                    return -100;
                }
                int[] rect;
                BoardState spawnFromData;
                // Fires only on frames whose attack rectangle is non-empty, and flips the shot to
                // match this object's facing.
                if (this.actionId == 2001 && (rect = this.attackRect())[0] != rect[2]
                        && (spawnFromData = this.spawnFromData(new short[9], 57, 5, this.posX + this.rectCenterX(rect), this.posY + this.rectCenterY(rect), 0)).isMirrored() != this.isMirrored()) {
                    spawnFromData.flipHorizontal();
                }
                break;
            }
            case 58: {
                // The condition binds as (not 2000 and not 2002) || no detection.
                if (this.actionId != 2000 && this.actionId != 2002 || this.getTargetFlags(BoardState.player, 49, 46080) != 1) {
                    break;
                }
                return 2003;
            }
            case 59: {
                if (this.actionId == 2000) {
                    if (this.angle > 0 && this.updateStanding(true)) {}
                    break;
                }
                this.velocity = 0;
                this.setDrawY(0);
                break;
            }
            case 60: {
                int progress = Math.min(this.elapsed, this.attributes[13] * 100);
                if (this.attributes[7] == 0) {
                    // Linear interpolation over attributes[13]*100 elapsed units, with progress
                    // capped at the end. attributes[13] must be nonzero or the division throws.
                    // Example: attributes[9]=10, attributes[10]=2, attributes[13]=5 and elapsed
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
                int turn = BaseCanvas.degrees(this.attributes[11] << 1) * progress / (this.attributes[13] * 100);
                if (this.actionId == 2001) {
                    this.counters[2] = BaseCanvas.degrees(this.attributes[11]) - turn;
                    break;
                }
                if (this.actionId == 2003) {
                    this.counters[2] = -BaseCanvas.degrees(this.attributes[11]) + turn;
                    break;
                }
                if (this.actionId == 2000) {
                    this.counters[2] = BaseCanvas.degrees(this.attributes[11]);
                    break;
                }
                if (this.actionId == 2002) {
                    this.counters[2] = -BaseCanvas.degrees(this.attributes[11]);
                }
                break;
            }
            case 61: {
                if (this.overlapsFrame(BoardState.player)) {
                    BoardState.lastZoneId = this.attributes[9];
                }
                // counters[0] runs on frameTime whether or not the player is inside.
                this.counters[0] += GameScreen.frameTime;
                break;
            }
            case 63: {
                if (BoardState.swingAnchor == this) {
                    if (BoardState.player.actionId == 500) {
                        int dx = this.posX - (BoardState.player.posX + this.rectCenterX(BoardState.player.bounds));
                        int dy = this.posY - (BoardState.player.posY + this.rectCenterY(BoardState.player.bounds));
                        int approxDistance;
                        if ((approxDistance = this.approxDistance(dx, dy)) >= 10240) {
                            // The pull factor grows as the player gets closer and never falls
                            // below 1280/20480. Example: distance 15360 gives 5120/20480, a
                            // quarter of the offset per frame. Any distance of 19200 or more gets
                            // the floor value.
                            int pull = BaseCanvas.divFixed(Math.max(20480 - approxDistance, 1280), 20480);
                            BoardState.player.velocity = BaseCanvas.mulFixed(dx, pull);
                            BoardState.player.velocityY = BaseCanvas.mulFixed(dy, pull);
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
                        if (this.animator2.animId == 1) {
                            this.counters[0] += Offsets.baseOffset;
                            // Each time the angle passes a full turn beyond the start, one lap is
                            // used and the angle is wrapped back, so counters[0] stays within one
                            // turn of counters[2].
                            if (this.counters[0] > this.counters[2] + BaseCanvas.fullTurn) {
                                --this.counters[3];
                                this.counters[0] -= BaseCanvas.fullTurn;
                            }
                        }
                        else {
                            this.counters[0] -= Offsets.baseOffset;
                            if (this.counters[0] < this.counters[2] - BaseCanvas.fullTurn) {
                                --this.counters[3];
                                this.counters[0] += BaseCanvas.fullTurn;
                            }
                        }
                        this.setPolarOffset(this.counters[1], this.counters[0], this.posX, this.posY);
                        BoardState.player.setPosition(BoardState.actorResult[2], BoardState.actorResult[3] - this.rectCenterY(BoardState.player.bounds));
                        // The player is still placed on the circle this frame before being
                        // released when the laps run out.
                        if (this.counters[3] <= 0) {
                            BoardState.player.changeStateIndex(-1, 0);
                        }
                        // attributes[8] picks which key releases: 0 for primary, 1 for secondary.
                        // anyKeyDown works for either. Any other attributes[8] value can never
                        // release.
                        boolean release = (this.attributes[8] == 0 && (BoardState.anyKeyDown || BoardState.primaryKeyDown))
                                | (this.attributes[8] == 1 && (BoardState.anyKeyDown || BoardState.secondaryKeyDown));
                        if (release) {
                            BoardState.player.changeState(131072, 207, 0);
                            // With origin (0, 0), actorResult[2]/[3] hold only the polar offset,
                            // which is added to the player's velocity as a launch of length 10240
                            // at the current angle.
                            this.setPolarOffset(10240, this.counters[0], 0, 0);
                            BoardState.player.velocity += BoardState.actorResult[2];
                            BoardState.player.velocityY += BoardState.actorResult[3];
                            this.counters[3] = this.attributes[7];
                        }
                        break;
                    }
                    if (BoardState.player.actionId == 503) {
                        if (this.animator2.animId == 1) {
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
                        BoardState.player.setPosition(BoardState.actorResult[2], BoardState.actorResult[3] - this.rectCenterY(BoardState.player.bounds));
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
                    this.tryLinkSix(true);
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
                            // frameIndex + 1 must be a valid index into frameOffsets.
                            return this.frameOffsets[this.frameIndex + 1];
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
                if (this.actionId == 2002 && (rect = this.attackRect())[0] != rect[2]) {
                    int spawnX = this.posX + this.rectCenterX(rect);
                    int spawnY = this.posY + this.rectCenterY(rect);
                    int spawnFlags = 64;
                    if (this.hasStatus(2)) {
                        spawnFlags = 66;
                    }
                    BoardState spawnNew = this.spawnNew(66, 0, spawnX, spawnY, spawnFlags, 0, 8);
                    // With status 2, the spawn gets flags 66 and reversed vertical velocity.
                    // attributes[7] of the spawn is the speed that type 66 reads.
                    if (this.hasStatus(2)) {
                        spawnNew.velocityY = -spawnNew.velocityY;
                    }
                    spawnNew.attributes[7] = this.attributes[12];
                }
                break;
            }
            case 66: {
                // Re-aims at the player's center every second frame with speed attributes[7] << 8.
                if (this.actionId == 2000 && BaseCanvas.frameCount % 2 == 0) {
                    int speed = (this.attributes[7] << 8) * 1 / 1;
                    this.counters[0] = BaseCanvas.atan2(BoardState.player.posX + this.rectCenterX(BoardState.player.bounds) - this.posX, BoardState.player.posY + this.rectCenterY(BoardState.player.bounds) - this.posY);
                    this.setPolarVector(speed, this.counters[0]);
                }
                break;
            }
            case 67: {
                result = this.updateAi(animationDone);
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
                        if ((rect = this.attackRect())[0] != rect[2]) {
                            --this.counters[7];
                            int spawnX = this.posX + this.rectCenterX(rect);
                            int spawnY = this.posY + this.rectCenterY(rect);
                            int facing = 0;
                            if (this.isMirrored()) {
                                facing = 1;
                            }
                            BoardState spawnNew = this.spawnNew(75, 4, spawnX, spawnY, facing, 0, 16);
                            // Shots from the later half of the animation start as 2017/2018, and
                            // earlier ones as 2019/2020. The 2018/2020 variants are used when the
                            // horizontal gap is more than four times the vertical one.
                            if (this.animator2.frame > this.animator2.frameCount() / 2) {
                                spawnNew.changeState(0, 2017, 0);
                            }
                            else {
                                spawnNew.changeState(0, 2019, 0);
                            }
                            spawnNew.setMirrored(BoardState.player.posX < this.posX);
                            if (Math.abs(BoardState.player.posX - this.posX) * 4 > Math.abs(BoardState.player.posY - this.posY)) {
                                if (spawnNew.actionId == 2019) {
                                    spawnNew.changeState(0, 2020, 0);
                                }
                                else {
                                    spawnNew.changeState(0, 2018, 0);
                                }
                            }
                            if (spawnNew.actionId != 2019 && spawnNew.actionId != 2020) {
                                spawnNew.approach(30720, BoardState.player.posX, BoardState.player.posY);
                                break;
                            }
                            spawnNew.approach(30720, BoardState.player.posX, BoardState.player.posY);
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
                            this.cooldown = this.attributes[12] * 100;
                            speed = 25600;
                        }
                        break;
                    }
                    case 2008: {
                        this.velocityY += this.scaleByFrame(81920);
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
                        this.cooldown = this.attributes[12] * 100;
                        // counters[7] is the shot budget, 6 when 2001 is set up and one less per
                        // shot. At 0 the linked object is set to 2008 and the object returns to
                        // 2003.
                        if (this.counters[7] <= 0) {
                            if (this.linked != null) {
                                this.linked.changeState(0, 2008, 0);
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
                            // This starts elapsed one past the cooldown that 2013 computes from
                            // attributes[12].
                            this.elapsed = this.attributes[12] * 100 + 1;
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
                                if (this.linked != null) {
                                    this.linked.changeState(0, 2008, 0);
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
                            // After the third arrival the linked object is set to 2008 and the
                            // object goes back to 2001.
                            --this.counters[6];
                            if (this.counters[6] == 0) {
                                if (this.linked != null) {
                                    this.linked.changeState(0, 2008, 0);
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
                int[] rect = this.attackRect();
                if (this.counters[11] > 0) {
                    --this.counters[11];
                }
                // The first update of this type moves bossPhase from 0 to 1.
                if (BoardState.bossPhase == 0) {
                    BoardState.bossPhase = 1;
                }
                switch (this.actionId) {
                    case 2002: {
                        this.cooldown = this.attributes[11] * 100;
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
                        this.cooldown = this.attributes[11] * 100;
                        break;
                    }
                    case 2008: {
                        this.cooldown = this.attributes[11] * 100;
                        break;
                    }
                    case 2010: {
                        if (rect[0] != rect[2]) {
                            BoardState spawnNew = this.spawnNew(66, 0, this.posX + this.rectCenterX(rect), this.posY + this.rectCenterY(rect), 0, 0, 10);
                            spawnNew.velocityY = -spawnNew.velocityY;
                            spawnNew.attributes[7] = 35;
                            // Here the lookup's result is not used.
                            this.findCachedFrame(this.attributes[12], true);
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
                            if (BoardState.shakeLock == 0) {
                                this.setShake(512);
                            }
                            // The drop height comes from the frame data of attributes[13]. 2018
                            // picks its chain head from attributes[13..15] and 2019 from
                            // attributes[16..18].
                            short[] anchorData = this.getFrameData(this.attributes[13]);
                            int dropY = anchorData[3] << 8;
                            short chainId;
                            if (this.actionId == 2018) {
                                chainId = this.attributes[13 + this.randomInRange(0, 2)];
                            }
                            else {
                                chainId = this.attributes[16 + this.randomInRange(0, 2)];
                            }
                            this.counters[10] = chainId;
                            // walk the chain of linked objects and drop each one
                            BoardState cachedFrame;
                            // Follows the chain through each object's attributes[7] until
                            // findCachedFrame gives null. The chain must end: ids that lead back
                            // to an earlier link would loop forever. The head id is kept in
                            // counters[10] so that 2020/2021 can walk the same chain.
                            for (; (cachedFrame = this.findCachedFrame(chainId, true)) != null; chainId = cachedFrame.attributes[7]) {
                                cachedFrame.changeStateIndex(-1, 0);
                                cachedFrame.posY = dropY;
                                cachedFrame.cooldown = cachedFrame.attributes[8] * 100;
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
                        BoardState cachedFrame;
                        // Stops at the first link that is not idle (2000/2001). Links after it are
                        // not checked for "falling", so the shake depends only on links up to that
                        // point.
                        for (; (cachedFrame = this.findCachedFrame(chainId, true)) != null; chainId = cachedFrame.attributes[7]) {
                            if (cachedFrame.actionId == 2006 || cachedFrame.actionId == 2007 || cachedFrame.actionId == 2002 || cachedFrame.actionId == 2003) {
                                falling = true;
                            }
                            if (cachedFrame.actionId != 2000 && cachedFrame.actionId != 2001) {
                                busy = true;
                                break;
                            }
                        }
                        // Shakes only while some checked link is in a falling action and no shake
                        // lock is held.
                        if (BoardState.shakeLock == 0 && falling) {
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
                result = this.stepState();
                break;
            }
            case 84: {
                // target is replaced only when one already exists and its state differs from this
                // object's animFrame.
                if (BoardState.target != null && BoardState.target.state != this.animFrame) {
                    BoardState.target = this;
                }
                result = this.runCommand(animationDone);
                break;
            }
            case 85: {
                if (GameScreen.packetBuf[this.attributes[7]] == 1) {
                    this.transform |= 0x20;
                    break;
                }
                this.transform &= ~0x20;
                break;
            }
            case 86: {
                if (animationDone && this.actionId == 3002) {
                    // target must be set here and in type 90. With mode flag 256, a running block
                    // is finished and the action ends. Otherwise the block is started if idle and
                    // marked with flag 2.
                    if (BoardState.target.hasModeFlag(256)) {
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
                result = this.runScript();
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
        // Reached only by breaking out of the switch. shakeStrong scales by randomRange(0, 5), so
        // a roll of 0 passes 0 to setShake.
        if (this.hasDataFlag(1024)) {
            boolean shakeChance = this.state == 75 && this.actionId == 2014 || this.actionId == 3002 || this.actionId == 3004;
            // The strong shake applies only to category 0 in action 1002, when readByte at
            // counters[2] is below 50.
            boolean shakeStrong = this.category == 0 && this.actionId == 1002 && this.readByte(this.counters[2], 0) < 50;
            if (shakeChance && BaseCanvas.randomRange(0, 2) == 1) {
                this.setShake(512);
            }
            if (shakeStrong) {
                this.setShake(512 * BaseCanvas.randomRange(0, 5));
            }
        }
        return result;
    }
}
