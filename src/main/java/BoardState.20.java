/**
 * One board actor: per-instance position, hit box, animation and life fields, plus static state
 * shared by all actors, such as the player, the actor table and the timers.
 */
final class BoardState
{
    static BoardState head;
    static BoardState head2;
    /**
     * Starts at -1, so a new actor matches none of the state numbers tested in resolveInteraction
     * or applyEffect.
     */
    int state = -1;
    int animFrame;
    int flags;
    /**
     * The life checks below treat 1 or less as the last hit and 0 or less as spent.
     */
    int lives = 3;
    short[] attributes;
    int[] counters = new int[15];
    static BoardState player;


    static BoardState[] actors;
    public static int currentIndex;
    public static BoardState currentActor;
    int posX;
    int posY;
    int velocity;
    int offsetX2;
    int offsetY;
    int rotation;
    /**
     * Indexes 0 and 2 hold x values and 1 and 3 hold y values; the offset shifts in
     * resolveInteraction rely on this layout.
     */
    int[] bounds = new int[4];
    static int[] buttonState = new int[4];
    public static boolean hasSave;
    public static int countdown;
    public static int blinkTimer;
    public static BoardState lastTarget = null;


    public static boolean boardFull;
    public static int[][] grid;
    public int category;
    public int actionId;
    public int[] frameOffsets;
    public int frameIndex;
    public int cooldown;
    int deltaX;


    /**
     * Handles contact/collision events between this actor and another actor.
     */
    private int resolveInteraction(BoardState other, int unused, int interactFlags, int extraArg, boolean allowPush) {
        boolean isOurAttack = this.state == 1;
        boolean hasContactFlag = (interactFlags & 0x2) != 0;
        boolean hasDamageFlag = (interactFlags & 0x8) != 0;

        // Actors in state 72 or 84 stop here with 1. An actor in state 21 gets the same event but
        // falls through to the checks below.
        if (isOurAttack && (hasContactFlag || hasDamageFlag)
                && (other.state == 21 || other.state == 72 || other.state == 84)
                && (hasDamageFlag || this.isSpecialAction())) {
            other.handleEvent(this, 2, 0);
            if (other.state == 72 || other.state == 84) {
                return 1;
            }
        } else if (isOurAttack && hasContactFlag && other.state == 84) {
            if (this.actionId != 16) {
                if (blinkTimer == 0 && other.actionId != 3004 && other.hasFlag2(0x100)) {
                    other.handleEvent(this, 2, 0);
                    return player.handleEvent(other, 8, interactFlags);
                }
            }
            return 4;
        }

        // This is the only path that returns 3, and it needs allowPush.
        if (isOurAttack && hasContactFlag && other.state == 90 && this.isSpecialAction()
                && allowPush) {
            other.handleEvent(this, 2, 0);
            changeState(0x20000, 215, 0);
            setDrawY(-107520);
            return 3;
        }

        if (this.state == 70 && other.state == 16) {
            return 4;
        }

        if (isOurAttack && other.state == 71) {
            if (this.actionId != 16) {
                if (blinkTimer == 0) {
                    handleEvent(other, 2, 0);
                }
            }
            return 1;
        }

        int verticalState = this.state;
        int verticalAlign = 0;
        // verticalAlign is 1 only in state 67. It lets a state-67 actor open a state-86 actor as
        // an attack would, and it also marks this actor with 0x100.
        if (verticalState == 67) {
            verticalAlign = 1;
        }

        if (other.state == 86) {
            boolean canActivate = isOurAttack || verticalAlign != 0;
            if (canActivate && hasContactFlag && other.actionId == 3000) {
                if (verticalAlign != 0) {
                    this.setFlag(0x100);
                }

                other.changeState(0, 3001, 0);
            }
        }

        if (other.state == 59) {
            // Only touches with no 0x2 or 0x8 bit but with a 0x1 or 0x4 bit go through this
            // overlap test.
            boolean noAttackFlags = (interactFlags & 0xA) == 0;
            boolean hasBasicFlags = (interactFlags & 0x5) != 0;
            if (noAttackFlags && hasBasicFlags) {
                // Shift both hit boxes by their offsets before testing for overlap
                int[] boundsPlayer = offsetRectToScreen(this.bounds);
                // For example, bounds {-8, -16, 8, 0} with offsetX2 10 and offsetY 5 become {2,
                // -11, 18, 5}.
                boundsPlayer[0] += offsetX2;
                boundsPlayer[2] += offsetX2;
                boundsPlayer[1] += offsetY;
                boundsPlayer[3] += offsetY;
                // The other actor's bounds array is shifted in place. updateClipRect runs before
                // the early return, so it runs whether or not the boxes overlap.
                other.bounds[0] += other.offsetX2;
                other.bounds[2] += other.offsetX2;
                other.bounds[1] += other.offsetY;
                other.bounds[3] += other.offsetY;
                boolean separated = !other.overlapsRect(boundsPlayer);
                other.updateClipRect();
                if (separated) {
                    return 4;
                }
            }
        }

        if (other.state == 81
                && isOurAttack && other.actionId == 2002) {
            handleEvent(other, 2, 0);
            return 1;
        }

        boolean shouldHandle = false;
        if (isOurAttack && hasContactFlag) {
            if(other.hasDataFlag(0x10) && other.state != 40) {
                shouldHandle = true;
            } else if(other.state == 57&& other.actionId == 2004)
                shouldHandle = true;
        }

        if (shouldHandle) {
            if (other.state == 16 && (this.isDirection(1) || player.isSpecialAction())) {
                if (other.actionId != 1002 && other.actionId != 1001) {
                    other.changeState(0, 1002, 0);
                }
                return 4;
            } else if (other.state == 13 && other.actionId != 1002 &&
                    player.isSpecialAction() &&
                    player.category == 0x20000) {
                other.changeState(0, 1005, 0);
                // The event source here is the actor at currentIndex, not this.
                other.handleEvent(BoardState.actors[BoardState.currentIndex], 2, 0);
                this.processContact(other, 5, 8, 0, 0, allowPush);
                return 1;
            } else {
                handleEvent(other, 6, interactFlags);
                return 1;
            }
        }

        // These are captured before anything below changes the other actor. The later switch and
        // the state-14/70 checks therefore see its state as it was on entry.
        int hitState = other.state;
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
            if (this.state == 44 || this.state == 90 || this.state == 91 || this.state == 92) {
                immuneCondition11 = 0;
            } else {
                immuneCondition11 = 1;
            }
        } else if (this.state == 43) {
            immuneCondition11 = 1;
        }

        boolean immunityFlag10 = this.hasDataFlag(0x400);
        if (hitState != 16 && hitState != 59) {
            immuneCondition11 = 0;
        }

        if (interacts != 0 || immuneCondition11 != 0) {
            // This local hides the static field player; BoardState.player is spelled out wherever
            // the shared actor is meant. The local starts as the other actor and becomes this one
            // when immuneCondition11 applies to a damaging touch.
            BoardState player = other;
            if (immuneCondition11 != 0) {
                // No damage bit, and either no 0x1/0x4 bit or a stationary other actor, counts as
                // a harmless touch.
                if (!hasDamageFlag && ((interactFlags & 0x5) == 0 || other.velocity == 0)) {
                    if (this.state == 84 || this.state == 94) {
                        return 4;
                    }

                    // && binds tighter than ||. The null check guards only the frameOffsets test,
                    // and frameIndex + 6 must be inside frameOffsets.
                    if ((this.frameOffsets != null && (this.frameOffsets[frameIndex + 6] & 0x80) != 0 || this.state == 43 && this.velocity != 0) && other.state == 16) {
                        // advanceState runs only with the other actor left of a mirrored actor or
                        // right of an unmirrored one.
                        if (other.posX < this.posX && this.isMirrored() || other.posX > this.posX && !this.isMirrored()) {
                            this.advanceState();
                        }
                    }

                    return 1;
                }

                player = this;
                if (this.state == 43) {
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
            } else if (player.lives > 0) {
                if (interacts != 0 && this.isDirection(1)) {
                    player.lives = 0;
                    player.changeState(0, 1002, 0);
                    return 1;
                } else {
                    if (player.state == 10) {
                        if (player.attributes[11] == 2) {
                            // attributes[12 + lives - 1] picks a value per remaining life; with 3
                            // lives it reads attributes[14]. The spawn height is posY + bounds[1]
                            // - 4096.
                            BoardState.spawnBomb(player.attributes[12 + (player.lives - 1)], player.posX, player.posY + player.bounds[1] - 4096);
                            player.changeState(0, 203, 0);
                        }

                        if (player.attributes[11] == 3) {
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

                        if (player.attributes[11] == 7 && player.actionId == 204) {
                            if (isOurAttack && this.actionId != 16 && this.actionId != 39) {
                                if (blinkTimer == 0) {
                                    handleEvent(other, 2, 0);
                                    return 1;
                                }
                            }
                        }
                    }

                    if (player.state == 64) {
                        if (isOurAttack && this.actionId != 16) {
                            if (blinkTimer == 0) {
                                handleEvent(player, 13, 0);
                            }
                        }

                        return 1;
                    } else if (player.state == 40) {
                        if (boardFull) {
                            return 1;
                        } else if (isOurAttack && player.actionId == 2005 && !this.isSpecialAction()) {
                            handleEvent(other, 6, interactFlags);
                            return 1;
                        } else {
                            // Action 2005 forces the last-life path. Lives are not decremented in
                            // this branch.
                            if (player.actionId == 2005) {
                                player.lives = 1;
                            }

                            if (player.lives <= 1) {
                                BoardState.spawnBomb(player.attributes[11], player.posX, player.posY + player.bounds[1] - 4096);
                                player.changeState(0, 1002, 0);
                            } else {
                                player.changeState(0, 2004, 0);
                            }

                            if (isOurAttack) {
                                return BoardState.player.handleEvent(player, 8, interactFlags);
                            } else {
                                return 1;
                            }
                        }
                    } else if (!isOurAttack || this.category != 0xB0000 && !this.isDirection(4)) {
                        if (immunityFlag10 && other.state == 16) {
                            handleEvent(other, 2, 0);
                            return 4;
                        } else {
                            // The immunity rules below may then zero lives outright. When the
                            // target is this actor and it is not in state 59, a state-16 attacker
                            // takes it to 0.
                            --player.lives;
                            if (immuneCondition11 != 0) {
                                if (other.state == 16) {
                                    if (player.state == 16) {
                                        other.changeState(0, 1002, 0);
                                    }

                                    if (player.state != 59) {
                                        player.lives = 0;
                                    }
                                } else if (other.state == 59) {
                                    player.lives = 0;
                                }
                            }

                            if (player.lives <= 0) {
                                player.changeState(0, 1002, 0);
                                player.setStatus(4);
                                if (player.state != 16 && player.state != 13) {
                                    spawnShot(21, -1, -1);
                                }
                            }

                            // Without our attack there is no return here, so the later state
                            // checks still run.
                            if (isOurAttack) {
                                return BoardState.player.handleEvent(player, 8, interactFlags);
                            }
                        }
                    } else {
                        handleEvent(other, 2, 0);
                        return 1;
                    }
                }
            }
        }

        if (this.state == 11 && this.actionId == 2020) {
            if (hasContactFlag) {
                this.changeState(0, 2023, 0);
            }
        }

        // Second pass for attacks, keyed on the other actor's captured state.
        if (this.state == 1) {
            switch (hitState) {
                case 3:
                case 59:
                    this.setStatus(0x20000);
                    if (this.handleContact(other, contactSide(interactFlags))) {
                        return 1;
                    }
                    break;
                case 7:
                    if (hasContactFlag) {
                        if (hitAction == 2008 || hitAction == 2009 || hitAction == 2010 || hitAction == 2011) {
                            if (!this.hasFlag(2)) {
                                this.handleEvent(this, 6, interactFlags);
                                // Only actions 2008 and 2010 advance, to 2009 and 2011, and only
                                // while deltaX differs from the other actor's animFrame.
                                if (this.deltaX != other.animFrame && (hitAction == 2008 || hitAction == 2010)) {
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
                    if (this.handleContact(other, contactSide(interactFlags))) {
                        return 1;
                    } else {
                        if (this.isDirection(1)) {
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
                    if (this.category == 0x70000 && this.isDirection(5)) {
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
        } else if (this.state == 7) {
            if (hitState == 7) {
                return 4;
            }

            this.handleEvent(other, 7, 0);
        } else if (this.state == 44) {
            if (hitState == 16) {
                if (this.actionId == 2003 || this.actionId == 2004 || this.actionId == 2005) {
                    changeStateIndex(43778048, 0);
                    addQueuedSprite(256, -1, 3, 2, 0, other.posX, other.posY);
                } else {
                    this.handleEvent(other, 2, 0);
                    return 4;
                }
            }
        } else if (this.state == 74) {
            if (hitState == 1) {
                if (other.actionId != 16) {
                    if (BoardState.blinkTimer == 0) {
                        other.handleEvent(other, 2, 0);
                    }
                }
            } else if (other.hasDataFlag(0x1)) {
                this.handleEvent(other, 2, 0);
            }
        } else if (this.state == 30) {
            if (this.actionId == 2000) {
                this.changeState(0, 2002, 0);
            }
        } else if (this.state == 91) {
            if (this.actionId == 2001 || this.actionId == 2002) {
                if (other.state == 16 && other.actionId != 1002 && other.actionId != 1001) {
                    other.changeState(0, 1002, 0);
                }
            }
        } else if (this.state == 92) {
            if (this.actionId == 2003 && other.state == 16) {
                this.changeState(0, 2005, 0);
            }
        }

        // States 14 and 70 are handled the same way. The other actor's index changes on contact
        // while this actor's offsetY is positive. The shared player changes only when this actor
        // is attacking.
        if (hitState == 14) {
            if (hitAction == 0) {
                if (hasContactFlag) {
                    if (this.offsetY > 0) {
                        other.changeStateIndex(-1, 0);
                        if (this.state == 1) {
                            BoardState.player.changeState(0x30000, 10, 0);
                        }
                    }
                }
            }
        } else if (hitState == 70) {
            if (hitAction == 0) {
                if (hasContactFlag) {
                    if (this.offsetY > 0) {
                        other.changeStateIndex(-1, 0);
                        if (this.state == 1) {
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
        int otherAction;
        otherAction = other.actionId;
        int otherState = other.state;
        if (this.state == 1) {
            // This cooldown value is checked before canInteract and ends the call at once.
            if (other.cooldown == -10003) {
                other.changeStateIndex(-1, 0);
                return;
            }
            if (canInteract(other, mode)) {
                // Directions 1 and 5 take every life unless the target is in state 36 or 37. Flag
                // 0x80 turns the hit into a queued sprite and applyFlags(4) instead.
                if (this.isDirection(1) || this.isDirection(5)) {
                    if (other.state != 36 && other.state != 37) {
                        if ((other.flags & 0x80) != 0) {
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
                // lastTarget stops the same state-63 actor from retriggering action 500 on
                // repeated contact until another actor is recorded.
                if (BoardState.lastTarget != other) {
                    this.changeState(0x90000, 500, 0);
                    // The mirror setting is taken from the other actor's attributes[8].
                    this.setMirrored(other.attributes[8] == 1);
                    BoardState.lastTarget = other;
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
        if (this.state == 7) {
            if (this.actionId == 2000 || this.actionId == 2006) {
                if (other.state == 21 ||
                        (other.hasDataFlag(0x401) && !other.hasDataFlag(0x200))) {
                    other.handleEvent(this, 2, 0);
                    this.handleEvent(other, 7, 0);
                    return;
                }
            }
            return;
        } else if (this.state == 57) {
            if (other.state == 57) {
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
            if (other.state == 67) {
                if (this.counters[0] == 1) {
                    this.changeState(0, 2007, 0);
                    other.handleEvent(this, 2, 0);
                    return;
                }
            }
            if (other.state == 71) {
                this.changeState(0, 2007, 0);
                return;
            }
            return;
        } else if (this.state == 67) {
            if (other.state == 1) {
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
        } else if (this.state == 91) {
            if (otherState == 10) {
                // Any velocity that is zero or negative sets countdown to 1.
                if (this.velocity > 0) {
                    BoardState.countdown = 0;
                } else {
                    BoardState.countdown = 1;
                }
                BoardState.hasSave = true;
                other.handleEvent(this, 2, 0);
                return;
            }
            return;
        } else if (this.state == 74) {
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

}
