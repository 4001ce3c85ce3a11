final class BoardState
{
  static BoardState instance;
  int state = -1;
  int animFrame;

  short[] attributes;
  int[] counters = new int[15];

  Sprite animator;
  SoundPlayer animator2;

  static BoardState player;
  static BoardState target;
  public static boolean paused;
  public static boolean paused2;
  int posX;
  int posY;
  int velocity;
  int velocityY;
  int offsetY;
  int rotation;
  int targetX;
  int targetY;
  int[] bounds = new int[4];
  static int[] bestExtents = new int[4];
  static int[] collisionBuffer = new int[4];
  int linkId;

  public static boolean soundOn;

  public static boolean alt1Held;
  public static boolean enabled;

  public static boolean enabled2;

  public static boolean optionFlag;

  public static boolean modeFlag;

  public static int blinkTimer;

  public static int gridY;

  public static long randomSeed;
  static int bodyOffsetX;
  static int bodyOffsetY;
  static boolean debugView;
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

  public int previousState;
  public int boundsBottom;
  public int[] frameOffsets;
  public int frameIndex;
  public int cooldown;
  public int buildVersion;

  public static int levelWidth;
  public static int levelHeight;
  public int[] altTable;
  public int altIndex;




  private static final short[] bitTable;
  private static final short[] defaultParams;


  // Places the camera target relative to the followed sprite, depending on its category.
  public final void updateFollow()
  {
    // Works in view-center coordinates: 30720 and 40960 are half of the 61440 x 81920 view, 120 x
    // 160 pixels. Every branch and both followTarget calls must stay between this shift and the
    // one at the end.
    this.targetX += 30720;
    this.targetY += 40960;
    if (playerSprite == null)
    {
      playerSprite = player;
    }
    if (playerSprite != null)
    {
      boolean flag = playerSprite.isMirrored();
      if (target != null)
      {
        // With a target, the sprite faces toward it instead of using its own mirroring.
        flag = target.posX - playerSprite.posX < 0;
      }
      if (playerSprite.category == 65536)
      {
        this.targetY =
            (playerSprite.posY + (playerSprite.hasStatus(2048) ? 10240
                : -10240));
        // Action 49 looks 100 pixels ahead and 80 up, and also skips cameraBounds below.
        if (playerSprite.actionId == 49)
        {
          this.targetX =
              (playerSprite.posX + (flag ? -25600 : 25600));
          this.targetY =
              (playerSprite.posY - 20480);
        }
        else
        {
          if (playerSprite.moveInput != 0)
          {
            this.targetX =
                (playerSprite.posX + (flag ? -10240 : 10240));
          }
          else
          {
            // Without input the current horizontal center is kept.
            this.targetX = this.posX + 30720;
          }
        }
      }
      else if (playerSprite.category == 458752)
      {
        this.targetX = playerSprite.posX;
        this.targetY = playerSprite.posY;
      }
      else if (playerSprite.category == 131072)
      {
        this.targetX =
            (playerSprite.posX + (flag ? -10240 : 10240));
        // Y follows the sprite only for actions 208, 209 and 218 once buildVersion reaches 580;
        // otherwise it stays put.
        if ((playerSprite.actionId != 208 && playerSprite.actionId != 209 && playerSprite.actionId != 218)
            || playerSprite.buildVersion < 580)
        {
          this.targetY = this.posY + 40960;
        }
        else
        {
          this.targetY =
              (playerSprite.posY + rectCenterY(playerSprite.bounds));
        }
      }
      else if (playerSprite.category == 589824)
      {
        this.targetX =
            (playerSprite.posX + (flag ? -10240 : 10240));
        this.targetY = this.posY + 40960;
      }
      else
      {
        this.targetX =
            (playerSprite.posX + (flag ? -10240 : 10240));
        this.targetY =
            (playerSprite.posY + (playerSprite.hasStatus(2048) ? 10240 : -10240));
      }
      if (playerSprite.actionId != 49)
      {
        cameraBounds(playerSprite.posX, playerSprite.posY);
      }
    }
    followTarget(enemySprite);
    followTarget(bulletSprite);
    this.targetX -= 30720;
    this.targetY -= 40960;
  }

  /**
   * menuIndex is the offset added to the camera Y; decayShake runs it down.
   */
  static void setShake(int amount)
  {
    exitCount = 1;
    menuIndex = amount;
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
      this.posX = (Math.min(
          this.posX,
          BaseCanvas.toFixed(this.attributes[2]
              + this.attributes[6] - 240)));
      this.targetX = (Math.min(
          this.targetX,
          BaseCanvas.toFixed(this.attributes[2]
              + this.attributes[6] - 240)));
      if (this.velocity > 0)
      {
        this.velocity = 0;
      }
    }
    if ((this.attributes[12] & 1) != 0
        && this.posX < BaseCanvas.toFixed(this.attributes[2]))
    {
      this.posX = (Math.max(this.posX,
          BaseCanvas.toFixed(this.attributes[2])));
      this.targetX = (Math.max(this.targetX,
          BaseCanvas.toFixed(this.attributes[2])));
      if (this.velocity < 0)
      {
        this.velocity = 0;
      }
    }
    if ((this.attributes[12] & 0x8) != 0
        && this.posY > BaseCanvas.toFixed(this.attributes[3]
        + this.attributes[7] - 320))
    {
      this.posY = (Math.min(
          this.posY,
          BaseCanvas.toFixed(this.attributes[3]
              + this.attributes[7] - 320)));
      this.targetY = (Math.min(
          this.targetY,
          BaseCanvas.toFixed(this.attributes[3]
              + this.attributes[7] - 320)));
      if (this.velocityY > 0)
      {
        this.velocityY = 0;
      }
    }
    if ((this.attributes[12] & 0x2) != 0
        && this.posY < BaseCanvas.toFixed(this.attributes[3]))
    {
      this.posY = (Math.max(this.posY,
          BaseCanvas.toFixed(this.attributes[3])));
      this.targetY = (Math.max(this.targetY,
          BaseCanvas.toFixed(this.attributes[3])));
      if (this.velocityY < 0)
      {
        this.velocityY = 0;
      }
    }
  }


  /**
   * Only mainUnit moves; other units stop. Status 32768 holds it in place with only the shake
   * applied. Always returns -99.
   */
  private int stepActor()
  {
    if (mainUnit != this)
    {
      this.velocity = 0;
      setDrawY(0);
      return -99;
    }
    decayShake();
    if (hasStatus(32768))
    {
      updateCamera(this.posX + offsetX,
          this.posY + menuIndex);
      return -99;
    }
    maxAccelX = 51200;
    maxAccelY = 256000;
    if (player.actionId == 51 || player.actionId == 50)
    {
      maxAccelX = 102400;
      maxAccelY = 512000;
    }
    else if (player.actionId == 52)
    {
      maxAccelX = 0;
      maxAccelY = 0;
    }
    updateFollow();
    int dx = this.targetX - this.posX;
    int dy = this.targetY - this.posY;
    // Velocity pointing away from the target is dropped rather than braked.
    if (this.velocity * dx < 0)
    {
      this.velocity = 0;
    }
    // Near the target the cap shrinks with the distance (half of it beyond 256) so motion eases
    // in. A zero GameScreen.cameraY2 makes the cap 0.
    if (Math.abs(dx) <= BaseCanvas
        .scaleLimit(maxAccelX << 1,
            GameScreen.cameraY2))
    {
      if (Math.abs(dx) > 256)
      {
        if (GameScreen.cameraY2 == 0)
        {
          maxAccelX = 0;
        }
        else
        {
          maxAccelX = BaseCanvas.scaleBy(
              Math.abs(dx) >> 1,
              GameScreen.cameraY2);
        }
      }
      else if (GameScreen.cameraY2 == 0)
      {
        maxAccelX = 0;
      }
      else
      {
        maxAccelX = BaseCanvas.scaleBy(
            Math.abs(dx),
            GameScreen.cameraY2);
      }
    }
    int maxStep = 102400;
    int accelX = multiplyFixed(102400);
    this.velocity += (dx > 0 ? accelX : -accelX);
    this.velocity = Math.max(this.velocity, -maxAccelX);
    this.velocity = Math.min(this.velocity, maxAccelX);
    if (!BaseCanvas.sameDirection(this.velocityY, dy))
    {
      setDrawY(0);
    }
    if (Math.abs(dy) <= BaseCanvas
        .scaleLimit(maxAccelY << 1,
            GameScreen.cameraY2))
    {
      if (Math.abs(dx) > 256)
      {
        if (GameScreen.cameraY2 == 0)
        {
          maxAccelY = 0;
        }
        else
        {
          maxAccelY = BaseCanvas.scaleBy(
              Math.abs(dy) >> 1,
              GameScreen.cameraY2);
        }
      }
      else if (GameScreen.cameraY2 == 0)
      {
        maxAccelY = 0;
      }
      else
      {
        maxAccelY = BaseCanvas.scaleBy(
            Math.abs(dy),
            GameScreen.cameraY2);
      }
    }
    int stepY = 512000;
    int accelY = multiplyFixed(512000);
    setDrawY(Math.min(Math.max(this.velocityY
        + (dy > 0 ? accelY : -accelY), -maxAccelY), maxAccelY));
    if (debugView && this.linkId <= 0)
    {
      this.targetX = player.posX;
      this.targetY = (player.posY - 10240);
      this.targetX -= 30720;
      this.targetY -= 40960;
      setPosition(this.targetX, this.targetY);
      this.velocity = 0;
      setDrawY(0);
    }
    // Linked units run in center coordinates and write their pixel position into the linked frame:
    // type 3 into shape2[2], type 4 into shape2[3]. The velocity on that axis is restored after
    // updateStanding.
    if (this.linkId > 0)
    {
      this.posX += 30720;
      this.posY += 40960;
      int savedVel = this.velocity;
      int savedVelY = this.velocityY;
      short[] shape;
      short[] shape2;
      if ((this.attributes[8] == 3 || this.attributes[8] == 4)
          && (shape = getFrameData(this.linkId)) != null
          && (shape2 = getFrameData(shape[6])) != null)
      {
        if (this.attributes[8] == 3)
        {
          shape2[2] = (short) BaseCanvas.toPixel(this.posX);
        }
        else
        {
          shape2[3] = (short) BaseCanvas.toPixel(this.posY);
        }
      }
      updateStanding(false);
      if (this.attributes[8] == 4)
      {
        setDrawY(savedVelY);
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
    // parent must already exist (see getTemplate). The swap must be undone before the writes
    // below.
    this.attributes = parent.attributes;
    clampToBounds();
    this.attributes = savedAttr;
    if (this.linkId > 0
        && this.attributes[8] != 3)
    {
      this.attributes[2] = (short) BaseCanvas.toPixel(this.posX);
      this.attributes[3] = (short) BaseCanvas.toPixel(this.posY);
    }
    // Adds the pixel offsets attributes[9] and [10] plus both shake offsets.
    updateCamera(this.posX + BaseCanvas
        .toFixed(this.attributes[9])
        + offsetX, this.posY + BaseCanvas
        .toFixed(this.attributes[10])
        + menuIndex);
    return -99;
  }

  /**
   * Flips the sign each call and halves on every call where it turns positive. From 2048: -2048,
   * 1024, -1024, 512, -512, then 0 instead of 512, which ends the shake. Magnitudes that never
   * reach 512 halve down to 0.
   */
  static void decayShake()
  {
    if (exitCount != 0)
    {
      exitCount = -exitCount;
      menuIndex = -menuIndex;
      if (menuIndex == 512)
      {
        menuIndex = 0;
      }
      else if (menuIndex > 0)
      {
        menuIndex >>= 1;
      }
      if (menuIndex == 0)
      {
        exitCount = 0;
      }
    }
  }


  /**
   * null returns the follow to player. With snap, mainUnit jumps straight to the new follow
   * position with zero velocity.
   */
  static void setTarget(BoardState newTarget, boolean snap)
  {
    if (newTarget == null)
    {
      playerSprite = player;
    }
    else if (newTarget != playerSprite)
    {
      playerSprite = newTarget;
    }
    if (snap && mainUnit != null)
    {
      mainUnit.posX = (playerSprite.posX + (player
          .isMirrored() ? -10240 : 10240));
      mainUnit.posX -= 30720;
      mainUnit.posY = (playerSprite.posY - 10240);
      mainUnit.posY -= 30720;
      mainUnit.updateFollow();
      mainUnit.clampToBounds();
      mainUnit.setPosition(mainUnit.targetX, mainUnit.targetY);
      mainUnit.velocity = 0;
      mainUnit.setDrawY(0);
      updateCamera(mainUnit.posX + offsetX,
          mainUnit.posY + menuIndex);
    }
  }


  /**
   * The camera is kept on whole pixels because toPixel then toFixed drops the fraction. Layers 2-4
   * follow it only when their slot is in use. Layers 0 and 1 move only when larger than the 240 x
   * 320 view, and layer 1 sits 16 pixels higher.
   */
  static void updateCamera(int x, int y)
  {
    int px = BaseCanvas.toPixel(x);
    int py = BaseCanvas.toPixel(y);
    cameraX2 = BaseCanvas.toFixed(px);
    cameraY2 = BaseCanvas.toFixed(py);
    // While locked, the horizontal position comes from cameraAnchorX, which advances by
    // multiplyFixed(cameraDelay) each call.
    if (cameraLocked)
    {
      px = BaseCanvas.toPixel(cameraAnchorX);
      cameraAnchorX += multiplyFixed(cameraDelay);
    }
    for (int slot = 2; slot < 5; slot++)
    {
      if (GameScreen.getSlotValue(slot) != -1)
      {
        SoundPlayer.setLayerOffset(slot, px, py);
      }
    }
    int minX = BaseCanvas.toFixed(SoundPlayer.layerX(2) - 240);
    int minY = BaseCanvas.toFixed(SoundPlayer.layerY(2) - 320);
    int offX = 0;
    if (SoundPlayer.layerX(0) > 240)
    {
      offX = BaseCanvas.toPixel(BaseCanvas.scaleBy(x, BaseCanvas
          .scaleBy(
              minX,
              BaseCanvas.toFixed(SoundPlayer.layerX(0) - 240))));
    }
    int offY = 0;
    if (SoundPlayer.layerY(0) > 320)
    {
      offY = BaseCanvas.toPixel(BaseCanvas.scaleBy(y, BaseCanvas
          .scaleBy(
              minY,
              BaseCanvas.toFixed(SoundPlayer.layerY(0) - 320))));
    }
    bodyOffsetX = offX;
    bodyOffsetY = offY;
    SoundPlayer.setLayerOffset(0, offX, offY);
    int offX2 = 0;
    if (SoundPlayer.layerX(1) > 240)
    {
      offX2 = BaseCanvas.toPixel(BaseCanvas.scaleBy(x, BaseCanvas
          .scaleBy(
              minX,
              BaseCanvas.toFixed(SoundPlayer.layerX(1) - 240))));
    }
    int offY2 = 0;
    if (SoundPlayer.layerY(1) > 320)
    {
      offY2 = BaseCanvas.toPixel(BaseCanvas.scaleBy(y, BaseCanvas
          .scaleBy(
              minY,
              BaseCanvas.toFixed(SoundPlayer.layerY(1) - 320))));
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
    if (mainUnit != unit)
    {
      if (mainUnit != null)
      {
        unit.setPosition(mainUnit.posX, mainUnit.posY);
        unit.targetX = mainUnit.targetX;
        unit.targetY = mainUnit.targetY;
        unit.clampToBounds();
      }
      mainUnit = unit;
    }
  }

  /**
   * Created once; 15 enables all four edges. Creation stores GameScreen.mapHeight in shape[1] and
   * post-increments it.
   */
  static BoardState getTemplate()
  {
    if (parent == null)
    {
      short[] shape;
      (shape = new short[14])[0] = 3;
      shape[1] = (short) (GameScreen.mapHeight++ );
      shape[4] = 16480;
      shape[6] = (short) (GameScreen.frameTick << 4);
      shape[7] = (short) (GameScreen.frameCounter << 4);
      shape[8] = 2;
      shape[12] = 15;
      shape[13] = -1;
      parent = instantiate(shape);
    }
    return parent;
  }


  /**
   * bounds holds left, top, right, bottom offsets from the position; edges that only touch the
   * view do not count.
   */
  private boolean isInsideView()
  {
    if (this.posX + this.bounds[2] > cameraX2
        && this.posX + this.bounds[0] < cameraX2 + 61440
        && this.posY + this.bounds[3] > cameraY2
        && this.posY + this.bounds[1] < cameraY2 + 81920)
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
    if (x + w < cameraX2 - 30720)
    {
      return false;
    }
    if (x > cameraX2 + 92160)
    {
      return false;
    }
    if (y + h < cameraY2 - 40960)
    {
      return false;
    }
    if (y > cameraY2 + 122880)
    {
      return false;
    }
    return true;
  }

  private static boolean isPointVisible(int x, int y)
  {
    if (x < cameraX2 - 30720)
    {
      return false;
    }
    if (x > cameraX2 + 92160)
    {
      return false;
    }
    if (y < cameraY2 - 40960)
    {
      return false;
    }
    if (y > cameraY2 + 122880)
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
    if (animTable == null)
    {
      animTable = new int[8];
    }
    int n;
    int i = n = 0;
    for (; i < GameScreen.counter; i++)
    {
      short[] entry;
      if ((entry = GameScreen.levelLayouts[i]) != null
          && entry[0] == 40)
      {
        if (n < animTable.length - 1)
        {
          animTable[(n++ )] = entry[1];
          animTable[(n++ )] = 3;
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
    for (int j = 0; j < animTable.length; j += 2)
    {
      if (animTable[j] == id)
      {
        animTable[(j + 1)] -= 1;
        return;
      }
    }
  }

  /**
   * An unknown id gives 0.
   */
  private static int getTargetCount(int id)
  {
    for (int j = 0; j < animTable.length; j += 2)
    {
      if (animTable[j] == id)
      {
        return animTable[(++j)];
      }
    }
    return 0;
  }

  /**
   * Records are 7 ints: 0 id (category in the high 16 bits, sub in the low 12), 1 follow-on state,
   * 2 animation or flag word, 3 cooldown, 4 and 5 velocities, 6 flag bits. -65536 means the own
   * category, and sub 65535 takes the first record of that category. Returns the record's start
   * index, or -1 when no record matches or there is no table.
   */
  private int findStateIndex(int id, int sub)
  {
    if (this.frameOffsets == null)
    {
      return -1;
    }
    int target = id;
    int subKey = sub & 0xFFF;
    int len = this.frameOffsets.length;
    int found = -1;
    if (target == -65536)
    {
      target = this.category;
    }
    for (int k = 0; k < len; k += 7)
    {
      if ((this.frameOffsets[(k + 0)] & 0xFFFF0000) == target)
      {
        if (sub == 65535)
        {
          found = k;
        }
        else if ((this.frameOffsets[(k + 0)] & 0xFFF) == subKey)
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
   * bit 0x2 is set, falling back to field 2 if getFrame returns the unset marker -86065491. If the
   * marker remains, the animation is left alone. Low 12 bits select the animation; the rest, plus
   * bits 0x3, are its flags.
   */
  private void resolveStateIndex(int forced, boolean check)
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
    else if ((this.frameOffsets[(this.frameIndex + 6)] & 0x2) == 0)
    {
      resolved = this.frameOffsets[(this.frameIndex + 2)];
    }
    else
    {
      if ((resolved = getFrame(check)) == -86065491)
      {
        resolved = this.frameOffsets[(this.frameIndex + 2)];
      }
    }
    if (resolved == -86065491)
    {
      return;
    }
    setAnimation(resolved & 0xFFF,
        resolved & 0xFFFFF000 | 0x2 | 0x1);
  }

  /**
   * Enters the first record, or with flag 0x1 the first whose field 2 equals animator2.typeId
   * (false if none). frameIndex is reset first so changeState treats this as a fresh start and
   * skips handleMessage.
   */
  private boolean setStateTable(int[] frames, int flags)
  {
    this.frameIndex = -1;
    this.frameOffsets = frames;
    if (this.frameOffsets == null)
    {
      return false;
    }
    int len = this.frameOffsets.length;
    for (int i = 0; i < len; i += 7)
    {
      if (this.frameOffsets[(i + 3)] == 0)
      {
        new StringBuffer()
            .append("Invalid state duration 0 classID: ").append(this.state)
            .append(" index: ").append(i / 7);
      }
      if (this.frameOffsets[(i + 3)] == -1)
      {
        new StringBuffer()
            .append("Invalid state duration -1 classID: ").append(this.state)
            .append(" index: ").append(i / 7);
      }
    }
    if ((flags & 0x1) != 0)
    {
      int count = this.frameOffsets.length;
      int type = this.animator2.typeId;
      for (int i = 0; i < count; i += 7)
      {
        if (this.frameOffsets[(i + 2)] == type)
        {
          changeStateIndex(this.frameOffsets[(i + 0)], 0);
          return true;
        }
      }
      return false;
    }
    return changeStateIndex(this.frameOffsets[0], 0);
  }

  public final boolean changeState(int id, int sub, int flags)
  {
    if (updateAction(id, sub))
    {
      id = levelWidth;
      sub = levelHeight;
    }
    int stateId = id;
    int subId = sub;
    int index = -1;
    int category = this.category;
    int actionId = this.actionId;
    if (stateId == -65536)
    {
      stateId = this.category;
    }
    int combined;
    // The combined id 43778048 skips the lookup. Once both hooks accept it, it ends in
    // applyFlags(4), which calls deactivate(true).
    if ((combined = stateId + subId) != 43778048)
    {
      if ((index = findStateIndex(stateId, subId)) < 0)
      {
        // Unless 0x8000000 is passed, a missing state is still recorded as current with frameIndex
        // -1. updateState then runs only updateBehavior until a real state is entered. The result
        // is false either way.
        if ((flags & 0x8000000) == 0)
        {
          new StringBuffer().append("WARNING: Can't find state ")
              .append(id).append(" sub ")
              .append(sub)
              .append(" ClassID ")
              .append(this.state).append("\n");
          this.previousState = (this.category + this.actionId);
          this.category = stateId;
          this.actionId = subId;
          this.boundsBottom = -1;
          this.frameIndex = -1;
        }
        return false;
      }
      if (stateId == 43646976)
      {
        // For category 43646976, field 2 is an applyFlags word. Bits 0x2, 0x4 or 0x10 act and skip
        // entering the state while still returning true.
        if (!applyFlags(this.frameOffsets[(index + 2)]))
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
      if (this.frameIndex >= 0)
      {
        if (!handleMessage(stateId, subId))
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
      if (!handleEvent(stateId, subId))
      {
        clearStatus(524288);
        return false;
      }
      clearStatus(524288);
    }
    if (combined == 43778048)
    {
      applyFlags(4);
      return true;
    }
    this.previousState = (this.category + this.actionId);
    this.category = stateId;
    this.actionId = subId;
    this.boundsBottom = this.frameOffsets[(index + 1)];
    this.frameIndex = index;
    this.cooldown = readStateField(3);
    // Cooldown -10008 sets bit 0x800 in the shared record itself, so every later entry of this
    // state also takes the sync path. Under 0x800 the cooldown holds the current syncCounter, and
    // updateState ends the state once the counter moves on.
    if (this.cooldown == -10008)
    {
      this.frameOffsets[(this.frameIndex + 6)] |= 0x800;
    }
    if ((this.frameOffsets[(this.frameIndex + 6)] & 0x800) != 0)
    {
      this.cooldown = BaseCanvas.syncCounter;
    }
    resolveStateIndex(flags, true);
    int stFlags;
    // buildVersion is the state's elapsed counter; bit 0x40000 carries it over from the previous
    // state.
    if (((stFlags = this.frameOffsets[(this.frameIndex + 6)])
        & 0x40000) == 0)
    {
      this.buildVersion = 0;
    }
    int oldVelocity = this.velocity;
    int oldDrawY = this.velocityY;
    // -86065491 in field 4 or 5 keeps the current velocity, as do flags 0x20000000 and 0x10000000.
    // Mirroring negates X and status 2048 negates Y. Bits 0x8000 and 0x10000 add the old velocity
    // instead of replacing it.
    if ((this.frameOffsets[(index + 4)] != -86065491) && ((flags & 0x20000000) == 0))
    {
      this.velocity = this.frameOffsets[(index + 4)];
      if (isMirrored())
      {
        this.velocity = (-this.velocity);
      }
      if ((stFlags & 0x8000) != 0)
      {
        this.velocity += oldVelocity;
      }
    }
    if ((this.frameOffsets[(index + 5)] != -86065491) && ((flags & 0x10000000) == 0))
    {
      setDrawY(this.frameOffsets[(index + 5)]);
      if (hasStatus(2048))
      {
        this.velocityY = (-this.velocityY);
      }
      if ((stFlags & 0x10000) != 0)
      {
        this.velocityY += oldDrawY;
      }
    }
    // A 43646976 record with zero cooldown passes straight on to its follow-on state in field 1.
    if ((this.category == 43646976) && (this.cooldown == 0))
    {
      changeStateIndex(-1, 0);
      return true;
    }
    if ((stFlags & 0x40) == 0)
    {
      if (hasStatus(32))
      {
        clearStatus(32);
        updateClipRect();
      }
    }
    else
    {
      setStatus(32);
      updateClipRect();
    }
    // Bit 0x100 packs a range into the cooldown: 0x00100030 gives randomBetween(16, 48).
    if ((stFlags & 0x100) != 0)
    {
      this.cooldown = randomBetween(this.cooldown >> 16,
          this.cooldown & 0xFFFF);
    }
    if ((flags & 0x40000000) != 0)
    {
      setMirrored(!isMirrored());
    }
    // Receives the category and actionId from before the change.
    handleCommand(category, actionId);
    // -10007 enters the state only long enough to run its entry effects, then follows field 1.
    if (this.cooldown == -10007)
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

  private boolean changeStateIndex(int index, int flags)
  {
    if (index == -1)
    {
      index = this.boundsBottom;
    }
    if (index == -1)
    {
      return false;
    }
    // Ids pack category in the high 16 bits and sub in the low 16. -1 means this record's
    // follow-on state, and fails when that is -1 as well.
    return changeState(index & 0xFFFF0000, index & 0xFFFF, flags);
  }

  private int readStateField(int field)
  {
    int value = this.frameOffsets[(this.frameIndex + field)];
    // With an alt table active, the entry after altIndex overrides the duration unless it holds
    // the unset marker.
    if ((field == 3) && (this.altTable != null)
        && ((value = this.altTable[(this.altIndex + 1)]) == -86065491))
    {
      value = this.frameOffsets[(this.frameIndex + 3)];
    }
    return value;
  }

  private void updateState()
  {
    boolean animDone = isAnimationDone();
    int cool = this.cooldown;
    boolean check = false;
    if (this.frameIndex < 0 || this.frameOffsets == null)
    {
      updateBehavior(false);
      return;
    }
    // Negative cooldowns above -9999 count animation loops, not frames: buildVersion drops by one
    // per finished loop, so cooldown -3 ends the state after the third loop. Every other cooldown
    // lets buildVersion grow by frameStep each update.
    if ((cool < 0) && (this.cooldown > -9999)
        && (this.cooldown != -10001))
    {
      if (animDone)
      {
        if (this.cooldown > -9999)
        {
          this.buildVersion -= 1;
        }
      }
    }
    else
    {
      this.buildVersion += GameScreen.frameStep;
    }
    // Unless bit 0x200 is set, each finished loop picks the animation again.
    if (animDone)
    {
      if ((this.frameOffsets[(this.frameIndex + 6)] & 0x200) == 0)
      {
        resolveStateIndex(0, false);
      }
    }
    if ((this.frameOffsets[(this.frameIndex + 6)] & 0x800) != 0)
    {
      check = this.cooldown != BaseCanvas.syncCounter;
    }
    else if (cool == -10000)
    {
      check = animDone;
    }
    else if ((cool == -10001) || (this.cooldown <= -9999))
    {
      if (this.cooldown == -10003)
      {
        if (overlapsFrame(player))
        {
          check = true;
        }
      }
      else if (this.cooldown == -10004)
      {
        if (!overlapsFrame(player))
        {
          check = true;
        }
      }
      else if (this.cooldown == -10005)
      {
        if (overlapsFrame(mainUnit))
        {
          check = true;
        }
      }
      else if (this.cooldown == -10006)
      {
        if (!overlapsFrame(mainUnit))
        {
          if ((this.velocity != 0) || (this.velocityY != 0))
          {
            // Besides not overlapping, the state ends only while moving and when the velocity
            // relative to mainUnit and the offset to mainUnit's horizontal center (posX + 30720)
            // are not in the same direction.
            if (!BaseCanvas.sameDirection(this.velocity
                - mainUnit.velocity, mainUnit.posX
                + 30720 - this.posX))
            {
              check = true;
            }
          }
        }
      }
      else if (this.cooldown == -10009)
      {
        if (this.velocityY >= 0)
        {
          check = true;
        }
      }
      else if (this.cooldown == -10012)
      {
        if (isPointVisible(this.posX, this.posY))
        {
          check = true;
        }
      }
      else if (this.cooldown == -10013)
      {
        if (!isPointVisible(this.posX, this.posY))
        {
          check = true;
        }
      }
      else if (this.cooldown == -10014)
      {
        if (player.trackedFrame != this.animFrame)
        {
          check = true;
        }
      }
    }
    else if (cool >= 0)
    {
      if (this.buildVersion >= cool)
      {
        check = true;
        if ((this.frameOffsets[(this.frameIndex + 6)]
            & 0x4000) != 0)
        {
          check = animDone;
        }
      }
    }
    else if (this.buildVersion <= cool)
    {
      check = true;
    }
    int savedFrame = this.frameIndex;
    int flags;
    if (((flags = this.frameOffsets[(this.frameIndex + 6)]) & 0x1) == 0)
    {
      int result = updateBehavior(check);
      // A changed frameIndex or -102 means updateBehavior handled the state itself. -100 blocks
      // the advance, -101 forces it and -99 leaves check alone. Any other value becomes the next
      // state and forces it.
      if ((savedFrame != this.frameIndex) || (result == -102))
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
        this.boundsBottom = result;
        check = true;
      }
    }
    int blockedFlag;
    // Bit 0x80 patrols between the pixel limits attributes[7] and attributes[9]; posX >> 8 drops
    // the 8 fraction bits. Passing [7] while moving left or [9] while moving right calls
    // advanceState, except under cooldown -10011, where the turn counts as this state's end.
    if (((flags & 0x80) != 0) && ((blockedFlag = (this.attributes[9] != this.attributes[7] ? 1 : 0)) != 0)
        && (((this.velocity < 0) && (this.posX >> 8 < this.attributes[7]))
        || ((this.velocity > 0) && (this.posX >> 8 > this.attributes[9]))))
    {
      if (this.cooldown != -10011)
      {
        advanceState();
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
      int info = this.frameOffsets[(this.frameIndex + 2)];
      int prevCategory = this.category;
      int extra = 0;
      boolean advanced;
      if (this.altTable != null)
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
          extraFlags = 0 | 0x30000000;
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
      if ((this.cooldown == -10009) && (this.velocityY >= 0))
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
    this.altTable = table;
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
    if (this.boundsBottom != -1)
    {
      return changeStateIndex(-1, 0);
    }
    this.altIndex += 2;
    if ((this.altIndex < this.altTable.length)
        && ((this.altTable[this.altIndex]
        & 0xFFFFFF00) != -285217280))
    {
      return changeStateIndex(this.altTable[(this.altIndex + 0)], 0);
    }
    return seekSequence(-1);
  }

}
