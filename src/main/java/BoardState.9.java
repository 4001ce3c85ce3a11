/**
 * One game object. Instances are linked through head, tail and next, and the static fields hold
 * shared game and input state.
 */
final class BoardState {
    static BoardState head;
    BoardState next;
    static BoardState tail;
    int linkId = -1;
    int ownerId;
    int lives = 3;
    short[] attributes;
    int[] counters = new int[15];
    Sprite sprite;
    SpriteAnimator animator;
    BoardState heldObject;
    static BoardState player;
    static BoardState[] actors;
    public static int score;
    public static int projectileIndex;
    public static int stage;
    public static boolean cutsceneActive;
    public static boolean gamePaused;
    int posX;
    int posY;
    int velX;
    int velY;
    int kind;
    int[] bounds = new int[4];
    int[] collisionBox = new int[4];
    static int[] tempBox = new int[4];
    int rotation;
    public static boolean soundEnabled;
    // key codes
    public static int keyUpLeft = 7;
    public static int keyLeft = 13;
    public static int keyRight = 15;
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
    public static boolean actionPressed;
    public static boolean actionHeld;
    public static int controlFlags;
    public static int activeKey;
    public static int cooldownTimer;
    public static BoardState nearbyObject;
    public static boolean specialWeapon;
    public static boolean levelHasWater;
    public static int waterLevel;
    public static int extraSwitchCount;
    public static int switchCount;
    public static int breathSupply;
    public static int powerUpTimer;
    public static int powerUpTickTime;
    public static boolean turnedInAir;
    public static int queuedKey;
    public static long queuedKeyTime;
    public static int jumpHistoryCount;
    public static int[] jumpHistory;
    public static int shotHistoryCount;
    public static int[] shotHistory;
    static boolean debugFreeMove;
    static BoardState triggerZone;
    static int floorY;
    public int category;
    public int actionId;
    public int nextAction;
    public int actionTimer;
    int animFrame;
    private static final short[] defaultParams;

    // Per-frame state update; returns the next state code, or a negative value to keep the current one.
    private int updateState() {
        // Non-negative return codes are category plus action id. For example 65548 is 65536 + 12
        // (category 65536, action 12), and 131288 is 131072 + 216. -99 keeps the current state.
        // -101 is a separate negative code that some actions return.
        if (Game.debugEnabled) {
            // Key 16 toggles free movement. Leaving it restores sprite 1, sets status 4 and drops
            // into state 208 of category 131072.
            if (Engine.isKeyPressed(16)) {
                debugFreeMove = !debugFreeMove;
                if (!debugFreeMove) {
                    sprite = Game.sprites[1];
                    animator.setSprite(sprite);
                    setStatus(4);
                    changeState(131072, 208, 0);
                }
            }
            if (debugFreeMove) {
                debugMove();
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
        if (triggerZone.attributes[8] != 0 && player.actionId != 13 && player.category != 327680 && player.actionId != 1002 && !cutsceneActive) {
            if (triggerZone.rotation > 0) {
                // Both branches widen the zone by the player's left and right bounds, so a single
                // point test on the player position acts as an overlap test. Boxes are laid out as
                // [x0, y0, x1, y1]. The rotated box is widened only horizontally.
                tempBox = triggerZone.rotateBox(triggerZone.bounds);
                tempBox[0] += player.bounds[0];
                tempBox[2] += player.bounds[2];
            } else {
                tempBox[0] = Engine.toFixed(triggerZone.attributes[2]) + player.bounds[0];
                tempBox[1] = Engine.toFixed(triggerZone.attributes[3]);
                tempBox[2] = tempBox[0] + Engine.toFixed(triggerZone.attributes[6]) + (player.bounds[2] - player.bounds[0]);
                tempBox[3] = tempBox[1] + Engine.toFixed(triggerZone.attributes[7]);
            }
            int sideFlags;
            // Only sides whose bits are set in attributes[12] can trigger the zone.
            if (((sideFlags = getSideFlags(player.posX, player.posY, tempBox)) & triggerZone.attributes[12]) != 0) {
                int triggered = 1;
                // Bit 2 does not count while posY is greater than floorY - 40960. Bit 8 does not
                // count while posY - 8192 is below floorY + 86016, that is 81920 + 4096.
                if ((sideFlags & 2) == 2 && player.posY > floorY - 40960) {
                    triggered = 0;
                }
                if ((sideFlags & 8) == 8 && player.posY - 8192 < floorY + 81920 + 4096) {
                    triggered = 0;
                }
                if (triggered != 0) {
                    sendEvent(this, 15, 0);
                    return -99;
                }
            }
        }
        // This holds only when the sum is exactly 3. Status 2048 is set once, on the first such
        // frame, and that frame returns early. Every other frame clears the status and restores
        // normal gravity. Gravity, velocity caps and apex tests below all flip sign on status
        // 2048.
        if (switchCount + extraSwitchCount == 3) {
            if (!hasStatus(2048)) {
                // Category 720896 in action 554 or 551 keeps its gravity uninverted, and category
                // 720896 never changes to state 221 here.
                if (category != 720896 || actionId != 554 && actionId != 551) {
                    setGravityInverted(true);
                }
                setStatus(2048);
                if (category != 720896) {
                    changeState(131072, 221, 0);
                }
                return -99;
            }
        } else {
            setGravityInverted(false);
            clearStatus(2048);
        }
        // The cooldown counts down only on frames that get past the early returns above.
        if (cooldownTimer > 0) {
            cooldownTimer--;
        }
        // activeKey is cleared as soon as its key is released. States below treat a non-zero
        // activeKey as "the key that started this move is still down".
        if (activeKey != 0 && !Engine.isKeyDown(activeKey)) {
            activeKey = 0;
        }
        // Category 196608 still gets the cooldown and key release handling but no per-action
        // logic.
        if (category == 196608) {
            return -99;
        }
        // Actions 48 and 49 skip all per-action logic and only reset extraSwitchCount at the end.
        // Actions 50 and 51 only run updateLadder.
        if (actionId != 49 && actionId != 48) {
            if (actionId != 51 && actionId != 50) {
                if (actionId == 52) {
                    if (!canClimbAt(this.posX, posY)) {
                        velX = 0;
                    }
                    return -99;
                }
                // Falling in the ground category moves the player into state 209 of category
                // 131072, except in action 42.
                if (category == 65536 && actionId != 42 && isFalling()) {
                    changeState(131072, 209, 134217728);
                }
                // Each 150 units of accumulated frame time take one tick off powerUpTimer, and the
                // remainder carries over. For example, frameTime 320 gives two ticks and leaves
                // 20. The while loop lets one long frame consume several ticks.
                if (hasPowerUp(1)) {
                    powerUpTickTime += Game.frameTime;
                    if (powerUpTimer > 0) {
                        while (powerUpTickTime >= 150) {
                            powerUpTickTime -= 150;
                            powerUpTimer--;
                            if (powerUpTimer == 0) {
                                setPowerUp(0);
                                spawnEffect(256, -1, 3, 5, 0, this.posX, posY);
                                Game.playSound(6);
                                changeState(131072, 209, 0);
                            }
                        }
                    }
                }
                if (actionId == 9 || actionId == 27 || actionId == 53 || actionId == 54) {
                    if (category == 65536) {
                        updateCarry();
                    }
                    // The projectile slot can be empty, so it is only driven when
                    // actors[projectileIndex] exists. Action 9 also clears the shot history first.
                    if (actors[projectileIndex] != null && (actionId == 27 || actionId == 9 || actionId == 53 || actionId == 54)) {
                        if (actionId == 9) {
                            shotHistoryCount = 0;
                            for (int index = shotHistory.length - 1; index >= 0; index--) {
                                shotHistory[index] = 0;
                            }
                        }
                        actors[projectileIndex].setMirrored(isMirrored());
                        int[] box;
                        // box[0] == box[2] means the attack box has no width on this frame, so the
                        // projectile is positioned only on frames where it does. counters[0]
                        // records the spawn X.
                        if ((box = getAttackBox())[0] != box[2]) {
                            actors[projectileIndex].setPosition(this.posX + boxOffsetX(box), posY + boxOffsetY(box));
                            actors[projectileIndex].counters[0] = actors[projectileIndex].posX;
                            actors[projectileIndex].setStatus(8);
                            // specialWeapon picks 2000, power-up 2 picks 2006, power-up 3 picks
                            // 2002, and anything else picks 2001.
                            if (specialWeapon) {
                                actors[projectileIndex].changeState(0, 2000, 0);
                            } else {
                                int projectileAction;
                                if (hasPowerUp(2)) {
                                    projectileAction = 2006;
                                } else if (hasPowerUp(3)) {
                                    projectileAction = 2002;
                                } else {
                                    projectileAction = 2001;
                                }
                                actors[projectileIndex].changeState(0, projectileAction, 0);
                            }
                        }
                    }
                }
                int[] box;
                // On the first action-43 frame with a non-empty attack box, heldObject is released
                // once and then cleared. heldObject must be non-null whenever that happens.
                if (actionId == 43 && (box = getAttackBox())[0] != box[2]) {
                    heldObject.setPosition(this.posX + boxOffsetX(box), posY + boxOffsetY(box));
                    heldObject.clearStatus(32);
                    heldObject.setMirrored(isMirrored());
                    heldObject.changeState(0, 2006, 0);
                    heldObject.counters[0] = 1;
                    heldObject = null;
                }
                if (category == 65536) {
                    // During a cutscene an action press stops all ground handling for that frame.
                    if (cutsceneActive && actionPressed) {
                        return -99;
                    }
                    // Actions 12 and the others swap on flag 32 while moving: 65548 is action 12
                    // and 65537 is action 1. Power-up 1 blocks the move into 12.
                    if (actionId != 12 && velX != 0 && hasFlag(32) && !hasPowerUp(1)) {
                        return 65548;
                    }
                    if (actionId == 12 && velX != 0 && !hasFlag(32)) {
                        return 65537;
                    }
                    if (actionId == 1 || actionId == 2 || actionId == 20) {
                        updateWalking();
                    }
                    // In a water level a zero vertical speed is replaced by 10240. Going more than
                    // 4096 below waterLevel switches to category 458752, action 304.
                    if (levelHasWater) {
                        if (this.velY == 0) {
                            setVelY(10240);
                        }
                        if (posY > waterLevel + 4096) {
                            changeState(458752, 304, 0);
                            return -99;
                        }
                    }
                    switch (actionId) {
                        // Case 20 runs the carry update and then falls through to the idle
                        // handling of 0 and 57.
                        case 20:
                            if (updateCarry()) {
                                interact(-1, 0);
                            }
                        case 0:
                        case 57:
                            if (hasPowerUp(1)) {
                                changeState(65536, 401, 0);
                            }
                            if (tryAction()) {
                                return -99;
                            }
                            // activeKey records keyDown so the crouch states can detect its
                            // release through the clearing at the top.
                            if (downPressed && !hasFlag(32)) {
                                activeKey = keyDown;
                                changeState(65536, 4, 536870912);
                            }
                            // nearbyObject is used once and cleared, and the player goes to action
                            // 15 (65551).
                            if (nearbyObject != null && actionPressed) {
                                nearbyObject.interact(-1, 0);
                                nearbyObject = null;
                                return 65551;
                            }
                            // Attack selection is category + 9 with specialWeapon, + 27 with no
                            // weapon power-up, + 53 with power-up 2 and + 54 with power-up 3.
                            // Power-up 2 also resets the projectile actor before the shot. The
                            // same mapping appears again in the airborne code.
                            if (isAttackPressed()) {
                                if (specialWeapon) {
                                    return category + 9;
                                }
                                if (!hasPowerUp(2) && !hasPowerUp(3)) {
                                    return category + 27;
                                }
                                if (hasPowerUp(2)) {
                                    actors[projectileIndex].changeState(0, 0, 0);
                                }
                                return category + (hasPowerUp(2) ? 53 : 54);
                            }
                            if (isForwardPressed()) {
                                // Pressing forward in the air returns action 12 or action 1. On
                                // the ground it starts walking, except while carrying (action 20).
                                if (!isOnGround()) {
                                    if (hasFlag(32) && !hasPowerUp(1)) {
                                        playAnimation(27, -1, -1);
                                        return 65548;
                                    }
                                    return 65537;
                                }
                                if (actionId != 20) {
                                    changeState(65536, 1, 536870912);
                                }
                            }
                            if (isBackwardPressed()) {
                                if (actionId == 20 && !isOnGround()) {
                                    changeState(65536, 26, 536870912);
                                } else {
                                    setMirrored(!isMirrored());
                                }
                            }
                            break;
                        case 1:
                            if (tryAction()) {
                                return -99;
                            }
                            if (downPressed) {
                                activeKey = keyDown;
                                changeState(65536, 4, 536870912);
                                return -99;
                            }
                            if (isForwardPressed()) {
                                if (isBlocked()) {
                                    interact(-1, 0);
                                }
                                break;
                            }
                            if (isBackwardPressed()) {
                                if (isOnGround()) {
                                    setMirrored(!isMirrored());
                                    break;
                                }
                                return 65536;
                            }
                            // Speeds above 7680 on the ground switch to action 20 (65556).
                            // Otherwise the player returns to action 0 (65536).
                            if (isOnGround() && Math.abs(velX) > 7680) {
                                return 65556;
                            }
                            return 65536;
                        case 2:
                            if (tryAction()) {
                                return -99;
                            }
                            if (downPressed) {
                                activeKey = keyDown;
                                changeState(65536, 4, 536870912);
                                return -99;
                            }
                            // Action 2 ends into action 20 once forward is released, unless the
                            // diagonal up key that started it is still down.
                            if (!isForwardPressed() && (activeKey != keyUpLeft && activeKey != keyUpRight || !Engine.isKeyDown(activeKey))) {
                                return 65556;
                            }
                            return -99;
                        case 5:
                            {
                                updateCarry();
                                // activeKey == 0 means down was released. If checkCollision still
                                // reports a hit 3584 above, the crouch is kept and speed is held
                                // at 23040 or more in the facing direction. Otherwise the state
                                // moves on to action 6, with action 20 queued if the player is
                                // still moving.
                                if (activeKey == 0) {
                                    if (checkCollision(0, -3584)) {
                                        if (Math.abs(velX) < 23040) {
                                            velX = 23040;
                                            if (isMirrored()) {
                                                velX = -velX;
                                            }
                                        }
                                        break;
                                    }
                                    changeState(65536, 6, 536870912);
                                    if (velX != 0) {
                                        nextAction = 65556;
                                    }
                                }
                                break;
                            }
                        case 12:
                            if (!hasFlag(32)) {
                                return 65537;
                            }
                            if (!isForwardPressed()) {
                                return -101;
                            }
                            break;
                        case 18:
                            {
                                tryAction();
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
                                tryAction();
                                break;
                            }
                        // Action 55 tries an action and then falls through into the 56 handling.
                        case 55:
                            {
                                tryAction();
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
                                int baseX = this.posX;
                                int effectY = posY + bounds[1];
                                int effectX;
                                // The sign of counters[6] picks the edge: negative uses the left
                                // bound with effect 256, and otherwise the right bound with effect
                                // 257. The frame parity is passed through to the effect.
                                if (this.counters[6] < 0) {
                                    effectX = baseX + bounds[0];
                                } else {
                                    effectX = baseX + bounds[2];
                                    effectId = 257;
                                }
                                spawnEffect(effectId, ownerId, 3, 50, Engine.frameCounter % 2, effectX, effectY);
                                break;
                            }
                        case 401:
                            // Action 401 waits out isBusy, walks into action 402 (65938) on
                            // forward and turns on backward.
                            if (isBusy()) {
                                break;
                            }
                            if (isForwardPressed()) {
                                return 65938;
                            }
                            if (isBackwardPressed()) {
                                setMirrored(!isMirrored());
                            }
                            break;
                        case 402:
                            // Action 402 returns to 401 once it is no longer busy and forward is
                            // released.
                            if (isBusy() || isForwardPressed()) {
                                break;
                            }
                            return 65937;
                        case 408:
                            // Releasing forward returns action 401 (65937). While forward is held,
                            // speed is fixed at 23040 in the facing direction.
                            if (!isForwardPressed()) {
                                return 65937;
                            }
                            velX = 23040;
                            if (isMirrored()) {
                                velX = -velX;
                            }
                            break;
                        default:
                            break;
                    }
                    return -99;
                }
                if (category == 131072) {
                    int startVelY = this.velY;
                    // A new jump cannot start during power-up 1, during a shooting action, or
                    // while controlFlags bit 2 is set. The jump history is cleared on each start.
                    if (!hasPowerUp(1) && actionId != 9 && actionId != 27 && actionId != 53 && actionId != 54 && (controlFlags & 2) == 0) {
                        if (upPressed || Engine.isKeyPressed(6)) {
                            activeKey = upPressed ? keyUp : keyJump;
                            jumpHistoryCount = 0;
                            for (int index = jumpHistory.length - 1; index >= 0; index--) {
                                jumpHistory[index] = 0;
                            }
                            // A forward jump returns action 212 (131284), and a straight jump
                            // returns action 211 (131283).
                            if (isForwardPressed()) {
                                return 131284;
                            }
                            return 131283;
                        }
                        // A diagonal press sets facing from the key and always starts the forward
                        // jump.
                        if (upLeftPressed || upRightPressed) {
                            activeKey = upLeftPressed ? keyUpLeft : keyUpRight;
                            setMirrored(upLeftPressed);
                            jumpHistoryCount = 0;
                            for (int index = jumpHistory.length - 1; index >= 0; index--) {
                                jumpHistory[index] = 0;
                            }
                            return 131284;
                        }
                    }
                    if (queuedKey != 0 && !Engine.isKeyDown(queuedKey)) {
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
                            queuedKeyTime = Engine.time;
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
                                                setVelX(approach(velX, 71680, 0, false));
                                                break l5;
                                            }
                                            setVelX(approach(velX, 71680, 0, true));
                                            break l5;
                                        case 211:
                                        case 212:
                                        case 213:
                                            if (isAttackPressed()) {
                                                if (specialWeapon) {
                                                    return category + 9;
                                                }
                                                if (!hasPowerUp(2) && !hasPowerUp(3)) {
                                                    return category + 27;
                                                }
                                                return category + (hasPowerUp(2) ? 53 : 54);
                                            }
                                            if (hasStatus(2048)) {
                                                applyGravity(491520);
                                            } else {
                                                applyGravity(-491520);
                                            }
                                            if (isForwardPressed()) {
                                                velX = approachFast(velX, 245760, 40960, isMirrored());
                                            } else if (isBackwardPressed()) {
                                                setMirrored(!isMirrored());
                                                turnedInAir = true;
                                            }
                                            // While the starting key is held, a velY that crosses
                                            // zero within one scaled 655360 step ends the rise in
                                            // action 216 (131288).
                                            if (activeKey != 0 && !hasPowerUp(3)) {
                                                if (hasStatus(2048)) {
                                                    if (startVelY >= 0 && this.velY - scaleByFrame(655360) <= 0) {
                                                        return 131288;
                                                    }
                                                    return -99;
                                                }
                                                if (startVelY <= 0 && this.velY + scaleByFrame(655360) >= 0) {
                                                    return 131288;
                                                }
                                                return -99;
                                            }
                                            // With the key released, horizontal speed is
                                            // approached toward 7680 against facing.
                                            if (activeKey == 0) {
                                                if (isMirrored()) {
                                                    setVelX(approach(velX, 7680, 0, false));
                                                    return -99;
                                                }
                                                setVelX(approach(velX, 7680, 0, true));
                                            }
                                            return -99;
                                        case 216:
                                        case 217:
                                            // Holding backward brakes by a scaled 90112 per frame.
                                            // When the speed would cross zero, the player turns
                                            // and stops instead.
                                            if (isBackwardPressed()) {
                                                if (isMirrored()) {
                                                    velX += scaleByFrame(90112);
                                                    if (velX > 0) {
                                                        setMirrored(!isMirrored());
                                                        velX = 0;
                                                    }
                                                } else {
                                                    velX -= scaleByFrame(90112);
                                                    if (velX < 0) {
                                                        setMirrored(!isMirrored());
                                                        velX = 0;
                                                    }
                                                }
                                            } else if (isForwardPressed() || upLeftHeld && isMirrored() || upRightHeld && !isMirrored()) {
                                                velX = approachFast(velX, 245760, 33280, isMirrored());
                                            }
                                            // The slowed fall needs queuedKey to be held and at
                                            // least one tick of Engine.time to have passed since
                                            // it was queued. Otherwise the action ends and returns
                                            // 131280 (category 131072, action 208).
                                            if (queuedKey != 0 && Engine.time - queuedKeyTime != 0L) {
                                                if (actionId == 216) {
                                                    if (hasStatus(2048)) {
                                                        applyGravity(606208);
                                                    } else {
                                                        applyGravity(-606208);
                                                    }
                                                } else if (hasStatus(2048)) {
                                                    applyGravity(655360);
                                                } else {
                                                    applyGravity(-655360);
                                                }
                                                if (hasStatus(2048)) {
                                                    if (this.velY < -2560) {
                                                        setVelY(-2560);
                                                    }
                                                    return -99;
                                                }
                                                if (this.velY > 2560) {
                                                    setVelY(2560);
                                                }
                                                return -99;
                                            }
                                            return 131280;
                                        case 218:
                                            break;
                                        case 220:
                                            {
                                                if (downHeld && !hasFlag(32768)) {
                                                    break;
                                                }
                                                interact(-1, 0);
                                                break;
                                            }
                                        case 221:
                                            // Action 221 applies weak gravity of 7680 and eases
                                            // horizontal speed.
                                            if (hasStatus(2048)) {
                                                applyGravity(-7680);
                                            } else {
                                                applyGravity(7680);
                                            }
                                            if (velX != 0) {
                                                velX = approach(velX, 4096, 5120, velX < 0);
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
                                                applyGravity(409600);
                                            } else {
                                                applyGravity(-409600);
                                            }
                                            // Vertical speed is capped at 46080 in the falling
                                            // direction, and the sign of the cap follows status
                                            // 2048.
                                            if (hasStatus(2048)) {
                                                if (this.velY < -46080) {
                                                    setVelY(-46080);
                                                }
                                            } else if (this.velY > 46080) {
                                                setVelY(46080);
                                            }
                                            if (isForwardPressed()) {
                                                velX = approach(velX, 163840, 40960, isMirrored());
                                            } else if (isBackwardPressed()) {
                                                setMirrored(!isMirrored());
                                            }
                                            // Action 405 is excluded here, so 403, 404 and 407
                                            // move to 405 (131477) once velY stops rising.
                                            if ((hasStatus(2048) ? this.velY <= 0 : this.velY >= 0)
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
                                        applyGravity(491520);
                                        if (this.velY < -35840) {
                                            setVelY(-35840);
                                        }
                                        return -99;
                                    }
                                    applyGravity(-491520);
                                    if (this.velY > 35840) {
                                        setVelY(35840);
                                    }
                                    return -99;
                                }
                                if (activeKey == 0 && actionId == 205) {
                                    if (hasStatus(2048)) {
                                        setVelY(approach(this.velY, 40960, 0, true));
                                    } else {
                                        setVelY(approach(this.velY, 40960, 0, false));
                                    }
                                }
                            }
                            if (velX != 0) {
                                if (this.velY >= 0) {
                                    setVelX(approach(velX, 15360, 15360, false));
                                } else {
                                    setVelX(approach(velX, 15360, 56320, true));
                                }
                            }
                        }
                        if (downHeld) {
                            changeState(131072, 218, 0);
                            return -99;
                        }
                    }
                    if (hasStatus(2048)) {
                        setVelY(approach(this.velY, -491520, 2560, true));
                    } else {
                        setVelY(approach(this.velY, -491520, 2560, false));
                    }
                    // Actions 16 and 27 skip attacks, apex switching, jump hold, turning and the
                    // end-of-rise test.
                    if (actionId != 16 && actionId != 27) {
                        if (isAttackPressed()) {
                            if (specialWeapon) {
                                return category + 9;
                            }
                            if (!hasPowerUp(2) && !hasPowerUp(3)) {
                                return category + 27;
                            }
                            return category + (hasPowerUp(2) ? 53 : 54);
                        }
                        int peakReached;
                        // This can only fire once the queued key has been down for more than 200
                        // time units. peakReached is 1 when velY either started the frame on the
                        // rising side and will reach or pass zero within one scaled 655360 step,
                        // or was already at or past zero. The comparison mirrors when status 2048
                        // inverts gravity.
                        if ((actionId == 206 || actionId == 207 || actionId == 203 || actionId == 209) && queuedKey != 0 && Engine.time - queuedKeyTime > 200L
                                && !hasPowerUp(3) && (peakReached = hasStatus(2048) ? startVelY > 0 && this.velY - scaleByFrame(655360) <= 0 || startVelY <= 0 ? 1 : 0
                                : startVelY < 0 && this.velY + scaleByFrame(655360) >= 0 || startVelY >= 0 ? 1 : 0) != 0) {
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
                                setVelY(approach(this.velY, 81920, 104960, false));
                            } else {
                                setVelY(approach(this.velY, 81920, 104960, true));
                            }
                        }
                        if (isForwardPressed()) {
                            velX = approachFast(velX, 245760, 40960, isMirrored());
                        } else {
                            boolean backward;
                            // With controlFlags bit 2 set, a diagonal key held against the facing
                            // also counts as backward.
                            if (!(backward = isBackwardPressed()) && (controlFlags & 2) != 0) {
                                backward = !isMirrored() && (upLeftHeld || downLeftHeld) || isMirrored() && (upRightHeld || downRightHeld);
                            }
                            if (backward) {
                                setMirrored(!isMirrored());
                                velX = 0;
                                turnedInAir = true;
                            }
                        }
                        // Actions 206, 207, 203 and 215 move to 208 (131280) once vertical speed
                        // stops rising.
                        if ((hasStatus(2048) ? this.velY <= 0 : this.velY >= 0)
                                && (actionId == 206 || actionId == 207 || actionId == 203 || actionId == 215)) {
                            return 131280;
                        }
                    }
                    return -99;
                }
                if (category == 458752) {
                    // While breath remains, each 2000 units of actionTimer spawn one bubble
                    // effect, with the effect chosen by facing.
                    if (breathSupply > 0) {
                        while (actionTimer >= 2000) {
                            actionTimer -= 2000;
                            breathSupply--;
                            breathSupply++;
                            int offset = 0;
                            int effectId = 264;
                            if (isMirrored()) {
                                effectId = 265;
                            }
                            spawnEffect(effectId, ownerId, 31, 0, 0, 0, 0);
                        }
                    } else if (actionTimer >= 10000) {
                        while (actionTimer >= 10000) {
                            actionTimer -= 10000;
                            lives--;
                            if (lives < 0) {
                                sendEvent(this, 15, 0);
                                return -99;
                            }
                        }
                    }
                    // In actions 321 and 325, forward and backward also accept the diagonal up key
                    // and a fresh left or right press, read relative to the facing.
                    if (actionId == 321 || actionId == 325) {
                        boolean forward = isForwardPressed();
                        boolean backward = isBackwardPressed();
                        boolean mirrored = isMirrored();
                        if (!forward) {
                            forward = mirrored && (upLeftPressed || Engine.isKeyPressed(keyLeft)) || !mirrored && (upRightPressed || Engine.isKeyPressed(keyRight));
                        }
                        if (!backward) {
                            backward = !mirrored && (upLeftPressed || Engine.isKeyPressed(keyLeft)) || mirrored && (upRightPressed || Engine.isKeyPressed(keyRight));
                        }
                        if (forward) {
                            velX = approach(velX, 163840, 30720, isMirrored());
                        } else {
                            if (backward) {
                                changeState(458752, 322, 0);
                                return -99;
                            }
                            // With no input, speed decays by a scaled 20480 per frame and is
                            // clamped at zero, never reversing.
                            if (velX < 0) {
                                velX += scaleByFrame(20480);
                                if (velX > 0) {
                                    velX = 0;
                                }
                            } else {
                                velX -= scaleByFrame(20480);
                                if (velX < 0) {
                                    velX = 0;
                                }
                            }
                        }
                        // Up keys and down keys steer vertical speed. With neither held, an action
                        // key moves to state 326, and otherwise vertical speed decays to zero.
                        if (!upHeld && !upLeftHeld && !upRightHeld) {
                            if (!downHeld && !downLeftHeld && !downRightHeld) {
                                if (!actionHeld && !actionPressed) {
                                    if (this.velY < 0) {
                                        this.velY += scaleByFrame(20480);
                                        if (this.velY > 0) {
                                            this.velY = 0;
                                        }
                                    } else {
                                        this.velY -= scaleByFrame(20480);
                                        if (this.velY < 0) {
                                            this.velY = 0;
                                        }
                                    }
                                } else {
                                    changeState(458752, 326, 0);
                                }
                            } else {
                                this.velY = approach(this.velY, 163840, 20480, false);
                            }
                        } else {
                            this.velY = approach(this.velY, 163840, 20480, true);
                        }
                        // Action 325 ends once the player moves, and action 321 ends once both
                        // speeds are zero.
                        if (actionId == 325 && (velX != 0 || this.velY != 0)) {
                            return -101;
                        }
                        if (actionId == 321 && velX == 0 && this.velY == 0) {
                            return -101;
                        }
                    }
                    if (actionId == 323) {
                        velX = approach(velX, 163840, 46080, isMirrored());
                        int effectX = this.posX;
                        int step;
                        if (isMirrored()) {
                            step = bounds[2];
                        } else {
                            step = bounds[0];
                        }
                        // The four effects start at posX and are spaced by one bound width. They
                        // spawn only if canSpawnEffects allows all four.
                        if (canSpawnEffects(ownerId, 31, 4)) {
                            for (int count = 0; count < 4; count++) {
                                spawnEffect(256, ownerId, 31, 4, 0, effectX, posY);
                                effectX += step;
                            }
                        }
                    }
                    if (actionId == 324) {
                        if (actionHeld || actionPressed) {
                            changeState(458752, 323, 0);
                        }
                        // The speed is eased to zero, and action 324 ends when it gets there. An
                        // action key instead restarts 323.
                        velX = approach(velX, 54613, 0, !isMirrored());
                        if (velX == 0) {
                            return -101;
                        }
                    }
                    if (actionId == 300 || actionId == 301 || actionId == 302) {
                        boolean forward = isForwardPressed();
                        boolean backward = isBackwardPressed();
                        boolean mirrored = isMirrored();
                        // Action 302 is the slow variant. It uses half the speed and acceleration,
                        // turns in place on backward, and ends when animFrame is -1.
                        int slow = actionId == 302 ? 1 : 0;
                        if (!forward) {
                            forward = mirrored && (upLeftPressed || Engine.isKeyPressed(keyLeft)) || !mirrored && (upRightPressed || Engine.isKeyPressed(keyRight));
                        }
                        if (!backward) {
                            backward = !mirrored && (upLeftPressed || Engine.isKeyPressed(keyLeft)) || mirrored && (upRightPressed || Engine.isKeyPressed(keyRight));
                        }
                        if (actionId == 303) {
                            forward = false;
                            backward = false;
                        }
                        if (forward) {
                            if (slow == 0) {
                                velX = approach(velX, 122880, 15360, isMirrored());
                            } else {
                                velX = approach(velX, 61440, 7680, isMirrored());
                            }
                        } else {
                            // In the fast variant, backward switches to action 303 after pushing
                            // once the opposite way.
                            if (backward) {
                                velX = 0;
                                if (slow == 0) {
                                    velX = approach(velX, 122880, 15360, !isMirrored());
                                    changeState(458752, 303, 0);
                                } else {
                                    velX = approach(velX, 61440, 7680, !isMirrored());
                                    setMirrored(!isMirrored());
                                }
                                return -99;
                            }
                            if (this.velY >= 0) {
                                velX = approach(velX, 4096, 0, !isMirrored());
                            }
                        }
                        if (velX != 0) {
                            if (slow != 0 && animator.animationId != 70) {
                                animator.play(70, -1);
                            }
                        } else if (slow != 0 && animator.animationId != 0) {
                            animator.play(0, -1);
                        }
                        if (slow != 0 && animFrame == -1) {
                            return -101;
                        }
                        if (!upPressed && !upLeftPressed && !upRightPressed) {
                            if (!downPressed && !downLeftPressed && !downRightPressed) {
                                // A small upward speed in the range (-2048, 0) is snapped to zero
                                // before easing.
                                if (this.velY < 0 && this.velY > -2048) {
                                    setVelY(0);
                                }
                                if (hasStatus(2048)) {
                                    setVelY(approach(this.velY, 15360, 20480, true));
                                } else {
                                    setVelY(approach(this.velY, 15360, 20480, false));
                                }
                                if (hasStatus(2048)) {
                                    if (this.velY <= 0 && this.velY >= 4096) {
                                        setVelY(4113);
                                    }
                                    setVelY(-this.velY);
                                } else if (this.velY >= 0 && this.velY <= 4096) {
                                    setVelY(4113);
                                }
                            } else {
                                // Pressing down first removes any upward speed. In the slow
                                // variant it also switches to state 4.
                                if (this.velY < 0) {
                                    this.velY = 0;
                                }
                                setVelY(approach(this.velY, 15360, 20480, false));
                                if (slow != 0) {
                                    changeState(458752, 4, 0);
                                }
                            }
                        } else {
                            // Pressing an up key approaches an upward speed of 245760 and forces
                            // action 301.
                            this.velY = approach(this.velY, 245760, 20480, true);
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
                            setVelY(approach(this.velY, 15360, 20480, true));
                        } else {
                            setVelY(approach(this.velY, 15360, 20480, false));
                        }
                        if (upHeld || downHeld || leftHeld || rightHeld || upLeftHeld || upRightHeld || downLeftHeld || downRightHeld) {
                            return -101;
                        }
                    }
                }
                if (category == 720896) {
                    // Here each 150 units take 4 off powerUpTimer. Action 555 is requested on
                    // every tick that leaves the timer at or below zero.
                    powerUpTickTime += Game.frameTime;
                    if (powerUpTimer > 0) {
                        while (powerUpTickTime >= 150) {
                            powerUpTickTime -= 150;
                            powerUpTimer -= 4;
                            if (powerUpTimer <= 0) {
                                changeState(720896, 555, 0);
                            }
                        }
                    }
                    switch (actionId) {
                        // Any horizontal input moves action 552 into 553.
                        case 552:
                            {
                                if (!isForwardPressed() && !isBackwardPressed()) {
                                    break;
                                }
                                changeState(720896, 553, 0);
                                break;
                            }
                        case 553:
                            if (isForwardPressed()) {
                                int push = 32768;
                                if (isOnGround()) {
                                    push = 32768;
                                }
                                // The push is applied in the facing direction, and the result is
                                // capped at 15360 while keeping the facing sign.
                                addVelX(isMirrored() ? -32768 : push);
                                if (Math.abs(velX) > 15360) {
                                    velX = 15360;
                                    if (isMirrored()) {
                                        velX = -velX;
                                    }
                                }
                                setAnimationState(1, 0);
                                break;
                            }
                            if (isBackwardPressed()) {
                                setMirrored(!isMirrored());
                                break;
                            }
                            velX = 0;
                            setAnimationState(0, 0);
                            break;
                        case 554:
                            {
                                int step = 0;
                                if (!isForwardPressed() && !isForwardHeld()) {
                                    if (!isBackwardPressed() && !isBackwardHeld()) {
                                        // With no horizontal input, friction of 81920 per frame
                                        // brings the speed to zero without crossing it. Backward
                                        // input turns the player around.
                                        if (velX < 0) {
                                            velX += 81920;
                                            if (velX > 0) {
                                                velX = 0;
                                            }
                                        } else {
                                            velX -= 81920;
                                            if (velX < 0) {
                                                velX = 0;
                                            }
                                        }
                                    } else {
                                        setMirrored(!isMirrored());
                                    }
                                } else {
                                    velX = approach(velX, 81920, 25600, isMirrored());
                                }
                                // Up and down swap easing direction when status 2048 inverts
                                // gravity.
                                if (!upHeld && !upLeftHeld && !upRightHeld) {
                                    if (!downHeld && !downLeftHeld && !downRightHeld) {
                                        if (hasStatus(2048)) {
                                            this.velY = approach(this.velY, 163840, 5120, true);
                                        } else {
                                            this.velY = approach(this.velY, 163840, 5120, false);
                                        }
                                    } else if (hasStatus(2048)) {
                                        this.velY = approach(this.velY, 81920, 25600, true);
                                    } else {
                                        this.velY = approach(this.velY, 81920, 25600, false);
                                    }
                                } else if (hasStatus(2048)) {
                                    this.velY = approach(this.velY, 81920, 25600, false);
                                } else {
                                    this.velY = approach(this.velY, 81920, 25600, true);
                                }
                                if (hasStatus(2048)) {
                                    applyGravity(655360);
                                    break;
                                }
                                applyGravity(-655360);
                                break;
                            }
                        default:
                            break;
                    }
                }
                if (category == 524288) {
                    updateCarry();
                    // Each action press while in action 45 adds 1000 to actionTimer.
                    if (actionId == 45 && actionPressed) {
                        actionTimer += 1000;
                    }
                }
                return -99;
            }
            updateLadder();
            return -99;
        }
        extraSwitchCount = 0;
        return -99;
    }
}
