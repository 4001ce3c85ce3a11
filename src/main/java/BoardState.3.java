/**
 * One board actor. The static fields hold game-wide state shared by every actor, such as the
 * player, the actor list, timers and combo and bonus values.
 */
final class BoardState {
  static BoardState head;

  static BoardState head2;

  int state = -1;

  int animFrame;

  int flags;

  int lives = 3;

  short[] attributes;

  int[] counters = new int[15];

  BoardState child;

  static BoardState player;

  static BoardState[] actors;

  static BoardState target;

  public static int currentIndex;

  public static BoardState currentActor;

  public static int frameTicks;

  public static boolean paused2;

  int posX;

  int posY;

  int velocity;

  int velocityY;

  int slot;

  int[] bounds = new int[4];

  static int[] buttonState = new int[4];

  public static boolean debugMode;

  public static boolean alerted;

  public static boolean hasSave;

  public static boolean disabled;

  public static int count;

  public static int[] ammoCounts = new int[10];

  public static int blinkTimer;

  public static boolean bonusReady;

  public static int comboCount;

  public static int bonus;

  public static short energy;

  static BoardState mainUnit;

  static int cameraX2;

  public int category;

  public int actionId;

  public int boundsRight;

  int facing;

  int deltaX;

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
    if (event == 2 && hasDataFlag(1) && other.state == 7)
      switch (this.state) {
        case 13:
          changeStateIndex(-1, 0);
          break;
        case 16:
          if (this.actionId != 1001 && this.actionId != 1002 && this.actionId != 1000
              && !actors[currentIndex].hasStatus(32)) {
            this.lives--;
            if (this.lives <= 0) {
              changeState(0, 1001, 0);
              this.flags &= 0xFFFFFFFE;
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
            // Inside this branch other.state is always 7, so this reduces to "other.actionId is
            // 2006 or 2002". Only in that case is the state-16 spawn skipped.
            boolean bool = !(other.state == 7 && (other.state != 7
                || (other.actionId != 2006 && other.actionId != 2002))) ? true : false;
            if (this.child != null && this.child.state == 84)
              bool = true;
            if (!bool)
              spawnNew(16, 0, this.posX, this.posY, 0, 0, 0);
            addQueuedSprite(256, -1, 3, 3, 0, this.posX,
                this.posY + rectCenterY(this.bounds));
            changeStateIndex(43778048, 0);
          }
          break;
        case 44:
          if (this.actionId != 2003 && this.actionId != 2004 && this.actionId != 2005) {
            changeStateIndex(2008, 0);
            break;
          }
          changeStateIndex(43778048, 0);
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
          if (hasFlag2(256)) {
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
          if (this.state == 10 && this.attributes[11] == 2)
            break;
          if (this.state == 10) {
            if (this.attributes[11] == 6) {
              if (actors[currentIndex].hasStatus(32)) {
                if (player.isMirrored() != isMirrored()) {
                  changeState(0, 38, 0);
                  break;
                }
              } else if (actors[currentIndex].actionId == 2001
                  && actors[currentIndex].isMirrored() != isMirrored()) {
                changeState(0, 38, 0);
                break;
              }
            }
            if (this.attributes[11] == 7 && this.actionId == 204)
              break;
          }
          // As above, other.state is 7 in this branch, so only actions 2006 and 2002 produce the
          // sprite instead of a state-16 spawn.
          if (other.state == 7 && (other.state != 7
              || (other.actionId == 2006 || other.actionId == 2002))) {
            addQueuedSprite(256, -1, 3, 3, 0, this.posX,
                this.posY + rectCenterY(this.bounds));
          } else {
            int j = this.posY;
            if (hasStatus(2048))
              j += rectHeight(this.bounds);
            BoardState boardState2 = spawnNew(16, 0, this.posX, j, 0, 0, 0);
            if (this.child != null && this.child.state == 15) {
              boardState2.child = this.child;
              this.child = null;
            }
          }
          changeStateIndex(43778048, 0);
          break;
      }
    else if (event == 13) {
      boolean bool = (other.state == 64 && other.actionId == 2002) || other.state == 77;
      if (this.state != 1 || !bool)
        return 1;
      other.counters[4] = 20;
      boolean bool1 = false;
      boolean bool2 = false;
      if (this.category == 720896 && (this.actionId == 550
          || this.actionId == 552 || this.actionId == 553))
        bool1 = true;
      if (this.category == 720896
          && (this.actionId == 551 || this.actionId == 554))
        bool2 = true;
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
      if (bool1) {
        if (arg == 0) {
          changeState(720896, 551, 0);
          return 1;
        }
      } else if (bool2 && arg == 1) {
        changeState(720896, 550, 0);
        return 1;
      }
      // Reached only when no action switch happened above. The sprite is queued and the bonus and
      // combo values are reset.
      addQueuedSprite(256, this.animFrame, 3, 5, 0, this.posX, this.posY);
      bonus = 0;
      comboCount = 128;
    }
    switch (this.state) {
      case 10:
        if (event == 12 || event == 11) {
          if (this.attributes[11] == 9 && this.actionId == 205)
            changeState(0, 206, 0);
          break;
        }
        if (event == 2 && other.state == 91) {
          this.lives = 0;
          changeState(0, 1002, 0);
          return 2;
        }
        if (event == 101 && this.child != null && this.child.state == 15)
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
            if (other.state == 81) {
              if (other.actionId == 2002) {
                changeState(65536, 49, 0);
                other.changeState(0, 2003, 0);
              }
              break;
            }
            if (isSpecialAction() && other.state == 84 && other.hasFlag2(256)) {
              other.clearFlag(256);
              other.lives--;
              other.changeState(0, 3004, 0);
              break;
            }
            if (other.state == 92)
              other.changeStateIndex(2004, 0);
            // Any of these conditions makes the hit have no effect on this actor.
            if ((other.state == 84 && (other.hasStatus(32)
                || other.actionId == 2029 || other.actionId == 2006
                || other.actionId == 2030 || other.actionId == 2007))
              || (other.state == 94 && (other.actionId == 2010
                || other.actionId == 2009 || other.actionId == 2011))
              || isDirection(1) || this.category == 327680
              || this.actionId == 16 || this.actionId == 39
              || blinkTimer != 0)
              break;
            if (alerted) {
              blinkTimer = 40;
              break;
            }
            if (other != null && other.state == 57
                && (other.actionId == 2003 || other.actionId == 2004 || other.actionId == 2005))
              break;
            boolean bool2 = (other != null && other.state == 57
                && other.actionId == 2006);
            if (bool2) {
              trySpawnProjectile();
              if (this.actionId == 43)
                return 1;
            }
            if ((bool2 || other.state == 74) && target != null
                && target.state == 67 && (target.actionId == 3000
                || target.actionId == 3007 || target.actionId == 3006))
              target.changeState(0, 3003, 0);
            if (other != null && other.state == 43) {
              if (other.actionId != 2000) {
                changeState(131072, 16, 0);
                addQueuedSprite(256, this.animFrame, 3, 19, 0, this.posX,
                    this.posY);
                // Integer division truncates, so a velocity of 4000 becomes 5000 and one of 3
                // stays at 3.
                this.velocity += this.velocity / 4;
              }
              break;
            }
            if (other != null && other.state == 16) {
              changeState(131072, 16, 0);
              break;
            }
            // j caps the scatter count at 10 and uses the lives before the hit. Lives above 20
            // lose 20 (35 becomes 15). Lives from 1 to 20 drop to 0 (7 becomes 0). Zero or less
            // becomes -1, which is the only value that takes the event-15 path below.
            if (blinkTimer == 0) {
              int j = 10;
              int n = this.lives;
              if (this.lives < 10)
                j = this.lives;
              if (this.lives > 20) {
                this.lives -= 20;
              } else if (this.lives > 0) {
                this.lives = 0;
              } else {
                this.lives = -1;
              }
              // A ready bonus cancels the loss and the scatter. n keeps the pre-hit value for
              // these restores.
              if (bonusReady) {
                this.lives = n;
                j = 0;
              }
              if (debugMode)
                this.lives++;
              if (bool2) {
                if (this.category != 524288)
                  this.lives = n;
                other.changeState(0, 2007, 0);
                other.flags &= 0xFFFFFF7F;
              }
              // Zero lives still counts as surviving. Only -1 goes to the event-15 handling below.
              if (this.lives >= 0) {
                blinkTimer = 40;
                spawnShot(22, -1, -1);
                if (this.category != 458752) {
                  if (bool2 && this.category != 524288) {
                    blinkTimer = 0;
                    // Knockback speed is 30720, doubled to 61440 for category 131072. The sign
                    // pushes this actor away from other's x.
                    int i2 = 30720;
                    if (this.category == 131072)
                      i2 <<= 1;
                    changeState(524288, 44, 0);
                    if (this.posX > other.posX) {
                      this.velocity = i2;
                    } else {
                      this.velocity = -i2;
                    }
                  } else {
                    if (bool2 && this.category == 524288)
                      addQueuedSprite(256, this.animFrame, 33, 9, 0, this.posX,
                          this.posY);
                    // boundsRight carries a category in its high 16 bits and an action in its low
                    // 16 bits. This enters action 556 unless it is already the current one.
                    if ((this.boundsRight & 0xFFFF0000) == 720896 && (this.boundsRight & 0xFFFF) != 556)
                      changeState(720896, 556, 0);
                    if (other != null && (other.state == 37 || other.state == 77)) {
                      changeState(131072, 39, 0);
                    } else if (other.state == 10 && other.attributes[11] == 7
                            && other.actionId == 204) {
                      changeState(131072, 39, 0);
                    } else {
                      changeState(131072, 16, 0);
                    }
                  }
                } else if (this.category == 458752 && isDirection(4)) {
                  changeState(720896, 556, 0);
                }
                // Scatters j items. counters[3] of each one starts at mediumOffset and steps by
                // twice the remaining width split over j-1 gaps. For example, a width of 90 and j
                // of 10 give a step of 180/9 = 20. With j of 1 the single item gets viewRight.
                // With j of 0 nothing is spawned.
                if (!bonusReady && isDirection(0) && this.category != 524288) {
                  i = Offsets.mediumOffset;
                  int i1 = 0;
                  int k = this.posX;
                  if (j > 1) {
                    i1 = (BaseCanvas.viewRight - Offsets.mediumOffset) * 2 / (j - 1);
                  } else {
                    i = BaseCanvas.viewRight;
                  }
                  for (int m = 0; m < j; m++) {
                    BoardState boardState1;
                    if ((boardState1 = spawnBomb(0, k, this.posY
                        + rectCenterY(this.bounds))).bounds[1] < this.bounds[1]) {
                      boardState1.posY += this.bounds[1] - boardState1.bounds[1];
                    }
                    boardState1.changeState(0, 2020, 0);
                    boardState1.velocity = 0;
                    boardState1.velocityY = -51200;
                    boardState1.counters[4] = 1;
                    if (hasStatus(2048)) {
                      boardState1.velocityY = -boardState1.velocityY;
                      boardState1.setStatus(2048);
                    }
                    if (Math.abs(boardState1.velocityY) < 2048) {
                      if (boardState1.velocityY > 0) {
                        boardState1.velocityY = 2048;
                      } else {
                        boardState1.velocityY = -2048;
                      }
                    }
                    boardState1.counters[3] = i;
                    i += i1;
                  }
                }
              } else {
                // Recursive call. It takes the state-1 event-15 branch for this same actor.
                handleEvent(this, 15, 0);
              }
              // The bonus is used up by one hit, except in category 524288.
              if (bonusReady && this.category != 524288)
                bonusReady = false;
              if (this.category != 524288 && !isDirection(0)
                  && !isDirection(1)) {
                GameScreen.autoFire = false;
                comboCount = 0;
                setDirection(0);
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
              int j = this.velocity;
              changeState(131072, 214, 0);
              count &= 0xFFFFFFFD;
              if (j == 0)
                this.velocity = 0;
              return 3;
            }
            break;
          case 15:
            if (this.category != 327680) {
              if (isDirection(1)) {
                setDirection(0);
                addQueuedSprite(256, -1, 3, 5, 0, this.posX, this.posY);
              }
              // The value is clamped at zero, so -1 lives stores 0.
              frameTicks = (this.lives >= 0) ? this.lives : 0;
              ammoCounts[1] = ammoCounts[1] - 1;
              player.changeState(327680, 28, 0);
              GameScreen.showMessage(0, 21);
            }
            break;
        }
        break;
      case 3:
        if (event == 100 || event == 101) {
          if (player.category == 327680)
            return 2;
          if (mainUnit == this)
            setActive(null);
        }
        break;
      case 21:
        if (event == 2) {
          if (this.actionId == 2002) {
            changeState(0, 2006, 0);
            this.facing &= 0xFFFFFFF0;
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
        setMode(8);
        this.posX = cameraX2 - 4096;
        this.velocity = 0;
        return 2;
      case 44:
        if (this.child != null && this.child.state == 44) {
          if (event == 100)
            setMode(4);
          if (event == 101)
            this.child.counters[0] = this.child.counters[0] - 1;
        }
        if (this.actionId != 2003 && this.actionId != 2004 && this.actionId != 2005)
          changeStateIndex(2008, 0);
        break;
      case 47:
        if (this.child != null && this.child.state == 15) {
          if (event == 100)
            setMode(4);
          if (event == 101)
            this.child.counters[0] = this.child.counters[0] - 1;
        }
        break;
      case 52:
        if (event == 9 && this.attributes[9] == 0) {
          if (other.state == 11)
            return 1;
          // The new counters[1] is old + im, or 3*im when other.deltaX differs from its animFrame.
          // attributes[8] must convert to a nonzero pixel count, because it is the divisor.
          int i1 = this.counters[1];
          int k = BaseCanvas.scaleOf(3);
          int m = this.counters[0];
          int j = this.posX
              + BaseCanvas.scaleBy(3072, BaseCanvas.angleOf(m));
          int im = (other.posX - j) * k
              / BaseCanvas.toPixels(this.attributes[8]);
          if (other.deltaX != other.animFrame)
            i1 = im << 1;
          this.counters[1] = i1 + im;
        }
        break;
      case 60:
        if (event == 100 || event == 101) {
          int i1 = this.attributes[8];
          int k = 0;
          BoardState boardState;
          // Uses counters[3] up to counters[2 + attributes[8]], so attributes[8] must be at most
          // 12 with 15 counters.
          while (k < i1) {
            if ((boardState = findCachedFrame(this.counters[3 + k], false)) != null)
              boardState.deactivate(true);
            k++;
          }
        }
        break;
      case 7:
        if (event == 7) {
          i = 1;
          if (other.state == 29 || other.state == 57 || other.state == 74)
            i = 2;
          int j = this.posX;
          int k = this.posY;
          int i1 = 256;
          // The sprite's 256/257 choice follows this actor's mirroring while the bonus is ready,
          // and the player's mirroring otherwise.
          if (bonusReady) {
            if (isMirrored())
              i1 = 257;
          } else if (player.isMirrored()) {
            i1 = 257;
          }
          addQueuedSprite(i1, -1, 3, i, 0, j, k);
          if (i == 2)
            changeState(0, 0, 0);
        }
        break;
      case 28:
        if (event == 9 && this.actionId == 2000 && other.state == 1) {
          changeStateIndex(-1, 0);
          int k = this.attributes[8];
          BoardState boardState;
          // A negative attributes[8] means there is no linked frame to update.
          if (k >= 0 && (boardState = findCachedFrame(k, true)) != null
              && boardState.actionId == 2005)
            boardState.changeState(0, 2003, 0);
        }
        break;
      case 67:
        if (event == 2 && other.state == 57)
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
        if (event == 2 && other.state != 7 && this.actionId != 2001
            && this.actionId != 1002 && this.counters[11] == 0) {
          addQueuedSprite(264, this.animFrame, 3, 40, 0, 0, 0);
          this.lives--;
          if (this.lives > 0) {
            this.counters[11] = 40;
            break;
          }
          changeState(0, 1002, 0);
        }
        break;
      case 78:
        if (other.state == 7 && event == 2)
          changeState(0, 2001, 0);
        break;
      case 84:
        if (other != null && (other.state == 16 | other.state == 1) && hasFlag2(256)) {
          this.lives--;
          changeState(0, 3004, 0);
          if (other.state == 16)
            other.changeState(0, 1001, 0);
        }
        break;
      case 90:
        if (other.state == 1 && this.actionId == 2003) {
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
        if (other != null && other.state == 16
            && this.attributes[7] == 2) {
          this.lives--;
          changeState(0, 2014, 0);
          other.changeState(0, 1001, 0);
        }
        break;
      case 16:
        if (event == 101 && this.child != null && this.child.state == 15)
          this.child.counters[0] = this.child.counters[0] - 1;
        break;
      case 11:
        if (this.child != null && this.child.state == 15 && (event == 101 || event == 100))
          this.child.counters[0] = this.child.counters[0] - 1;
        // Grid spawner with attributes[8] columns and attributes[9] rows. Cell (0,0) is this
        // actor, and counters[0] counts the copies made so far. Each call spawns exactly one new
        // cell and returns 1. For example, 3 columns by 2 rows give 5 copies over 5 calls. The
        // call after the last copy clears both sizes and returns 2.
        if (event == 10 && arg == 0) {
          int j = this.attributes[8];
          int k = this.attributes[9];
          short n = this.attributes[3];
          int m = 0;
          for (i = 0; i < k; i++) {
            short i2 = this.attributes[2];
            for (int im = 0; im < j; im++) {
              if (i != 0 || im != 0) {
                if (this.counters[0] == m) {
                  BoardState boardState;
                  this.counters[0] = this.counters[0] + 1;
                  // The copy clears the 0x1000 bit of attributes[4] and zeroes the sizes, so
                  // copies never spawn their own grids.
                  short[] arrayOfShort = new short[this.attributes.length];
                  System.arraycopy(this.attributes, 0, arrayOfShort, 0,
                      this.attributes.length);
                  arrayOfShort[4] = (short)(arrayOfShort[4] & 0xFFFFEFFF);
                  arrayOfShort[2] = (short)i2;
                  arrayOfShort[3] = (short)n;
                  arrayOfShort[8] = 0;
                  arrayOfShort[9] = 0;
                  if ((boardState = spawnFromData(arrayOfShort, 11, arrayOfShort[6], BaseCanvas
                    .toPixels(arrayOfShort[2]), BaseCanvas
                    .toPixels(arrayOfShort[3]), arrayOfShort[4])) != null) {
                    boardState.attributes[4] = (short)(boardState.attributes[4] & 0xFFFFBFFF);
                    boardState.clearStatus(16384);
                  }
                  // No sprite is queued when the actor triggers itself.
                  if (other != this)
                    addQueuedSprite(256, this.animFrame, 6, 6, 0,
                        BaseCanvas.toPixels(i2),
                        BaseCanvas.toPixels(n));
                  return 1;
                }
                m++;
              }
              // Across a row x moves by attributes[10] + attributes[12] and y by attributes[13].
              // Each row restarts y at attributes[3] + row * attributes[11].
              i2 += this.attributes[10];
              i2 += this.attributes[12];
              n += this.attributes[13];
            }
            n = (short)(this.attributes[3] + (i + 1) * this.attributes[11]);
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
}
