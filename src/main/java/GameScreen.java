import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game screen: loads a level into the tables BoardState runs on, runs it each logic tick and
 * paints it, with the HUD, messages, screens between stages, sound and the saved progress.
 */
final class GameScreen extends BaseCanvas {
    /**
     * Set by the constructor; init reads the app properties through it.
     */
    static MIDlet midlet;

    // The level's objects: layouts, live objects by id, layouts by id.
    static short[][] levelLayouts = new short[512][];
    /**
     * Only slots below this are read; logicTick lowers it past null slots at the end of the table.
     */
    static int layoutCount;
    /** The next free object id. */
    static int nextObjectId;
    static Hashtable liveObjects = new Hashtable();
    static Hashtable layoutsById = new Hashtable();
    /** Object type -> sprite group, -1 = none. */
    static byte[] typeGroups = new byte[256];
    /**
     * 64 entries because loadSprites collects the groups a level needs as the bits of one long.
     */
    static Sprite[] sprites = new Sprite[64];
    /**
     * Loaded once, by the first loadSprites, and kept for every later level.
     */
    static Sprite[] effectList = new Sprite[3];
    static Sprite cursorSprite;

    // Terrain shapes: points (fixed, relative to the owner), flags, segment angles.
    static int[][] shapePoints = new int[256][];
    static int[] shapeFlags = new int[256];
    static int[][] shapeAngles = new int[256][];
    static int shapeCount;

    // The tile map, 16-px tiles, row-major with mapColumns columns.
    static byte[] collisionTiles = new byte[0];
    static byte[] graphicTiles = new byte[0];
    static int mapColumns;
    static int mapRows;

    /** ms of the current logic frame, and the same in 1/256 s for the physics. */
    static int frameStep;
    static int frameDelta;
    /** A pass that only redraws, without stepping animations or queue timers. */
    static boolean redrawOnly;

    // Stage state.
    static int currentStage;
    static int currentLevel;
    static int levelIndex = 1;
    /** 7 shorts per level: the count of collected items left, then 3 (x, y) pairs. */
    static short[] levelData = new short[7 * 32];
    /** Saved progress flags, 1 = set; [level + 1] = level done. */
    static byte[] progressFlags = new byte[64];
    static boolean retryFlag;
    static int lives;
    static int[] colorKeys;
    static boolean debugEnabled;
    static boolean autoFire;
    static boolean bannerReset;
    static boolean scrollLock;
    static boolean hudHidden;
    static int drawX;
    static int itemOffset;
    static boolean gameOver;
    static int lastScore;
    static boolean answerReady;
    static int bonusTotal;
    static boolean canContinue;

    // Script blocks.
    static int[] blockIds = new int[0];
    static int[] blockFlags = new int[0];
    static int[] blockTimes = new int[0];
    private static short[][] blockObjects = new short[0][];

    /** ARGB pixels and (w, h) of the rotating images, by anim id. */
    static int[][] rotatingImages = new int[0][];
    static int[] rotatingSizes = new int[0];

    /** Saved lives (rings) and spare lives (a new game's); the checkpoint: object id, its attribute 7, y. */
    static byte[] saveData = new byte[] {3, 2};
    /**
     * -1 = no checkpoint; restart then finds no layout and leaves the player where the level puts
     * it.
     */
    static int checkpointId = -1;
    static short checkpointShape;
    static int checkpointY;

    // Screens: 0 play, others show a text until a key is pressed.
    static final int SCREEN_PLAY = 0;
    static int screen = SCREEN_PLAY;
    private static int transitionTime;
    static int hintId = -1;
    /**
     * Counts down every tick and goes negative freely; only a value above 0 counts as showing.
     */
    private static int[] slotTimes = new int[16];
    /** The level advanceStage chose, loaded at the end of the logic tick; 0 = none. */
    private static int nextLevel;
    /** The stage-clear fireworks: trails rising from the bottom of the screen. */
    static ParticleTrail[] trails = new ParticleTrail[0];
    /** The sound started last. */
    static Player player;

    GameScreen(final MIDlet midlet, final Display display) {
        super(display);
        GameScreen.midlet = midlet;
    }

    /** Continues the saved game: its level, at its checkpoint, with its lives. */
    void init() {
        // A debug build sets the app property Debug: true (README).
        debugEnabled = "true".equals(midlet.getAppProperty("Debug"));
        loadProgress();
        restart();
        // This must follow restart(): loadLevel drops BoardState.player, and the player given the
        // saved rings is the one the reloaded level made.
        BoardState.player.lives = saveData[0];
        super.init();
    }

    /** Called on every start of the MIDlet: shows the screen, and the loop runs while it shows. */
    void onShow() {
        display.setCurrent(this);
    }

    void logicTick() {
        // A fixed step of 1/16 s (the sprites' tick): in the engine's fixed point an object then
        // moves exactly the distance approach() asks for, which the bosses' arrival tests need.
        frameStep = FRAME_PERIOD;
        frameDelta = 16;
        if (transitionTime > 0) {
            transitionTime -= frameStep;
        }
        if (screen != SCREEN_PLAY) {
            // A death (screen 15) with spare lives left (ammoCounts[1] >= 0 after the death's
            // decrement) restarts at once; the last one shows the screen until a key.
            final boolean lifeLeft = screen == 15 && BoardState.ammoCounts[1] >= 0;
            if (lifeLeft || getKeyCode() > 0) {
                // levelIndex is kept, so after the last life the same level starts from its
                // beginning, with no checkpoint.
                if (screen == 15 && !lifeLeft) {
                    newGame();
                }
                screen = SCREEN_PLAY;
                restart();
            }
            // While a screen shows, slot and block timers stand still and no object runs.
            return;
        }
        for (int i = 0; i < slotTimes.length; ++i) {
            slotTimes[i] -= frameStep;
        }
        // -1 marks a block not running; executeBlock sets 0 and it then counts up in ms.
        for (int i = 0; i < blockTimes.length; ++i) {
            if (blockTimes[i] >= 0) {
                blockTimes[i] += frameStep;
            }
        }
        BoardState.runFrame();
        // Loaded only after runFrame returns, so loadLevel's clearing of the object tables cannot
        // happen while runFrame is still walking them.
        if (nextLevel > 0) {
            loadLevel(nextLevel);
            nextLevel = 0;
        }
        // Freed spawned layouts at the end of the table give their slots back.
        while (layoutCount > 0 && levelLayouts[layoutCount - 1] == null) {
            --layoutCount;
        }
    }

    protected void paint(final Graphics g) {
        graphics = g;
        g.setClip(0, 0, 240, 320);
        g.setColor(0x203050);
        g.fillRect(0, 0, 240, 320);
        if (screen != SCREEN_PLAY) {
            showText(0, getText(screen), 120, 150, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        // Back to front: tiles, then the objects, then the HUD and fireworks, with the darkening
        // overlay last.
        drawTiles(g);
        BoardState.tickAll();
        BoardState.updateQueuedSprites(-1);
        drawHud(g);
        for (int i = 0; i < trails.length; ++i) {
            if (!trails[i].finished) {
                trails[i].render(g);
            }
        }
        if (transitionTime > 0) {
            drawOverlay(g);
        }
    }

    /** The tile map as plain blocks, one colour per graphic tile value. */
    private static void drawTiles(final Graphics g) {
        final int x0 = BoardState.cameraLeft >> 12;
        final int y0 = BoardState.cameraTop >> 12;
        // 21 rows and 16 columns: 320 / 16 = 20 and 240 / 16 = 15, plus one for the tile cut by a
        // camera that is not tile-aligned. max(0, ...) skips tiles left of or above the map.
        for (int ty = Math.max(0, y0); ty <= y0 + 20 && ty < mapRows; ++ty) {
            for (int tx = Math.max(0, x0); tx <= x0 + 15 && tx < mapColumns; ++tx) {
                // A tile stands while the collision map holds it; the graphic layer gives its look.
                final int tile = graphicTiles[ty * mapColumns + tx];
                if (collisionTiles[ty * mapColumns + tx] >= 0 && tile >= 0) {
                    g.setColor(0x806040 + tile * 0x101010);
                    g.fillRect((tx << 4) - fromFixed(BoardState.cameraLeft), (ty << 4) - fromFixed(BoardState.cameraTop), 16, 16);
                }
            }
        }
    }

    private static void drawHud(final Graphics g) {
        final BoardState p = BoardState.player;
        if (p != null) {
            g.setColor(0xFFFFFF);
            // ammoCounts[1] is -1 after the final death, so it is shown as 0.
            drawString("x" + Math.max(0, BoardState.ammoCounts[1]), 4, 4, Graphics.TOP | Graphics.LEFT);
            // Rings (player.lives, item kind 11): collected ones fly to (149, 3), and the counter
            // lights up while they arrive.
            if (slotTimes[11] > 0) {
                g.setColor(0xFFFF00);
            }
            drawString("" + Math.max(0, p.lives), 164, 4, Graphics.TOP | Graphics.LEFT);
        }
        if (hintId >= 0) {
            showText(0, getText(hintId), 120, 290, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Loads level n from /levels/n.txt: the objects, the terrain shapes, the tiles, the blocks.
     * Plain text, a record a line, numbers in decimal, '#' starts a comment line:
     * "stage s" sets currentStage; "map cols rows", then rows lines of cols tiles of 16 px ('.' empty,
     * '#' 0, a digit its value); "shape id flags x0 y0 x1 y1 ..." a terrain shape, points in px from
     * its owner (flags: shapeFlags, 0x40 water ...); "group type spriteGroup"; "obj type id x y
     * layoutFlags dataFlags ..." one layout, as many values as the type reads; "block id flags".
     */
    static void loadLevel(final int n) {
        // A checkpoint survives only a reload of the same level, as restart does; any other level
        // clears it.
        if (n != levelIndex) {
            checkpointId = -1;
        }
        BoardState.destroyAll();
        BoardState.player = null;
        BoardState.templateZone = null;
        BoardState.cameraZone = null;
        // The camera's subject and the off-screen pointers belong to the level left.
        BoardState.followSubject = null;
        BoardState.leftPointer = null;
        // A launcher (type 81) of the level left: its trigger zone and the hold on the zone tests.
        BoardState.targetActor = null;
        BoardState.paused = false;
        BoardState.rightPointer = null;
        // Boss 84's ride locks the camera into scrolling; nothing else unlocks it.
        BoardState.autoScroll = false;
        levelIndex = n;
        hintId = -1;
        layoutCount = 0;
        shapeCount = 0;
        nextObjectId = 0;
        liveObjects.clear();
        layoutsById.clear();
        // Group lines set only the types they name, so every other type must go back to "none".
        for (int i = 0; i < typeGroups.length; ++i) {
            typeGroups[i] = -1;
        }
        final Vector blocks = new Vector();
        final String text = readText("/levels/" + n + ".txt");
        int pos = 0;
        int row = -1;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            final String line = text.substring(pos, end).trim();
            pos = end + 1;
            // The mapRows lines after a map record are tile rows whatever they hold, so '#' there
            // is tile 0, not a comment. Each row needs at least mapColumns characters after
            // trim(), or charAt throws. Once row reaches mapRows, normal records resume.
            if (row >= 0 && row < mapRows) {
                for (int x = 0; x < mapColumns; ++x) {
                    final char c = line.charAt(x);
                    collisionTiles[row * mapColumns + x] = graphicTiles[row * mapColumns + x] = (byte) (c == '.' ? -1 : c == '#' ? 0 : c - '0');
                }
                ++row;
                continue;
            }
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            // Every word after a record's first must be a decimal integer, or parseInt throws.
            // Lines with an unknown first word are parsed and then ignored.
            final int[] v = numbers(line);
            if (line.startsWith("stage ")) {
                currentStage = v[0];
            } else if (line.startsWith("map ")) {
                mapColumns = v[0];
                mapRows = v[1];
                collisionTiles = new byte[mapColumns * mapRows];
                graphicTiles = new byte[collisionTiles.length];
                row = 0;
            } else if (line.startsWith("shape ")) {
                // Shape ids and group types index tables of 256, so they must stay below 256.
                final int id = v[0];
                shapeFlags[id] = v[1];
                shapePoints[id] = new int[v.length - 2];
                // n points give n - 1 segments. "shape 3 0 0 0 16 0 16 16" has v.length 8: 3
                // points, (8 - 4) / 2 = 2 angles.
                shapeAngles[id] = new int[(v.length - 4) / 2];
                for (int i = 2; i < v.length; ++i) {
                    shapePoints[id][i - 2] = toFixed(v[i]);
                }
                for (int i = 0; i < shapeAngles[id].length; ++i) {
                    final int a = atan2(v[2 * i + 4] - v[2 * i + 2], v[2 * i + 5] - v[2 * i + 3]);
                    shapeAngles[id][i] = a == 0 ? 0 : a;
                }
                shapeCount = Math.max(shapeCount, id + 1);
            } else if (line.startsWith("group ")) {
                typeGroups[v[0]] = (byte) v[1];
            } else if (line.startsWith("obj ")) {
                // layout[0] type, [1] id, [2] x, [3] y, [4] layoutFlags; the values are cut to
                // short.
                final short[] layout = new short[v.length];
                for (int i = 0; i < v.length; ++i) {
                    layout[i] = (short) v[i];
                }
                // At most 512 layouts a level; one more throws.
                levelLayouts[layoutCount++] = layout;
                // A repeated id replaces the earlier layout here, but both stay in levelLayouts.
                layoutsById.put(new Integer(layout[1]), layout);
                // Spawned objects take ids from here, above every id in the file.
                nextObjectId = Math.max(nextObjectId, layout[1] + 1);
            } else if (line.startsWith("block ")) {
                // v is {id, flags, object ids...}; the object ids go to blockObjects.
                blocks.addElement(v);
            }
        }
        blockIds = new int[blocks.size()];
        blockFlags = new int[blockIds.length];
        blockTimes = new int[blockIds.length];
        blockObjects = new short[blockIds.length][];
        for (int i = 0; i < blockIds.length; ++i) {
            final int[] b = (int[]) blocks.elementAt(i);
            blockIds[i] = b[0];
            blockFlags[i] = b[1];
            blockTimes[i] = -1;
            blockObjects[i] = new short[b.length - 2];
            for (int j = 2; j < b.length; ++j) {
                blockObjects[i][j - 2] = (short) b[j];
            }
        }
        // After the whole file is read, since loadSprites scans levelLayouts up to layoutCount.
        loadSprites();
        BoardState.buildTargetList();
        BoardState.runScriptedSprites();
        // levelIndex * 7 must stay inside levelData's 7 * 32 entries, so levels run below 32.
        levelData[levelIndex * 7] = 3;
    }

    /** Loads the sprite groups that the level's object types use. */
    private static void loadSprites() {
        long groups = 0;
        for (int i = 0; i < layoutCount; ++i) {
            groups |= BoardState.flagsForType(levelLayouts[i][0]);
            final int group = BoardState.getGroup(levelLayouts[i]);
            // Kept below 64 so the shift stays inside the long.
            if (group >= 0 && group < 64) {
                groups |= 1L << group;
            }
        }
        // Types that only spawn (shots, parts) get their groups from the level's group lines; 31 is
        // water effects, queued by the player and by water; 1..3, 6 and 33 hold effects that any object
        // may queue.
        for (int t = 0; t < typeGroups.length; ++t) {
            if (typeGroups[t] >= 0) {
                groups |= 1L << typeGroups[t];
            }
        }
        for (int g = 0; g < 64; ++g) {
            // A loaded group is kept across levels and never read again; a group with no file
            // stays null.
            if (((groups & 1L << g) != 0 || g > 0 && g < 4 || g == 6 || g == 31 || g == 33) && sprites[g] == null && readText("/sprites/" + g + ".txt").length() > 0) {
                sprites[g] = Sprite.load(g);
            }
        }
        // Type 52 draws its frame turned from rotatingImages[anim] (w, h in rotatingSizes): the first frame
        // of each of its group's animations, as ARGB.
        if (typeGroups[52] >= 0 && sprites[typeGroups[52]] != null) {
            final Sprite s = sprites[typeGroups[52]];
            rotatingImages = new int[64][];
            // Two entries per animation: rotatingSizes[2a] = w, rotatingSizes[2a + 1] = h.
            rotatingSizes = new int[128];
            final int[] box = new int[4];
            for (int a = 0; a < 64; ++a) {
                if (s.frameCount(a) > 0) {
                    s.getFrameBounds(box, a, 0, 0, 0, 0);
                    final int w = box[2] - box[0], h = box[3] - box[1];
                    // createImage throws on a zero width or height, so each animation's first
                    // frame needs a non-empty box.
                    final Image image = Image.createImage(w, h);
                    // Shifting by -box[0], -box[1] puts the frame's top-left at (0, 0) of the
                    // image.
                    s.draw(image.getGraphics(), a, 0, -box[0], -box[1], 0);
                    rotatingImages[a] = new int[w * h];
                    image.getRGB(rotatingImages[a], 0, w, 0, 0, w, h);
                    rotatingSizes[a << 1] = w;
                    rotatingSizes[(a << 1) + 1] = h;
                }
            }
        }
        if (effectList[0] == null) {
            effectList[0] = new BlendedRenderer().load("effect0");
            effectList[1] = new Sprite().load("effect1");
            effectList[2] = new Sprite().load("effect2");
            cursorSprite = new Sprite().load("cursor");
        }
    }

    /** The numbers of a line after its first word. */
    static int[] numbers(final String line) {
        final Vector values = new Vector();
        // Words start after the first space, so a line with no space yields an empty array. Runs
        // of spaces are skipped, but tabs are not separators: "obj 5  12 100 40 0" gives {5, 12,
        // 100, 40, 0}.
        int pos = line.indexOf(' ');
        while (pos >= 0 && pos < line.length()) {
            while (pos < line.length() && line.charAt(pos) == ' ') {
                ++pos;
            }
            int end = line.indexOf(' ', pos);
            if (end < 0) {
                end = line.length();
            }
            if (end > pos) {
                values.addElement(new Integer(Integer.parseInt(line.substring(pos, end))));
            }
            pos = end;
        }
        final int[] v = new int[values.size()];
        for (int i = 0; i < v.length; ++i) {
            v[i] = ((Integer) values.elementAt(i)).intValue();
        }
        return v;
    }

    /**
     * Returns 1 when the segment (x1,y1)-(x2,y2) crosses (x3,y3)-(x4,y4), with the crossing in
     * BaseCanvas.hitX/hitY; 0 otherwise.
     */
    static int segmentIntersection(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4) {
        final long dx1 = x2 - x1, dy1 = y2 - y1, dx2 = x4 - x3, dy2 = y4 - y3;
        // The cross product of the two directions; 0 means the segments are parallel or collinear,
        // which counts as no crossing.
        final long den = dx1 * dy2 - dy1 * dx2;
        if (den == 0) {
            return 0;
        }
        // t / den and u / den are the crossing's positions along each segment. The test below
        // keeps both within [0, 1], ends included, flipping the comparisons when den is negative.
        final long t = (long) (x3 - x1) * dy2 - (long) (y3 - y1) * dx2;
        final long u = (long) (x3 - x1) * dy1 - (long) (y3 - y1) * dx1;
        if (den > 0 ? t < 0 || t > den || u < 0 || u > den : t > 0 || t < den || u > 0 || u < den) {
            return 0;
        }
        // Multiplying before dividing keeps the precision. (0,0)-(10,0) against (5,-5)-(5,5): den
        // 100, t 50, u 50, giving the hit (5, 0).
        hitX = (int) (x1 + dx1 * t / den);
        hitY = (int) (y1 + dy1 * t / den);
        return 1;
    }

    static void drawFrame(final int spr, final int anim, final int frame, final int x, final int y, final int transform) {
        sprites[spr].draw(graphics, anim, frame, fromFixed(x - BoardState.cameraLeft), fromFixed(y - BoardState.cameraTop), transform);
    }

    /**
     * A line in screen px with the alpha of argb, drawn a pixel at a time (BaseCanvas.drawPixels
     * blends it); pixels off the screen are skipped.
     */
    static void drawBlendedLine(final int x1, final int y1, final int x2, final int y2, final int argb) {
        final int[] pixel = new int[] {argb};
        // One pixel per step along the longer axis, both ends drawn. (0,0)-(4,2) has 4 steps and
        // gives y 0, 0, 1, 1, 2. Equal ends draw one pixel.
        final int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= steps; ++i) {
            final int x = steps == 0 ? x1 : x1 + (x2 - x1) * i / steps;
            final int y = steps == 0 ? y1 : y1 + (y2 - y1) * i / steps;
            if (x >= 0 && x < 240 && y >= 0 && y < 320) {
                drawPixels(pixel, 0, 1, x, y, 1, 1, true);
            }
        }
    }

    /**
     * Rotates a w*h ARGB image about (px, py) by an angle; out gets the offset of the result from
     * the unrotated top-left and its size. A positive angle turns it anticlockwise on the screen
     * (BoardState.rotatePoint turns the other way): so the drawings of types 52 and 87 turn
     * their frames with their shapes, and type 81's with the place it gives the player.
     */
    static int[] rotate(final int[] argb, final int w, final int h, final int px, final int py, final int angle, final int[] out) {
        // c and s are scaled so that >> 8 brings the products back to px. Negating sin gives the
        // turn direction described above.
        final int c = cos(angle), s = -sin(angle);
        int minX = 0, minY = 0, maxX = 0, maxY = 0;
        // The four corners, taken relative to the pivot and turned, give the bounding box of the
        // result.
        for (int k = 0; k < 4; ++k) {
            final int cx = ((k & 1) == 0 ? 0 : w) - px, cy = ((k & 2) == 0 ? 0 : h) - py;
            final int rx = cx * c - cy * s >> 8, ry = cx * s + cy * c >> 8;
            minX = Math.min(minX, rx);
            maxX = Math.max(maxX, rx);
            minY = Math.min(minY, ry);
            maxY = Math.max(maxY, ry);
        }
        final int rw = maxX - minX + 1, rh = maxY - minY + 1;
        final int[] result = new int[rw * rh];
        for (int y = 0; y < rh; ++y) {
            for (int x = 0; x < rw; ++x) {
                final int dx = x + minX, dy = y + minY;
                // Each result pixel is mapped back into the source with the inverse turn, so the
                // result has no holes. Pixels that fall outside the source stay 0, fully
                // transparent.
                final int sx = (dx * c + dy * s >> 8) + px, sy = (-dx * s + dy * c >> 8) + py;
                if (sx >= 0 && sx < w && sy >= 0 && sy < h) {
                    result[y * rw + x] = argb[sy * w + sx];
                }
            }
        }
        // out[0], out[1] are relative to the unrotated top-left, so the caller adds them to where
        // it would draw the plain frame.
        out[0] = px + minX;
        out[1] = py + minY;
        out[2] = rw;
        out[3] = rh;
        return result;
    }

    static void drawWaves(final int x, final int y) {
        graphics.setColor(0x60A0FF);
        for (int i = x; i < 240; i += 8) {
            graphics.drawArc(i, y - 2, 8, 4, 180, 180);
        }
    }

    static void drawNumber(final int value, final int x, final int y, final int anchor, final int digits) {
        String s = "" + value;
        while (s.length() < digits) {
            s = "0" + s;
        }
        graphics.setColor(cursorSprite.palette == 0 ? 0xFFFFFF : 0xFF4040);
        graphics.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /** The HUD label over the player. */
    static void drawLabel(final int font, final String text, final int x, final int y, final int p4, final int p5, final int p6, final int anchor) {
        if (!hudHidden) {
            graphics.setColor(0xFFFF80);
            graphics.drawString(text, x, y, anchor);
        }
    }

    static void showText(final int font, final String s, final int x, final int y, final int anchor) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, font == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        graphics.setColor(0xFFFFFF);
        graphics.drawString(s, x, y, anchor);
    }

    /** A text that bobs up and down, centred on x. */
    static void animateText(final String s, final int x, final int y) {
        showText(1, s, x, y + (frameCounter >> 1 & 3), Graphics.HCENTER | Graphics.TOP);
    }

    /** Shows the hint with that id, or hides it for -1. */
    static void showHint(final int id, final boolean a, final boolean b) {
        hintId = id;
    }

    /** Darkens the whole screen. */
    static void drawOverlay(final Graphics g) {
        final int[] row = new int[240];
        for (int i = 0; i < 240; ++i) {
            row[i] = 0x80000000;
        }
        // One row for all 320 (scan 0), blended over the screen.
        drawPixels(row, 0, 0, 0, 0, 240, 320, true);
    }

    /** Draws the head of a rising particle trail at ParticleTrail.lastX/lastY. */
    static void drawTrailHead(final Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(ParticleTrail.lastX - 1, ParticleTrail.lastY - 1, 3, 3);
    }

    /** Shows a HUD counter for a while when its item is collected. */
    static void flashCounter(final short kind) {
        // Only 16 slots: kind & 15 maps kinds 11 and 27 to the same slot. It stays lit for 1000 ms
        // of logic ticks.
        slotTimes[kind & 15] = 1000;
    }

    /** The background layer in slot 2..4, -1 = none. */
    static int getSlotValue(final int slot) {
        return SoundPlayer.layerWidth[slot] > 0 ? slot : -1;
    }

    /** A sound cue: kind 1 a sound effect, kind 0 a jingle. */
    static void playCue(final int kind, final int id) {
        playSound(id);
    }

    /** Plays /sounds/id.wav through the phone's media API. */
    static void playSound(final int id) {
        try {
            // A missing sound file plays nothing and leaves the current sound running.
            final InputStream in = GameScreen.class.getResourceAsStream("/sounds/" + id + ".wav");
            if (in == null) {
                return;
            }
            // Only one sound at a time: the one playing stops when the next starts.
            if (player != null) {
                player.close();
            }
            player = Manager.createPlayer(in, "audio/x-wav");
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Leaves the level for the next one (level 1 after the last), at the end of this logic tick.
     * A cleared stage (next: trigger action 5) is celebrated with rising particle trails.
     */
    static void advanceStage(final boolean next) {
        // The stage after the last shipped level is level 1: with no /levels/6.txt, level 5 goes
        // on to 1.
        nextLevel = readText("/levels/" + (levelIndex + 1) + ".txt").length() > 0 ? levelIndex + 1 : 1;
        setTransition(2, 1);
        if (next) {
            trails = new ParticleTrail[4];
            for (int i = 0; i < 4; ++i) {
                trails[i] = new ParticleTrail(i);
                trails[i].reset(600, 40, (i & 1) == 0);
            }
        }
    }

    /**
     * Shows screen id (its text is getText(id)) until a key is pressed; the level then restarts.
     * Screen 17, the pass (leaving player action 52), goes on to the next stage: that level loads
     * at the end of this tick, and the key starts it.
     */
    static void enterScreen(final int id) {
        screen = id;
        if (id == 17) {
            advanceStage(false);
        }
    }

    static void setTransition(final int a, final int b) {
        transitionTime = 300;
    }

    static int indexOfId(final short id) {
        for (int i = 0; i < blockIds.length; ++i) {
            if (blockIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Starts script block i: its objects are activated and its timer runs. */
    static void executeBlock(final int i) {
        blockTimes[i] = 0;
        for (int j = 0; j < blockObjects[i].length; ++j) {
            activateObject(blockObjects[i][j]);
        }
    }

    static void finishBlock(final int i) {
        blockTimes[i] = -1;
    }

    /** Lets the layout with that id spawn again and brings it to life. */
    static void activateObject(final short id) {
        final short[] layout = (short[]) layoutsById.get(new Integer(id));
        if (layout != null) {
            // layout[4] is the layout's layoutFlags from the obj line.
            layout[4] &= ~8256;
            getActiveObject(id);
        }
    }

    /** The live object with that id, created from its layout when needed. */
    static BoardState getActiveObject(final short id) {
        return BoardState.find(id, true);
    }

    /** Loads level levelIndex again, with the player at the checkpoint when one was reached. */
    static void restart() {
        loadLevel(levelIndex);
        final short[] checkpoint = (short[]) layoutsById.get(new Integer(checkpointId));
        if (checkpoint != null) {
            // x is the layout's px, turned fixed; checkpointY is already in the units setPosition
            // takes.
            BoardState.player.setPosition(toFixed(checkpoint[2]), checkpointY);
            // The view jumps there, held by the whole map until the zones there take over.
            BoardState.cameraZone = BoardState.getTemplate();
            BoardState.setTarget(null, true);
        }
    }

    /** After the last life: a new game's spare lives, no checkpoint; saved. */
    static void newGame() {
        saveData[0] = 3;
        saveData[1] = 2;
        BoardState.ammoCounts[1] = saveData[1];
        checkpointId = -1;
        // Writes the current levelIndex too, so the new game resumes at this level.
        saveGame(false);
    }

    /** Writes the lives and the progress flags to the phone's record store. */
    static void saveGame(final boolean checkpoint) {
        // 75 bytes: saveData at 0..1, progressFlags at 2..65, levelIndex at 66, then checkpointId
        // and checkpointY, 4 bytes each, high byte first.
        final byte[] record = new byte[saveData.length + progressFlags.length + 9];
        System.arraycopy(saveData, 0, record, 0, saveData.length);
        System.arraycopy(progressFlags, 0, record, saveData.length, progressFlags.length);
        int p = saveData.length + progressFlags.length;
        record[p++] = (byte) levelIndex;
        // Stored as a single byte, so loadProgress reads back levels 1..127 only.
        for (int shift = 24; shift >= 0; shift -= 8) {
            record[p++] = (byte) (checkpointId >> shift);
        }
        for (int shift = 24; shift >= 0; shift -= 8) {
            record[p++] = (byte) (checkpointY >> shift);
        }
        try {
            final RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                // The store only ever holds this one record, and the first addRecord in a new
                // store gets id 1.
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Remembers the checkpoint the player restarts at, and saves it. */
    static void saveState(final int id, final short shape, final int y) {
        checkpointId = id;
        checkpointShape = shape;
        checkpointY = y;
        saveGame(true);
    }

    /** Reads back what saveGame wrote, when the MIDlet starts. */
    static void loadProgress() {
        try {
            final RecordStore store = RecordStore.openRecordStore("save", true);
            // A new or empty store leaves the defaults in place.
            final byte[] record = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            int p = saveData.length + progressFlags.length;
            // A record of a level this build does not ship is not continued.
            if (record != null && readText("/levels/" + record[p] + ".txt").length() > 0) {
                System.arraycopy(record, 0, saveData, 0, saveData.length);
                System.arraycopy(record, saveData.length, progressFlags, 0, progressFlags.length);
                levelIndex = record[p++];
                checkpointId = 0;
                for (int i = 0; i < 4; ++i) {
                    // & 0xFF stops each byte from extending its sign; the first byte's sign comes
                    // back through the shifts, so FF FF FF FF reads as -1, no checkpoint.
                    checkpointId = checkpointId << 8 | record[p++] & 0xFF;
                }
                checkpointY = 0;
                for (int i = 0; i < 4; ++i) {
                    checkpointY = checkpointY << 8 | record[p++] & 0xFF;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // Runs even without a save, so a first start gets the default spare lives.
        BoardState.ammoCounts[1] = saveData[1];
    }
}
