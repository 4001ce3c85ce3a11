final class BoardState {
   public static int comboCount;
   public static int currentAction;
   static BoardState head;
   static BoardState head2;
   static BoardState mainUnit;
   static BoardState player;
   static int cameraX2;
   static int cameraY2;
   static boolean cameraLocked;
   static int cameraDelay;
   BoardState next;
   BoardState next2;
   BoardState child;
   int state = -1;
   int animFrame;
   public int actionId;
   int lives = 3;
   public int cooldown;
   int posX;
   int posY;
   int velocity;
   int velocityY;
   int slot;
   int[] bounds = new int[4];
   int timer;
   static int[] buttonState = new int[4];
   static int[] collisionBuffer = new int[4];
   short[] attributes;
   int[] counters = new int[15];
   SoundPlayer animator2;
   public int boundsRight;
   public static int animAttackState = 2;
   public static int animDeadState = 6;
   public static boolean soundOn;
   public static boolean canShoot;
   public static boolean enabled;
   public static int activeCount;
   public static BoardState currentActor;
   public static BoardState cameraTarget;
   public static boolean paused2;
   public int buildVersion;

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
         if (other.state == 10) {
            ++shotCount;
         }

         if (other.state == 56 || other.state == 42) {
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
      int spawnCount = readByte(this.counters[6], 1);
      int spawnLimit = readByte(this.counters[6], 0);
      int[] targetX = newIntBuffer(6);
      int[] targetY = newIntBuffer(6);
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
         // animFrame is stored, so later calls look up the same object instead of spawning again.
         if (this.attributes[12] < 0) {
            data[8] = (short)this.animFrame;
            data[7] = 0;
            marker = spawnFromData(data, 94, 14, this.posX, this.posY, 64);
            this.attributes[12] = (short)marker.animFrame;
         } else {
            marker = findCachedFrame(this.attributes[12], true);
         }

         marker.changeStateIndex(2002, 0);
         if (!this.hasFlag2(256) && (summoning || this.actionId == 2043 || this.actionId == 2002) && this.actionId != 2027 && minionCount > 0) {
            marker.posX = this.posX;
            marker.posY = this.posY;
            marker.changeStateIndex(2001, 0);
         }
      } else if (riding) {
         short[] data = new short[9];
         if (this.attributes[14] < 0) {
            data[8] = (short)this.animFrame;
            data[7] = 2;
            lowerPart = spawnFromData(data, 94, 5, this.posX, this.posY, 64);
            this.attributes[14] = (short)lowerPart.animFrame;
         } else {
            lowerPart = findCachedFrame(this.attributes[14], true);
         }

         if (this.attributes[13] < 0) {
            data[8] = (short)this.animFrame;
            data[7] = 1;
            upperPart = spawnFromData(data, 94, 7, this.posX, this.posY, 64);
            this.attributes[13] = (short)upperPart.animFrame;
         } else {
            upperPart = findCachedFrame(this.attributes[13], true);
         }

         // stack the upper part on the lower part, which stands on the ground
         this.posX = mainUnit.posX + this.bounds[2];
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
            cameraDelay = 8192;
         } else {
            cameraDelay = 0;
         }
      }

      switch(this.actionId) {
      case 3004:
         this.setFlag(256);
         // Older buildVersion values skip this action.
         if (buildVersion <= 660) {
            return -99;
         }

         if (this.boundsRight < 2062) {
            if (this.lives <= 0) {
               int exitX = mainUnit.posX - 120;
               if (this.isMirrored()) {
                  exitX = mainUnit.posX + 61440 + 120;
               }

               // exitX lies 120 units beyond the left edge, or beyond mainUnit.posX + 61440 when
               // mirrored. 61440 is 240 << 8, the same 240 that bounds tileX in fillTerrain.
               if (approach(76800, exitX, this.posY)) {
                  ObjectTable.getActiveObject(this.attributes[15]);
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

         if (this.boundsRight != 3004) {
            if (this.lives <= 0) {
               return 1002;
            }

            this.counters[8] = 6;
            if (this.boundsRight == 2072) {
               if (buildVersion <= 1980) {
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
         if (this.boundsRight != 2001 && nextMode != 4 && (this.posX != targetX[0] || this.posY != targetY[0])) {
            return -101;
         }

         this.counters[6] = 0;
         this.clearStatus(4);
         if (nextMode == 1) {
            this.counters[6] = writeByteChecksum(this.counters[6], 0, 3, 0);
            this.counters[8] |= 2560;
            this.changeState(0, 2007, 0);
            this.setStatus(4);
         } else if (nextMode == 2) {
            this.counters[6] = writeByteChecksum(this.counters[6], 0, 4, 0);
            // 14336 = 56 << 8, so the spawn type becomes 56, the same state the minion count above
            // looks for. 10752 = 42 << 8 is the other minion state, 19456 = 76 << 8, and 2560 = 10
            // << 8 matches the shot state.
            this.counters[8] |= 14336;
            this.changeState(0, 2030, 0);
         } else if (nextMode == 3) {
            this.counters[6] = writeByteChecksum(this.counters[6], 0, 4, 0);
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

            this.counters[6] = writeByteChecksum(this.counters[6], 1, spawnCount, 1);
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
         this.cooldown = 1000;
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
               minion.counters[2] = Screen.toAngle(index * 90);
               // This is written once per minion, four times in each call.
               this.counters[6] = writeByteChecksum(this.counters[6], 1, spawnCount, 1);
            }
         }
         break;
      case 2025: {
         boolean minionWaiting = false;
         for(BoardState other = head; other != null; other = other.next) {
            if ((other.state == 56 || other.state == 42) && other.actionId == 2002) {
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

         // The speed doubles when the last stepIndex result was 1 (flag 512 set) or 2 (flag
         // clear).
         if (this.hasFlag2(512)) {
            int speed = 25600;
            if (this.counters[5] == 1) {
               speed = 25600 << 1;
            }

            this.counters[5] = this.stepIndex(speed, targetX, targetY, false, 0, true);
         } else {
            int speed = 25600;
            if (this.counters[5] == 2) {
               speed = 25600 << 1;
            }

            this.counters[5] = this.stepIndex(speed, targetX, targetY, false, 0, false);
         }

         if (this.hasFlag2(1024)) {
            return 2027;
         }

         if (this.lives <= 2 && buildVersion >= 2640) {
            this.counters[8] = 4;
            return 2002;
         }
         break;
      case 2027: {
         if (!approach(38400, this.getRightBound(), mainUnit.posY + this.bounds[3] + 12800 + 8192)) {
            return -99;
         }

         // Minions are released one at a time. One already in 2004 makes this wait, and one in
         // 2003 is sent at the player's current position.
         for(BoardState other = head; other != null; other = other.next) {
            if (other.state == 56 || other.state == 42) {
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
         this.counters[5] = this.stepIndex(25600, targetX, targetY, false, 0, this.hasFlag2(512));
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
         if (!cameraLocked) {
            if (!approach(25600, mainUnit.posX + this.bounds[2], this.posY)) {
               return -100;
            }

            if (this.boundsRight == 3004) {
               upperPart.changeStateIndex(2003, 0);
               lowerPart.changeStateIndex(2013, 0);
            }

            resetCamera();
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
            this.counters[6] = writeByteChecksum(this.counters[6], 0, 2, 0);
            this.counters[8] |= 2560;
            this.changeState(0, 2069, 0);
         } else if (nextMode == 7) {
            this.counters[6] = writeByteChecksum(this.counters[6], 0, 2, 0);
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
                  dropX = mainUnit.posX + 49152;
               } else {
                  dropX = mainUnit.posX + 30720;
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
      BoardState target;
      if ((target = findCachedFrame(this.attributes[8], false)) == null) {
         return -99;
      } else {
         int shotCount = 0;
         int[] rect = this.getScreenRect();
         switch(this.actionId) {
         case 2004: {
            int spawnCount = readByte(this.counters[6], 1);
            if (rect[0] != rect[2]) {
               if (spawnCount >= 2) {
                  return -101;
               }

               int shotX = this.posX + rectCenterX(rect);
               int shotY = this.posY + this.bounds[1];
               short[] data = new short[18];
               data[11] = 0;
               data[15] = -1;
               data[7] = (short)mainUnit.posX;
               data[8] = (short)mainUnit.posY;
               data[9] = 240;
               data[10] = 320;
               BoardState shot = spawnFromData(data, 10, 0, shotX, shotY, 0);
               // spawnCount 0 gives 75 degrees and spawnCount 1 gives 60. The check above stops
               // after two shots.
               int angle = Screen.toAngle(60 - 15 * (spawnCount - 1));
               if (shot != null) {
                  shot.changeStateIndex(202, 0);
                  shot.velocity = Screen.scaleDown(97280 * Screen.cosOf(angle));
                  shot.velocityY = Screen.scaleDown(-38400 * Screen.sinOf(angle)) - 40960;
                  if (this.isMirrored()) {
                     shot.flipHorizontal();
                  }

                  this.counters[6] = writeByteChecksum(this.counters[6], 1, spawnCount, 1);
               }
            }
            break;
         }
         case 2005:
            if (rect[0] != rect[2] && isNotQueued(this.animFrame, 20, 0)) {
               addQueuedSprite(256, this.animFrame, 20, 0, 0, this.posX + rectCenterX(rect), this.posY + rectCenterY(rect));
            }
            break;
         case 2006:
            for(BoardState other = head; other != null; other = other.next) {
               if (other.state == 10) {
                  ++shotCount;
               }
            }

            if (shotCount >= 2) {
               return -100;
            }
            break;
         case 2007:
            if (this.collidesWith(player, this.posX + this.bounds[2], this.posY + rectCenterY(this.bounds))) {
               player.handleEvent(target, 2, 0);
            }
            break;
         case 2014:
            if (buildVersion <= 660) {
               cameraDelay = 0;
               return -99;
            }

            cameraDelay = 8192;
            // When out of lives, they are restored to 3 and the target is switched to 2070.
            if (this.lives <= 0) {
               this.lives = 3;
               target.changeStateIndex(2070, 0);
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
      shot.timer = 1000;
      resortZ(shot);
   }

   private static void refreshPointer(boolean forActor, boolean show) {
      // The pointer is created on first use and parked in action 2011 while hidden.
      BoardState pointer = forActor ? currentActor : cameraTarget;
      if (pointer == null) {
         pointer = spawnNew(6, 26, 0, 0, 0, 0, 10);
         pointer.changeState(0, 2011, 0);
         if (forActor) {
            currentActor = pointer;
         } else {
            cameraTarget = pointer;
         }
      }

      if (show) {
         if (pointer.actionId == 2011) {
            pointer.changeStateIndex(-1, 0);
         }

         pointer.clearStatus(32);
         pointer.updateCamera();
      } else if (pointer.actionId != 2011) {
         pointer.changeState(0, 2011, 0);
      }

   }

   private void updateCamera() {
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

      // currentActor sits 7680 (30 << 8) from the left edge and the other pointer 7680 from the
      // right edge. Both are offset by the camera, so they stay fixed on screen.
      if (this != currentActor) {
         x = 61440 - 7680;
      }

      this.setPosition(x + cameraX2, y + cameraY2);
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
   private int getTargetFlags(BoardState obj, int targetFlags, int viewRange) {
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
      if (this.attributes[9] != this.attributes[7] && x >= 0 + this.attributes[7] && x <= 0 + this.attributes[9] && y >= 0 + this.attributes[8] && y <= 0 + this.attributes[10]) {
         inside = true;
      }

      return inside;
   }

   private void fillTerrain() {
      if (this.actionId != 2003) {
         int screenX = Screen.scaleDown(this.posX - cameraX2);
         int screenY = Screen.scaleDown(this.posY - cameraY2);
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

                     // Bit 1 of flagBits is set or cleared at random for each tile.
                     if (Screen.nextRandom() % 2 == 0) {
                        this.animator2.flagBits |= 1;
                     } else {
                        this.animator2.flagBits &= ~1;
                     }

                     this.animator2.stamp(tileX, tileY);
                     this.animator2.paint();
                  }
               }
            }
         }

      }
   }

   private void drawHealthBar(BoardState obj) {
      int offsetY = Screen.scaleDown(this.bounds[1]) - 10;
      int oldColor = Screen.getColor();
      int barX = Screen.scaleDown(obj.posX - cameraX2) - 15;
      int barY = Screen.scaleDown(obj.posY - cameraY2) + offsetY;
      // With status 2 the bar goes below the object instead of above it.
      if (this.hasStatus(2)) {
         offsetY = Screen.scaleDown(this.bounds[3]) + 10;
         barY = Screen.scaleDown(obj.posY - cameraY2) + offsetY;
      }

      Screen.setColor(0);
      // drawRect covers width + 1 pixels, so this 31x5 outline leaves a 1-pixel border around the
      // 30x4 fill.
      Screen.graphics.drawRect(barX - 1, barY - 1, 31, 5);
      Screen.setColor(0x00FF00);
      // comboCount 128 fills all 30 pixels, and 64 fills 15.
      Screen.graphics.fillRect(barX, barY, 30 * comboCount >> 7, 4);
      Screen.setColor(oldColor);
   }

}
