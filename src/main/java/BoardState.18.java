final class BoardState {
    BoardState next;
    static BoardState head;
    BoardState next2;
    static BoardState head2;

    int state = -1;
    int animFrame;
    int flags;
    int delay;

    short[] attributes;
    int[] counters = new int[15];

    /// Scratch buffer; slots 2 and 3 receive the nearest hit point of a collision scan.
    static int[] scratch = new int[32];

    public static boolean paused2;
    int posX;
    int posY;
    int offsetX2;
    int offsetY;
    int rotation;

    int slot;
    int lastX;

    /**
     * Edges relative to posX/posY, in the order left, top, right, bottom.
     */
    int[] bounds = new int[4];
    /**
     * Same edge order in world coordinates, as used by the overlap tests.
     */
    int[] altBounds = new int[4];
    /**
     * Shared by every object; checkCollision builds its world-space swept box here.
     */
    static int[] bestExtents = new int[4];

    public static boolean gameOver2;
    public static boolean blocked;
    public static int[] ammoCounts = new int[10];
    public static BoardState lastObject;

    public static int coins;
    public static int elapsed;
    public static long randomSeed;
    public static short energy;
    public static int[] levelData;
    public int actionId;
    int flagBits;

    int targetIndex;
    int lockId;
    int deltaX;
    int deltaY;
    int pendingF;

    /**
     * Each entry is target animFrame << 16 | event flags. eventCount is shared by all objects.
     */
    static int[] eventQueue;
    static int eventCount;

    private static final short[] bitTable;

    private static final short[] defaultParams;

    static final int[] neighborOffsets;

    static final int[] buttonMap;

    /**
     * Carry this entity along with {@code entity}'s motion.
     */
    private void moveBy(BoardState entity) {
        if (entity.state == 33) {
            int v = multiplyFixed(entity.attributes[8] << 8);
            offsetX2 += multiplyFixed(v);
        } else if (entity.state == 52) {
            int arcAngle_a = 0;
            int w = entity.counters[0];
            rotateAround(
                BaseCanvas.toFixed(-entity.attributes[8]),
                -3072, w, 0, 0);
            // rotateAround leaves its point in scratch[2] and scratch[3]; each pair is read before
            // the next call overwrites it.
            int cross_70 = scratch[2];
            int offsetX_70 = scratch[3];
            rotateAround(
                BaseCanvas.toFixed(entity.attributes[8]),
                -3072, w, 0, 0);
            int cross_64 = scratch[2];
            int offsetY_64 = scratch[3];
            // Interpolate Y on the line through the two rotated points at this object's next X.
            // Then convert it to an offset from posY, with 128 of clearance.
            offsetY = (posX + offsetX2 - entity.posX) * (offsetY_64 - offsetX_70) / (cross_64 - cross_70)
                + (entity.posY - BaseCanvas.scaleFixed(3072, BaseCanvas.sine(BaseCanvas.baseAngle - w)))
                - posY
                - 128;
        } else {
            int x = entity.offsetX2;
            int y = entity.offsetY;
            offsetX2 += x;
            // Horizontal motion is always inherited; vertical motion only when the carrier has
            // data flag 2.
            if (entity.hasDataFlag(2)) {
                offsetY += y;
            }
            BoardState held;
            // A state 10 object with attribute 11 equal to 9 drags the object cached under
            // attribute 12 to its own position and offsets.
            if (state == 10
                    && attributes[11] == 9
                    && (held = findCachedFrame(attributes[12], true)) != null) {
                held.setPosition(posX, posY);
                held.offsetX2 = offsetX2;
                held.offsetY = offsetY;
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
        BoardState untied = head;
        // Only objects with delay below 200 are visited; the walk stops at the first one that is
        // not.
        while (untied != null && untied.delay < 200) {
            if (untied.hasDataFlag(0x02)) {
                short layer = untied.attributes[7];
                // Layers with bit 0x10 in layerOffsets are ignored by this sweep.
                if ((GameScreen.layerOffsets[layer] & 0x10) == 0) {
                    int[] segs = GameScreen.layerPoints[layer];
                    // Points are x,y pairs forming a polyline: n points give n-1 segments, so
                    // length 8 gives 3.
                    int segCount = segs.length - 2 >> 1;
                    for (int i = 0; i < segCount; i++) {
                        int off = i << 1;
                        if (clipSegmentToRect(
                                untied.posX + segs[off], untied.posY + segs[off + 1],
                                untied.posX + segs[off + 2], untied.posY + segs[off + 3],
                                bestExtents)) {
                            return true;
                        }
                    }
                }
            }
            untied = untied.next;
        }
        return false;
    }

    private static boolean scanCollisions(int x1, int y1, int x2, int y2, boolean strictCheck, boolean returnOnlyIntersection) {
        BoardState current = head;
        boolean found = false;
        int bestX = 0, bestY = 0;
        
        while (current != null && current.delay < 200) {
            if (current.hasDataFlag(0x02)) {
                short layerId = current.attributes[7];
                int[] pts = GameScreen.layerPoints[layerId];
                int numSegments = (pts.length - 2) >> 1;
                
                for (int j = 0; j < numSegments; j++) {
                    if (pts.length < 4) break;
                    
                    boolean skipThisSegment = false;
                    // returnOnlyIntersection keeps only layers with some of bits 0x250;
                    // strictCheck drops layers with bit 0x10.
                    if (returnOnlyIntersection && (GameScreen.layerOffsets[layerId] & 0x250) == 0) {
                        skipThisSegment = true;
                    }
                    if (strictCheck && (GameScreen.layerOffsets[layerId] & 0x10) != 0) {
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
        int loop1 = offsetX2 >= 0 ? 2 : 0;
        int loop2 = offsetY >= 0 ? 3 : 1;
        if (offsetX2 == 0 && isMirrored()) {
            loop1 = 0;
        }

        int i = loop1 >> 1;
        int j = loop2 >> 1;
        int curTileX = BaseCanvas.fromFixed(((posX + bounds[loop1]) - (defaultParams[loop1] * 127))) - i;
        int curTileY = BaseCanvas.fromFixed(((posY + bounds[loop2]) - (defaultParams[loop2] * 127))) - j;
        int curTileX1 = BaseCanvas.fromFixed(((posX + bounds[2 - loop1]) - (defaultParams[2 - loop1] * 127))) - 1 + i;// calculating tile coordinate updates based on physics
        int curTileY1 = BaseCanvas.fromFixed(((posY + bounds[4 - loop2]) - (defaultParams[4 - loop2] * 127))) - 1 + j;
        int nextTileX = BaseCanvas.fromFixed(((altBounds[loop1] - (defaultParams[loop1] * 127)))) - i;
        int nextTileY = BaseCanvas.fromFixed(((altBounds[loop2] - (defaultParams[loop2] * 127)))) - j;
        int xMapIndex = pixelToTileX(curTileX);
        int xMapIndex2 = pixelToTileX(curTileX1);
        int nextMapX = pixelToTileX(nextTileX);
        int yMapIndex = pixelToTileY(curTileY);
        int yMapIndex2 = pixelToTileY(curTileY1);
        int nextMapY = pixelToTileY(nextTileY);
        // Steps are -1 or +1: loop1 - 1 maps 0/2 to -1/+1, and loop2 - 2 maps 1/3 to -1/+1.
        int startingX = loop1 - 1;
        int startingY = loop2 - 2;
        int finalOffsetX = offsetX2;
        int finalOffsetY = offsetY;
        boolean isInitialYpos = yMapIndex == nextMapY;
        int startX = isInitialYpos ? xMapIndex + startingX : xMapIndex2;
        int endX = nextMapX + startingX;
        int respectiveYpos = nextMapY + startingY;
        // Turn the X step around if it points away from endX, so the column walk reaches endX.
        if ((endX - startX) * startingX < 0) {
            startingX = -startingX;
        }
        int mapIndexLoc = 0;
        int startY = startingY;
        // Walk tile columns from the current leading edge toward the one after the move. The first
        // matching tile snaps the offset so the edge sits on that tile's boundary; the scan stops
        // after about 100 cells.
        while (startX != endX) {
            if (!isInitialYpos) {
                isInitialYpos = startX == xMapIndex + startingX;
            }
            boolean isInitialPos = !isInitialYpos;
            startY = isInitialYpos ? yMapIndex2 : yMapIndex + startingY;
            while (startY != respectiveYpos) {
                mapIndexLoc++;
                if (!isInitialPos) {
                    isInitialPos = startY == yMapIndex + startingY;
                }
                int substituteVal;
                int mapTile = getTile(startX, startY);
                boolean canMove = mapTile == 0;
                if (GameScreen.currentStage == 2) {
                    canMove = mapTile >= 0 && mapTile < 9;
                }
                if (isInitialPos && canMove) {
                    // movedFlag bits are 1 << edge index: 1 left, 2 top, 4 right, 8 bottom.
                    movedFlag |= 1 << loop2;
                    int moveToCoord = BaseCanvas.toFixed(((startY + bitTable[loop2]) << 4) + defaultParams[loop2]);
                    finalOffsetY = moveToCoord - (posY + bounds[loop2]);
                    respectiveYpos = startY + startingY;
                    break;
                } else if (isInitialYpos && canMove) {
                    movedFlag |= 1 << loop1;
                    substituteVal = BaseCanvas.toFixed(((startX + bitTable[loop1]) << 4) + defaultParams[loop1]);//calculate offset using collision bounding box
                    finalOffsetX = substituteVal - (posX + bounds[loop1]);
                    startX = endX - startingX;
                    break;
                } else {
                    startY += startingY;
                    // scan limit against runaway loops
                    if (mapIndexLoc > 100) {
                        break;
                    }
                    continue;
                }
            }

            startX += startingX;
            if (mapIndexLoc > 100) {
                break;
            }
        }

        if (movedFlag != 0) {
            layoutDrawRect(finalOffsetX, finalOffsetY, false);
            int resultHandling = handleEvent(mapCollidable, 5, (0x4000 | movedFlag), 0, 0, true);
            // A handler result of 4 rejects the snapped offsets; 3 or 4 also keeps the draw Y
            // after vertical contact.
            if (resultHandling != 4) {
                offsetX2 = finalOffsetX;
                offsetY = finalOffsetY;
            }
            moveByVelocity();
            if ((movedFlag & 10) != 0 && resultHandling != 3 && resultHandling != 4) {
                setDrawY(0);
            }
            setSpeedFlags(mapCollidable.animFrame, (0x4000 | movedFlag), 0);
        }
        // The result is always false.
        return false;
    }

    private static void markBlockedTiles(int[] rect) {
        int blockedUs = 0;
        // A rect with zero width or height marks nothing.
        if (rect[2] - rect[0] == 0) {
            return;
        }
        if (rect[3] - rect[1] == 0) {
            return;
        }
        int mapX = BaseCanvas.fromFixed((rect[0] - 127));
        int mapY = BaseCanvas.fromFixed((rect[1] - 127));
        int mapX2 = BaseCanvas.fromFixed((rect[2] + 127));
        int mapY2 = BaseCanvas.fromFixed((rect[3] + 127));
        int xMapIndex = pixelToTileX(mapX);
        int yMapIndex = pixelToTileY(mapY);
        int xMapIndex2 = pixelToTileX(mapX2);
        int yMapIndex2 = pixelToTileY(mapY2);
        for (int curY = yMapIndex; curY <= yMapIndex2; curY++) {
            for (int curX = xMapIndex; curX <= xMapIndex2; curX++) {
                int mapTile = getTile(curX, curY);
                boolean canBlockUs = mapTile == 0;
                if (GameScreen.currentStage == 2) {
                    canBlockUs = mapTile >= 0 && mapTile < 9;
                }
                if (canBlockUs) {
                    setTileFlags(curX, curY, -1);
                    addQueuedSprite(256, -1, 3, 4, 0, BaseCanvas.toFixed(curX << 4), BaseCanvas.toFixed(curY << 4));
                    blockedUs = 1;
                }
            }
        }
        // Stage 2 re-derives tiles within one tile of the rect. A 4-bit mask of neighbours in
        // range 0..8 indexes buttonMap; its low byte goes to frameData and its next byte to
        // frameDataAlt.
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
                    int previousFlags = 0;
                    for (int dir = 0; dir < 4; dir++) {
                        // neighborOffsets holds (dx, dy) pairs, one per direction.
                        int neighborY = i + neighborOffsets[(dir << 1) + 1];
                        int neighborX = j + neighborOffsets[dir << 1];
                        int neighborTile = getTile(neighborX, neighborY);
                        boolean neighborHasMatch = neighborTile >= 0 && neighborTile < 9;
                        if (!neighborHasMatch) {
                            continue;
                        }
                        previousFlags |= 1 << dir;
                    }
                    setTileFlags(j, i, (buttonMap[previousFlags] & 0xff));
                    setTileValue(j, i, ((buttonMap[previousFlags] >> 8) & 0xff));
                }
            }
        }
        // The message is shown once per call, however many tiles matched.
        if (blockedUs != 0) {
            GameScreen.showMessage(1, 2);
        }
    }

    private static void setTileValue(int tileX, int tileY, int id) {
        // Row-major with frameTick columns. There is no range check here, so callers must pass
        // in-map coordinates.
        GameScreen.frameDataAlt[tileY * GameScreen.frameTick + tileX] = (byte) id;
    }

    private static void setTileFlags(int tile_X, int tile_Y, int flags) {
        BaseCanvas.setByte(GameScreen.frameData, tile_Y * GameScreen.frameTick + tile_X, (byte) flags);
    }

    private static int getTile(int mapCord_x, int mapCord_y) {
        // Off-map cells read as 16384, which fails both the == 0 and the 0..8 tests, so the tile
        // writers above are never reached for them.
        if (mapCord_x < 0 || mapCord_x >= GameScreen.frameTick || mapCord_y < 0 || mapCord_y >= GameScreen.frameCounter) {
            return 16384 ;
        }

        int index = (mapCord_y * GameScreen.frameTick) + mapCord_x;
        int num = BaseCanvas.getByte(GameScreen.frameData, index);
        return num;
    }

    private boolean collideWithActor(BoardState other, int collidFlag, boolean repos) {
        boolean blockChanges = true;
        boolean ret = false;
        // Clearing 512 first stops collideActors from recursing back here; it is set again at the
        // end.
        other.clearStatus(512);
        int collPoints = other.tileAt(-1, -1);
        int[] sourceBbox = new int[4];
        for (int i = 2; i < collPoints; i++) {
            // With status 1024, only box 2 runs the event hooks. Later boxes still resolve but
            // pass runHooks as false.
            if (i != 2 && other.hasStatus(1024)) {
                blockChanges = false;
            }

            int posX = other.offsetX2;
            int posY = other.offsetY;
            other.computeBounds(sourceBbox, i, other.counters[12],
                    other.counters[11]);
            other.computeBounds(other.bounds, i, -1, -1);
            // Mirroring negates and swaps left and right, e.g. left -4, right 10 becomes left -10,
            // right 4.
            if (other.isMirrored()) {
                int tmp_B = other.bounds[0];
                other.bounds[0] = -other.bounds[2];
                other.bounds[2] = -tmp_B;
                int tmp_S = sourceBbox[0];
                sourceBbox[0] = -sourceBbox[2];
                sourceBbox[2] = -tmp_S;
            }

            // Shift the offset by the difference between the box centres so the moved box is
            // tested where box i would land. The saved offsets are restored after each box.
            other.offsetX2 += rectCenterX(other.bounds) - rectCenterX(sourceBbox);
            other.offsetY += rectCenterY(other.bounds) - rectCenterY(sourceBbox);
            other.moveByVelocity();
            if (rectsOverlap(altBounds, other.altBounds)) {
                ret |= collideActors(other, collidFlag, repos, blockChanges);
            }
            
            other.offsetX2 = posX;
            other.offsetY = posY;
        }

        other.updateClipRect();
        other.moveByVelocity();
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
        int deltaX = offsetX2 - other.offsetX2;
        int deltaY = offsetY - other.offsetY;
        int finalOffX = 0;
        int finalOffY = 0;
        int collisionFlag = 0;
        int idxX = deltaX >= 0 ? 2 : 0;
        int idxY = deltaY >= 0 ? 3 : 1;
        if (deltaY != 0 && (eventFlag & 0xa | 0x600) != 0) {
            finalOffY = reposStateChange ? other.altBounds[4 - idxY] - (posY + bounds[idxY])
                    + defaultParams[idxY] : other.posY + other.bounds[idxY] + other.offsetY - (posY + bounds[idxY]);
            if (Math.abs(deltaY) >= Math.abs(finalOffY) || Math.abs(other.offsetY) >= Math.abs(finalOffY)) {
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
        if (deltaX != 0 && (eventFlag & 5 | 0x1800) != 0) {
            finalOffX = reposStateChange ? other.altBounds[2 - idxX] - (posX + bounds[idxX])
                    + defaultParams[idxX] : other.posX + other.bounds[idxX] + other.offsetX2 - (posX + bounds[idxX]);
            boolean collideFlag = false;
            if (reposStateChange) {
                if (Math.abs(deltaX) < Math.abs(finalOffX) && Math.abs(other.offsetX2) < Math.abs(finalOffX)) {
                    collideFlag = false;
                    if ((collisionFlag & 10) == 0 && BaseCanvas.sameSign(posX - other.posX, finalOffX)) {
                        collideFlag = true;
                    }
                } else {
                    collideFlag = true;
                }
            } else if (Math.abs(deltaX) < Math.abs(finalOffX) && Math.abs(other.offsetX2) < Math.abs(finalOffX)) {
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
            int newOffsetX = offsetX2;
            int newOffsetY = offsetY;
            // Vertical contact wins: when both axes collide, only Y is snapped and X keeps its
            // offset.
            if ((collision & 0xa) != 0) {
                newOffsetY = finalOffY;
            } else if ((collision & 5) != 0) {
                newOffsetX = finalOffX;
            }
            layoutDrawRect(newOffsetX, newOffsetY, false);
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
                offsetX2 = newOffsetX;
                offsetY = newOffsetY;
                if (resultHandling != 3 && (collision & 10) != 0) {
                    setDrawY(0);
                }
                // Landing on top of an object with data flag 32 carries this one along. If
                // updateExtents then reports true, the contact is reported with code 8192 and
                // resolution ends.
                if ((collision & 2) != 0 && other.hasDataFlag(32)) {
                    moveBy(other);
                    moveByVelocity();
                    if (updateExtents()) {
                        setSpeedFlags(other.animFrame, 8192 | collision, 0);
                        return true;
                    }
                }
                setSpeedFlags(other.animFrame, 0x2000 | collision, 0);
            }
            moveByVelocity();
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
        int event = 0;
        boolean intersect = false;
        // For state 3 the test is inverted: contact means this box is not wholly inside the
        // other's, so leaving it counts.
        if (other.state != 3) {
            intersect = rectsOverlap(altBounds, other.altBounds);
        } else {
            intersect = !rectContains(altBounds, other.altBounds);
        }
        if (intersect) {
            if (other.hasDataFlag(02)) {
                BoardState collider = null;
                BoardState extra = null;
                if (hasDataFlag(02)) {
                    collider = this;
                    extra = other;
                } else {
                    collider = other;
                    extra = this;
                }
                if (pending == -1) {
                    return collideWithAll(extra.altBounds, collider);
                }
                return collideFrame(extra.altBounds, collider, pending);
            }
            if (other.state == 19) {
                queueEvent((0x4000 | (other.animFrame << 16)));
                return true;
            }
            // Queued as animFrame << 16 plus a flag: 0x4000 for state 19, otherwise 0x2000 with
            // the interaction code.
            queueEvent((0x2000 | (other.animFrame << 16) | interaction));
            return true;
        }
        return false;
    }

    private boolean collidesWithSegment(int[] target, BoardState source, int arr_i) {
        short layerId = source.attributes[7];
        int[] pts = GameScreen.layerPoints[layerId];
        int i = arr_i << 1;
        // Segment arr_i needs points arr_i and arr_i + 1; past the last point there is no segment.
        if (i + 4 > pts.length) {
            return false;
        }
        int seg_x1 = source.posX + pts[i];
        int seg_y1 = source.posY + pts[i + 1];
        int seg_x2 = source.posX + pts[i + 2];
        int seg_y2 = source.posY + pts[i + 3];
        // The segment's box grows by the source's velocity on the side it moves toward. It is then
        // normalised so that x1 <= x2 and y1 <= y2.
        if (source.offsetX2 >= 0) {
            seg_x2 += source.offsetX2;
        } else {
            seg_x1 += source.offsetX2;
        }
        
        if (source.offsetY >= 0) {
            seg_y2 += source.offsetY;
        } else {
            seg_y1 += source.offsetY;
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
        return boxOverlaps(target, seg_x1, seg_y1, seg_x2, seg_y2);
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
        if (deltaY > 0 && (other = findCachedFrame(deltaY, false)) != null) {
            interaction = interactionCode(other);
            if (interaction != 0 && other != this) {
                reportInteraction(other, interaction, pendingF);
            }
        }
        
        // This walk stops once delay exceeds 100, a lower cut than the 200 used by the collision
        // scans.
        for (BoardState entity = head; entity != null && entity.delay <= 100; entity = entity.next) {
            interaction = interactionCode(entity);
            if (interaction != 0 && entity != this) {
                reportInteraction(entity, interaction, -1);
            }
        }
    }

    private void resetFrame() {
        // eventCount is static, so this clears the queue for every object. Last frame's ids move
        // to deltaY/deltaX and -1 marks none; updateContacts looks up deltaY only when it is above
        // 0.
        eventCount = 0;
        deltaY = targetIndex;
        pendingF = getHighFlags();
        deltaX = lockId;
        flagBits = 0;
        targetIndex = -1;
        lockId = -1;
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
        int yIndex = 0;
        int yDir = 1;
        // Two passes: forward over the queue, then yIndex-- steps from eventCount to the last
        // entry and the walk runs back to 0, so each event is tried in both orders.
        for (int pass = 0; pass < 2; pass++) {
            while (yIndex >= 0 && yIndex < eventCount) {
                boolean overlaps;
                // The target's animFrame is in the high 16 bits and the event flags in the low 16.
                // Entries whose target is not found are skipped.
                int targetId = eventQueue[yIndex] >> 16;
                int flags = eventQueue[yIndex] & 0xffff;
                BoardState otherWby;
                if ((otherWby = findCachedFrame(targetId, false)) == null) {
                    yIndex += yDir;
                    continue;
                }
                boolean reposStateChange = true;
                if (otherWby.state != 3) {
                    overlaps = rectsOverlap(altBounds, otherWby.altBounds);
                } else {
                    overlaps = !rectContains(altBounds, otherWby.altBounds);
                    reposStateChange = false;
                }
                if (overlaps) {
                    // Precedence is 0x8000 (moveAgainst with the low 5 bits), then 0x4000 tile,
                    // then 0x2000 actor; only the first set bit is handled.
                    if ((flags & 0x8000) != 0) {
                        if (moveAgainst(this, otherWby, eventQueue[yIndex] & 31)) {
                            return true;
                        }
                    } else if ((flags & 0x4000) != 0) {
                        resolveTileCollision(otherWby);
                    } else if ((flags & 0x2000) != 0 && collideActors(otherWby, flags, reposStateChange, true)) {
                        return true;
                    }
                }
                yIndex += yDir;
            }
            yIndex--;
            yDir *= -1;
        }
        return false;
    }

    private boolean canInteract(BoardState other, int event) {
        int type = other.actionId;
        int otherState = other.state;
        
        // Only state 1 objects can interact. Flag 0x80 on the other object always allows it, and
        // unmatched cases fall through to false.
        if (this.state == 1) {
            if ((other.flags & 0x80) != 0) {
                return true;
            }

            if (otherState == 92) {
                if (type == 2003) {
                    return true;
                }
                
            } else if (otherState == 30) {
                if (type == 2000) {
                    return true;
                }
                
            } else if (otherState == 16) {
                if (type == 1002 || type == 1001) {
                    return false;
                }

                return true;
            } else if (otherState == 40) {
                if (type == 2000 || type == 2001 || type == 2002) {
                    return true;
                }

            } else if (otherState == 44) {
                if (type == 2006 || type == 2007 || type == 2008 || type == 2009) {
                    return false;
                }

                return true;
            } else if (other.hasDataFlag(01) && !other.hasDataFlag(16) && (event & 8192) != 0) {
                return true;
            }
        }
        return false;
    }
}
