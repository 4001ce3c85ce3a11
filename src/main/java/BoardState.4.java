/**
 * Holds one board object's state, timers, fixed-point position and attribute words. The static
 * fields hold data shared across the whole stage.
 */
final class BoardState {
    static BoardState head;
    BoardState next2;
    static BoardState head2;
    int state = -1;
    int animFrame;
    int subState;
    int flags;
    int lives = 3;
    int timer;
    int delay;
    short[] attributes;
    int[] counters = new int[15];
    Sprite animator;
    SoundPlayer animator2;
    static BoardState userData;
    static BoardState[] childStates;
    public static BoardState sourceSprite;
    public static boolean paused;
    public static boolean overlayActive;
    int posX;
    int posY;
    int velocity;
    int rotation;
    int spin;
    int absX;
    int absY;
    int[] bounds = new int[4];
    int angle;
    public static int slotCount = 9;
    public static int bonusCount;
    public static int comboCount;
    public static int[] stageStats = new int[10];
    public static int hitCount;
    public static BoardState lockedTarget;
    public static boolean targetLocked;
    public static BoardState pendingSprite;
    static int[] bodyX;
    static int[] bodyY;
    static BoardState anchorState;
    static int cameraX;
    static int cameraY;
    public int actionId;
    public int[] frameOffsets;
    int facing;

    // Sets up timers, flags, tables and spawned objects for the current state.
    private void applyAction() {
        // stateTable holds a row a case chose for committing after the switch. hasRegion marks
        // states whose attributes 7..10 describe a region to normalize.
        int[] stateTable = null;
        boolean hasRegion = false;
        if (this.animator2 != null && this.animator2.getIndex() > this.attributes[6]) {
            this.setAnimation(this.attributes[6], 0);
        }
        this.setStateTable(null, 0);
        this.timer = 50;
        // primaryTable is a flat list of state and value pairs. The first pair matching this.state
        // sets the timer, otherwise 50 stays. The table must have even length, or the last lookup
        // reads past its end.
        for (int i = 0; i < ConstantTables.primaryTable.length; i += 2) {
            if (ConstantTables.primaryTable[i] == this.state) {
                this.timer = ConstantTables.primaryTable[i + 1];
                break;
            }
        }
        this.delay = 50;
        // The same pair lookup in secondaryTable gives the delay, defaulting to 50. Cases below
        // that assign timer or delay run later, so their values win over both tables.
        for (int j = 0; j < ConstantTables.secondaryTable.length; j += 2) {
            if (ConstantTables.secondaryTable[j] == this.state) {
                this.delay = ConstantTables.secondaryTable[j + 1];
                break;
            }
        }
        switch (this.state) {
            case 0: {
                if ((this.attributes[13] & 0x4) != 0x0) {
                    this.setStatus(64);
                }
                // Zero or negative values in attributes 8 and 9 become 1.
                this.attributes[8] = (short)Math.max(this.attributes[8], 1);
                this.attributes[9] = (short)Math.max(this.attributes[9], 1);
                if (this.attributes[13] == 1 && this.animator2 != null) {
                    this.animator2.setIndex(GameMath.randomInt(0, this.animator2.getLength()));
                }
                // The timer comes from attributes[12], replacing any value from primaryTable.
                this.timer = this.attributes[12];
                break;
            }
            case 1: {
                // userData and childStates are static, so a second object entering state 1
                // replaces the first one's children array.
                userData = this;
                stateTable = lookupRow(0);
                childStates = new BoardState[5];
                for (int child = 0; child < 5; ++child) {
                    childStates[child] = spawnNew(7, 0, this.posX, this.posY, 72, 0, 0);
                    // spawnNew may return null, and such entries stay null in childStates, so
                    // readers of the array must check each slot.
                    if (childStates[child] != null) {
                        // Bit 0x4000 is removed from both the data word attributes[4] and the live
                        // status, since 16384 equals 0x4000.
                        childStates[child].attributes[4] &= ~0x4000;
                        childStates[child].clearStatus(16384);
                    }
                }
                // Index 1 of the stage statistics is kept
                for (int stat = stageStats.length - 1; stat >= 0; --stat) {
                    if (stat != 1) {
                        stageStats[stat] = 0;
                    }
                }
                bonusCount = 0;
                hitCount = 0;
                comboCount = 0;
                lockedTarget = null;
                targetLocked = false;
                resetStage(0);
                pendingSprite = null;
                this.counters[7] = 0;
                break;
            }
            case 3: {
                setActive(this);
                this.applyFrame(this.attributes[13]);
                this.setStateTable(lookupRow(2), 0);
                if (this.attributes[8] == 1) {
                    this.setStatus(128);
                    // This assigns rather than ORs. facing takes attributes[12] with bit 0x8
                    // cleared.
                    this.facing = (this.attributes[12] & 0xFFFFFFF7);
                }
                if (this.angle > 0) {
                    this.changeState(0, 2, 0);
                    // 30720 and 40960 are 120 and 160 shifted left by 8, the fixed-point scale
                    // that posX >> 8 undoes below.
                    this.posX -= 30720;
                    this.posY -= 40960;
                    this.absX = this.posX;
                    this.absY = this.posY;
                    if (this.attributes[8] != 4 && this.attributes[8] != 3) {
                        // anchorState must be set before this runs, unless attributes[8] is 3 or
                        // 4.
                        this.attributes[2] = anchorState.attributes[2];
                        this.attributes[3] = anchorState.attributes[3];
                        this.attributes[6] = anchorState.attributes[6];
                        this.attributes[7] = anchorState.attributes[7];
                    }
                    this.flags |= 0x800;
                    // Clears bits 0x8 and 0x2.
                    this.facing &= 0xFFFFFFF5;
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
                if (this.frameOffsets == null) {
                    this.setStateTable(lookupRow(17), 1);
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
                this.flags |= 0x1;
                this.facing |= 0x1C00;
                this.facing |= 0x2;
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
                        // animator must be non-null for sub-type 1.
                        this.animator.setMode(1);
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
                        this.facing |= 0x5;
                        this.facing &= 0xFFFFE7FF;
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
                    this.facing |= 0x1E00;
                    this.setStatus(8);
                }
                if (this.attributes[7] == 11) {
                    this.facing |= 0x1E00;
                    this.setStatus(8);
                }
                // Any positive value in attributes 18..20 sets status 256.
                for (int n = 0; n < 3; ++n) {
                    if (this.attributes[18 + n] > 0) {
                        this.setStatus(256);
                    }
                }
                this.delay = 50;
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
                this.flags |= 0x11;
                this.facing |= 0x1C00;
                this.facing |= 0x7;
                this.setStatus(128);
                stateTable = lookupRow(22);
                break;
            }
            case 14: {
                this.facing |= 0x2;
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
                this.flags |= 0x831;
                this.facing |= 0x7;
                this.facing |= 0x400;
                stateTable = lookupRow(16);
                break;
            }
            case 18: {
                stateTable = lookupRow(24);
                this.flags |= 0x828;
                this.applyFrame(this.attributes[9]);
                if (this.attributes[10] != -1) {
                    this.setStatus(256);
                    findSlot(this.attributes[10], true);
                }
                if (this.attributes[7] < 0) {
                    if (this.hasStatus(2)) {
                        this.clearStatus(2);
                        // With status 2, the clip rect is refreshed and bounds[1] is copied from
                        // bounds[3] before the shape is allocated from bounds.
                        this.updateClipRect();
                        this.bounds[1] = this.bounds[3];
                    }
                    // The id from allocShape is narrowed to short and then used as an index into
                    // GameScreen.layerOffsets, so it must fit both.
                    this.attributes[7] = (short)this.allocShape(this.bounds);
                    this.updateClipRect();
                    if (this.attributes[11] == 1) {
                        final int[] layerOffsets = GameScreen.layerOffsets;
                        final short layerIndex = this.attributes[7];
                        layerOffsets[layerIndex] |= 0x20;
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
                this.flags |= 0x8;
                this.setStateTable(lookupRow(21), 1);
                // Actions 2007 and 2008 override the table timer with 41 and set counters[0] to 3.
                if (this.actionId == 2007 || this.actionId == 2008) {
                    this.timer = 41;
                    this.counters[0] = 3;
                    break;
                }
                if (this.actionId == 2000) {
                    if (this.hasStatus(8)) {
                        this.delay = 50;
                        break;
                    }
                    break;
                }
                else {
                    this.facing |= 0xF;
                    this.flags |= 0x10;
                    this.setStatus(128);
                    this.delay = 100;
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
                this.setPosition(cameraX + GameMath.toFixed(this.attributes[2]), cameraY + GameMath.toFixed(this.attributes[3]));
                // The bounds 1280 and 3840 are 5 and 15 shifted left by 8. The result is negated.
                this.velocity = -GameMath.randomInt(1280, 3840);
                break;
            }
            case 25: {
                this.setStateTable(lookupRow(27), 1);
                break;
            }
            case 28: {
                this.setStatus(128);
                this.facing |= 0x2;
                this.setStateTable(lookupRow(28), 0);
                if (this.attributes[6] == 3) {
                    this.changeState(0, 2005, 0);
                    break;
                }
                break;
            }
            case 29: {
                this.setStatus(128);
                this.facing |= 0x7;
                this.flags |= 0x10;
                this.setStateTable(lookupRow(29), 0);
                final short slotId = this.attributes[14];
                if (slotId >= 0) {
                    final short[] frameData = getFrameData(slotId);
                    if (frameData != null) {
                        frameData[4] |= 0x40;
                    }
                    // Both lookups may return null. Action 2001 is chosen only when the slot
                    // exists.
                    final BoardState slot = findSlot(slotId, true);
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
                this.flags |= 0x30;
                this.facing |= 0x1C00;
                this.facing |= 0x2;
                this.setStateTable(lookupRow(30), 0);
                break;
            }
            case 32: {
                this.flags |= 0x22;
                this.facing |= 0x2;
                this.setStatus(128);
                this.setStateTable(lookupRow(32), 0);
                if (this.attributes[7] <= 0) {
                    this.attributes[7] = (short)this.allocShape(this.bounds);
                }
                this.flags |= 0x8;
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
                    findSlot(this.attributes[11], true);
                }
                this.flags |= 0x22;
                this.facing |= 0xA;
                this.setStatus(128);
                if (this.attributes[7] <= 0) {
                    this.attributes[7] = (short)this.allocShape(this.bounds);
                    break;
                }
                break;
            }
            case 34: {
                this.expandGrid(7);
                break;
            }
            case 35: {
                this.setStatus(256);
                this.applyFrame(this.attributes[13]);
                if (this.attributes[7] == 0) {
                    if (this.isMirrored()) {
                        this.counters[1] = GameMath.toTicks(this.attributes[14]) / 10;
                    }
                    else {
                        this.counters[1] = GameMath.toTicks(this.attributes[14]) / 10;
                    }
                }
                int count = 0;
                // Every positive slot id is counted, even when findSlot returns null.
                for (int slotIndex = 0; slotIndex < 4; ++slotIndex) {
                    final short slotId = this.attributes[8 + slotIndex];
                    if (slotId > 0) {
                        final BoardState slot = findSlot(slotId, true);
                        if (slot != null) {
                            slot.setStatus(64);
                        }
                        ++count;
                    }
                }
                // At least one of attributes 8..11 must be positive. With none, count is 0 and the
                // integer division throws ArithmeticException.
                this.counters[2] = GameMath.frameBudget / count;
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
                this.lives = getTargetCount(this.animFrame);
                this.flags |= 0x11;
                this.facing |= 0x1C00;
                this.setStatus(140);
                this.setStateTable(lookupRow(35), 0);
                if (this.attributes[6] == 0) {
                    this.facing |= 0x7;
                    this.changeState(0, 2005, 0);
                    break;
                }
                this.facing |= 0x2;
                this.changeState(0, 2003, 0);
                break;
            }
            case 41: {
                this.flags |= 0x22;
                this.facing |= 0xF;
                this.setStatus(128);
                if (this.attributes[7] < 0) {
                    this.attributes[7] = (short)this.allocShape(this.bounds);
                }
                this.setStateTable(lookupRow(36), 0);
                this.expandGrid(8);
                break;
            }
            case 42: {
                this.flags |= 0x1;
                this.setStatus(128);
                this.facing |= 0x1E00;
                stateTable = lookupRow(38);
                this.applyFrame(this.attributes[7]);
                break;
            }
            case 43: {
                hasRegion = true;
                stateTable = lookupRow(39);
                this.setStatus(140);
                this.facing |= 0x1C07;
                this.flags |= 0x90;
                break;
            }
            case 44: {
                this.setStateTable(lookupRow(37), 1);
                this.setStatus(128);
                this.facing |= 0x1E00;
                this.flags |= 0x1;
                break;
            }
            case 47: {
                stateTable = lookupRow(41);
                this.setStatus(136);
                this.facing |= 0x1E00;
                this.flags |= 0x80;
                break;
            }
            case 48: {
                stateTable = lookupRow(43);
                this.setStatus(136);
                this.facing |= 0x1E00;
                this.flags |= 0x80;
                this.applyFrame(this.attributes[7]);
                break;
            }
            case 49: {
                stateTable = lookupRow(42);
                this.setStatus(128);
                this.facing |= 0x1E00;
                this.flags |= 0x80;
                break;
            }
            case 50: {
                this.setStateTable(lookupRow(44), 0);
                this.flags |= 0x80;
                if (this.attributes[6] == 3) {
                    this.setStatus(128);
                    this.facing |= 0x1E00;
                    this.delay = 100;
                    this.changeState(0, 206, 0);
                    break;
                }
                break;
            }
            case 52: {
                this.flags |= 0x22;
                this.facing |= 0x2;
                this.setStatus(256);
                this.setStatus(128);
                if (this.attributes[7] <= 0) {
                    this.attributes[7] = (short)this.allocShape(this.bounds);
                    break;
                }
                final short previous = this.attributes[7];
                // attributes[7] is -1 while updateClipRect runs, the same condition a first
                // allocation sees. The shape is then rebuilt under its previous id.
                this.attributes[7] = -1;
                this.updateClipRect();
                this.attributes[7] = (short)this.allocShapeAt(this.bounds, previous);
                break;
            }
            case 54: {
                this.setStatus(32);
                break;
            }
            case 55: {
                // facing is replaced, not combined, by attributes[13].
                this.facing = this.attributes[13];
                // Assigns rather than ORs, dropping any flag bits set earlier.
                this.flags = 48;
                this.setStatus(128);
                break;
            }
            case 56: {
                this.flags |= 0x1;
                this.facing |= 0x1C00;
                this.facing |= 0x2;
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
                    this.facing |= 0x1E00;
                    this.flags |= 0x80;
                }
                else {
                    this.setStatus(140);
                    this.flags |= 0x1;
                    this.facing |= 0x1802;
                }
                this.counters[0] = 0;
                break;
            }
            case 58: {
                hasRegion = true;
                this.lives = 1;
                this.setStateTable(lookupRow(47), 0);
                this.setStatus(140);
                this.facing |= 0x1C02;
                this.flags |= 0x81;
                break;
            }
            case 59: {
                this.applyFrame(this.attributes[7]);
                this.setStateTable(lookupRow(40), 0);
                this.flags |= 0x30;
                this.flags |= 0x800;
                this.facing |= 0xF;
                this.setStatus(136);
                break;
            }
            case 60: {
                this.setStatus(256);
                stateTable = lookupRow(52);
                // At least one column is always spawned.
                this.attributes[8] = (short)Math.max(this.attributes[8], 1);
                final short count = this.attributes[8];
                final int middle = count >> 1;
                // counters[0] holds the middle column's X in plain units while columns are placed,
                // and becomes fixed point only after the loop. Example: count 5, attributes[2] 100
                // and spacing 10 put columns at 100..140, with the middle one, index 2, at 120.
                this.counters[0] = this.attributes[2] + count / 2 * this.attributes[9];
                short columnX = this.attributes[2];
                int row = 0;
                final int slope = GameMath.toAngle(this.attributes[11]);
                int extraFlags = 0;
                if (this.hasStatus(2)) {
                    extraFlags = 2;
                    this.clearStatus(2);
                }
                // Spawns a row of objects along a line through the middle one
                for (int column = 0; column < count; ++column) {
                    final short[] data = new short[14];
                    // columnY follows a line of slope tan(attributes[11]) through (counters[0],
                    // attributes[3]). GameMath.cos(slope) must not be zero.
                    final int columnY = this.attributes[3] + (columnX - this.counters[0]) * GameMath.sin(slope) / GameMath.cos(slope);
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
                    final BoardState spawned = spawnFromData(data, 18, data[6], GameMath.toFixed(data[2]), GameMath.toFixed(data[3]), data[4]);
                    // Each spawned id goes into counters[3 + column], so with 15 counters a row
                    // holds at most 12 columns. spawnFromData must return an object here, because
                    // the result is used without a check.
                    this.counters[3 + column] = spawned.attributes[1];
                    if (middle == column) {
                        // The middle object gets one extra timer tick and is re-sorted in depth
                        // after that change.
                        ++spawned.timer;
                        resortZ(spawned);
                    }
                    columnX += this.attributes[9];
                }
                this.counters[0] = GameMath.toFixed(this.counters[0]);
                this.counters[2] = GameMath.toAngle(this.attributes[11]);
                this.counters[1] = GameMath.toFixed(this.attributes[9]);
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
                this.facing |= 0x1E00;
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
                    findSlot(this.attributes[9], true);
                    break;
                }
                break;
            }
            case 64: {
                this.flags |= 0x231;
                this.facing |= 0x1C00;
                this.facing |= 0xA;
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
                this.facing |= 0x1C00;
                this.flags |= 0x1;
                this.setStateTable(lookupRow(56), 0);
                break;
            }
            case 67: {
                this.lives = 5;
                this.setStateTable(lookupRow(49), 0);
                this.setStatus(140);
                this.flags |= 0x401;
                this.flags |= 0x200;
                this.facing |= 0x2;
                this.facing |= 0x1E00;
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
                switch (this.animator2.mode) {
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
                // Only modes 4, 5 and 6 set steps; any other mode leaves steps 0 and this division
                // throws. Spacing is 240 / steps, giving 10, 20 or 30.
                final int spacing = (maxValue - minValue) / steps;
                // Unary minus binds before the shift, so steps 24 gives low -12 and high 12.
                final int low = -steps >> 1;
                final int high = steps >> 1;
                // The modes fill separate slices of bodyX and bodyY: 0..9, 10..29 and 30..59. Both
                // arrays need at least 60 entries. Each coordinate is a random multiple of spacing
                // drawn between low and high.
                for (int point = 0; point < pointCount; ++point) {
                    bodyX[offset + point] = GameMath.randomInt(low, high) * spacing;
                    bodyY[offset + point] = GameMath.randomInt(low, high) * spacing;
                }
                break;
            }
            case 69: {
                for (int slotIndex = 7; slotIndex <= 10; ++slotIndex) {
                    if (this.attributes[slotIndex] != -1) {
                        this.setStatus(256);
                        findSlot(this.attributes[slotIndex], true);
                    }
                }
                break;
            }
            case 70: {
                this.facing |= 0x2;
                this.setStatus(128);
                stateTable = lookupRow(15);
                break;
            }
            case 71: {
                this.setStatus(136);
                this.facing |= 0xF;
                this.facing |= 0x1800;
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
                this.flags |= 0x411;
                this.flags |= 0x80;
                this.facing |= 0x2;
                this.facing |= 0x1E00;
                break;
            }
            case 74: {
                this.lives = 1;
                this.setStatus(136);
                this.facing |= 0x1C00;
                this.setStateTable(lookupRow(31), 0);
                break;
            }
            case 75: {
                this.lives = 5;
                hasRegion = true;
                this.setStateTable(lookupRow(66), 1);
                this.setStatus(136);
                this.facing |= 0x1E00;
                this.flags |= 0x80;
                // Action ids 2017 to 2020 keep their action and get only flag 0x1. Any other
                // action is switched to 2001 with flags 0x401. The region code after the switch
                // tests the same ids.
                if (this.actionId == 2017 || this.actionId == 2018 || this.actionId == 2019 || this.actionId == 2020) {
                    this.flags |= 0x1;
                    break;
                }
                this.changeState(0, 2001, 0);
                this.flags |= 0x401;
                break;
            }
            case 76: {
                hasRegion = true;
                this.setStateTable(lookupRow(65), 0);
                this.setStatus(136);
                this.facing |= 0x1E00;
                this.flags |= 0x80;
                break;
            }
            case 77: {
                this.lives = 5;
                hasRegion = true;
                this.setStateTable(lookupRow(63), 1);
                this.setStatus(136);
                this.facing |= 0x1E00;
                this.flags |= 0x80;
                this.changeState(0, 2014, 0);
                this.flags |= 0x401;
                break;
            }
            case 78: {
                this.setStatus(140);
                this.facing |= 0x1E00;
                this.setStateTable(lookupRow(48), 0);
                this.delay = 50;
                break;
            }
            case 80: {
                this.facing |= 0x1E00;
                this.flags |= 0x80;
                this.delay = 50;
                this.setStateTable(lookupRow(64), 1);
                break;
            }
            case 81: {
                this.setStateTable(lookupRow(69), 0);
                this.setStatus(128);
                this.flags |= 0x10;
                this.facing |= 0xF;
                break;
            }
            case 84: {
                this.lives = 5;
                hasRegion = true;
                this.setStateTable(lookupRow(67), 1);
                this.setStatus(392);
                this.facing |= 0x1E00;
                this.facing |= 0x2;
                this.flags |= 0x80;
                this.flags |= 0x1;
                this.clearStatus(32);
                break;
            }
            case 86: {
                this.setStateTable(lookupRow(50), 0);
                this.setStatus(136);
                this.flags |= 0x10;
                this.facing |= 0x7;
                break;
            }
            case 87: {
                this.setStateTable(lookupRow(51), 0);
                this.flags |= 0x12;
                this.facing |= 0x2;
                this.setStatus(384);
                if (this.attributes[7] <= 0) {
                    this.attributes[7] = (short)this.allocShape(this.bounds);
                }
                else {
                    final short previous = this.attributes[7];
                    // Same rebuild as state 52. The old id is kept while the clip rect is
                    // recomputed with attributes[7] at -1.
                    this.attributes[7] = -1;
                    this.updateClipRect();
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
                this.flags |= 0x400;
                break;
            }
            case 90: {
                this.setStateTable(lookupRow(60), 1);
                this.setStatus(1664);
                this.facing |= 0xF;
                this.flags |= 0x11;
                break;
            }
            case 91: {
                hasRegion = true;
                this.setStateTable(lookupRow(61), 1);
                this.setStatus(160);
                this.facing |= 0xE00;
                this.flags |= 0x281;
                break;
            }
            case 92: {
                this.setStateTable(lookupRow(62), 1);
                this.setStatus(172);
                this.facing |= 0x1E00;
                this.flags |= 0x201;
                break;
            }
            case 93: {
                this.flags |= 0x12;
                this.facing |= 0x2;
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
                this.facing |= 0x1E00;
                this.flags |= 0x80;
                this.flags |= 0x401;
                // Values 1 and 0 in attributes[7] replace the table timer with 51 and 53.
                if (this.attributes[7] == 1) {
                    this.timer = 51;
                    break;
                }
                if (this.attributes[7] == 0) {
                    this.timer = 53;
                    break;
                }
                break;
            }
        }
        if (this.hasDataFlag(1024)) {
            applyFlaggedState();
        }
        // Cases that only chose a row into stateTable are committed here, and only while
        // frameOffsets is still null. Rows set inside a case take effect there.
        if (this.frameOffsets == null) {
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
            switch (this.state) {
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
}
