import javax.microedition.lcdui.Image;

/**
 * Each instance has its own 15 timers and 4 bounds; the static fields hold camera, fade, trail and
 * scratch state shared by all instances.
 */
final class BoardState {
    BoardState nextLink;
    static BoardState templateFrame;
    BoardState cacheLink;
    static BoardState parentFrame;
    int type = -1;
    int callbackCode;
    int flip;
    int id;
    short[] data;
    int[] timers = new int[15];
    static int[] staticScratch = new int[32];
    Sprite sprite;
    Animation animation;
    static BoardState player;
    static BoardState referenceFrame;
    public static boolean soundOn;
    int physX;
    int physY;
    int moveDx;
    int moveDy;
    int jumpCount;
    int spawnX;
    int[] bounds = new int[4];
    static int[] staticBounds = new int[4];
    public static int gridStep = 13;
    public static int rowStep = 15;
    public static int layerCount = 6;
    public static boolean autoTrigger;
    public static boolean movesAllowed;
    public static boolean scrollLocked;
    public static boolean showDialog;
    public static int motionMode;
    public static boolean paused;
    public static int frameRate;
    public static boolean alertShown;
    private static int hudIconIndex;
    public static boolean fadeActive;
    public static int fadeTimer;
    public static short dialogOpacity;
    public static int trailIndex;
    /**
     * Three slots of four ints (anim, frame, x, y), so trail must hold at least 12 ints.
     */
    public static int[] trail;
    static int cameraX;
    static int cameraY;
    static int fixedCameraX;
    static int fixedCameraY;
    public int category;
    public int subtype;
    public int power;
    private static final short[] sharedTable;

    /**
     * This draws one object by type. Objects with an id of 10000 or more can be skipped entirely
     * through shouldSkipDraw.
     */
    private void processAction() {
        if (id >= 10000 && shouldSkipDraw()) {
            return;
        }

        // Clearing flag 32 lets the hidden check below pass, so this object takes the trait-1024
        // draw path.
        if (type == 84 && hasTrait(1024) && hasFlag(32) && hasFlag(32768)) {
            clearFlag(32);
        }

        // When flag 32 is set or there is no animation, control falls through to the effect path
        // at the bottom.
        if (!hasFlag(32) && animation != null) {
            // The low two flag bits mirror flip; other bits are kept.
            animation.flags &= ~3;
            animation.flags |= flip & 3;

            int drawX = BaseCanvas.toScreen(physX - fixedCameraX);
            int drawY = BaseCanvas.toScreen(physY - fixedCameraY);

            if (hasTrait(8)) {
                drawX -= offsetX();
                drawY -= offsetY();
            }

            // This and every early return below skip runCallback and finishDraw at the end of the
            // method.
            if (hasFlag(32768) && hasTrait(1024) && (type == 1 || type == 95)) {
                if (category == 0 && subtype == 1002 && timers[1] >= 0) {
                    renderRotated(physX, physY, 0, 3);
                    return;
                }
                animation.setPosition(drawX, drawY);
                animation.draw();
                return;
            }

            if (type == 1) {
                drawPlayer(drawX, drawY);
                if (!GameScreen.hudHidden) {
                    int iconId = 0;
                    if (alertShown) {
                        iconId = 201;
                    } else if (!isStateActive(0) && !isStateActive(5)) {
                        // hudIconIndex 2 gives icon 203, 3 gives 204, and so on.
                        iconId = 203 + hudIconIndex - 2;
                    } else if (subtype == 552) {
                        iconId = 207;
                    } else if (subtype == 554) {
                        iconId = 206;
                    }
                    if (iconId != 0) {
                        GameScreen.drawIcon(2, BaseCanvas.getIcon(iconId), BaseCanvas.toScreen(physX - fixedCameraX),
                                BaseCanvas.toScreen(physY - fixedCameraY + bounds[1]), 12, 2, 60, 33);
                    }
                }

                if (subtype == 52) {
                    drawSpecialEffect();
                }

                if (fadeActive) {
                    // The alpha runs from 255 at fadeTimer 0 down to 1 at 60 (30 gives 128); the
                    // mask keeps it in 0..255.
                    int alpha = (255 - fadeTimer * 254 / 60) & 255;
                    GameScreen.effectList[2].setOpacity(0, alpha);
                    GameScreen.effectList[2].draw(BaseCanvas.spriteSheet, 0, 0,
                            BaseCanvas.toScreen(timers[9] - fixedCameraX),
                            BaseCanvas.toScreen(timers[10] - fixedCameraY), 0);
                    // The check comes before the increment, so the frame at 60 is still drawn
                    // (alpha 1) before the opacity is restored and the fade ends.
                    if (fadeTimer == 60) {
                        GameScreen.effectList[2].setOpacity(0, 255);
                        fadeActive = false;
                        fadeTimer = 0;
                    }
                    // The fade holds while the screen is dirty and resumes afterwards.
                    if (!GameScreen.dirty) {
                        fadeTimer++;
                    }
                }
            } else if (type == 6) {
                animation.setPosition(drawX, drawY);
                animation.draw();
                if (subtype == 2008 && data[8] > 0) {
                    GameScreen.sprites[1].setFrame(5);
                    GameScreen.sprites[1].drawCell(BaseCanvas.spriteSheet, data[8], drawX, drawY, 0);
                }
            } else if (type == 7) {
                if (subtype == 2000) {
                    // ring buffer of the last three entries: anim, frame, x, y
                    int[] trailData = trail;
                    int current = trailIndex;
                    int base = current << 2;
                    // trail[base+2..3] is the position written on the previous draw, so ghosts
                    // appear only when the object moved 512 or more on either axis since then.
                    int odx = trailData[base + 2] - physX;
                    int ody = trailData[base + 3] - physY;
                    if (Math.abs(odx) >= 512 || Math.abs(ody) >= 512) {
                        int ghostCount = 0;
                        for (int i = 0; i < 3; i++) {
                            // This starts at the oldest slot and ends at the current one; with
                            // current = 1 it visits 2, 0, 1. The walk stops at the first slot that
                            // is within 512 of the new position.
                            int k = (current + i + 1) % 3;
                            int idx = k << 2;
                            int started = trailData[idx++];
                            // The stored frame field is skipped, so ghosts use the current
                            // animation.frameId.
                            idx++;
                            int px = trailData[idx++];
                            int py = trailData[idx];
                            if (Math.abs(px - physX) < 512 && Math.abs(py - physY) < 512) {
                                break;
                            }
                            // A negative stored anim marks an unused slot; it is not drawn but
                            // still lowers the next ghost's frame (36, 35, 34).
                            if (started >= 0) {
                                GameScreen.drawFrame(3, 36 - ghostCount,
                                        animation.frameId, px, py, flip);
                            }
                            ghostCount++;
                        }
                    }
                    sprite.setFrame(0);
                    // Advance first, then overwrite, so trailIndex always points at the newest
                    // entry read on the next draw.
                    trailIndex = (trailIndex + 1) % 3;
                    int writeIdx = trailIndex << 2;
                    trailData[writeIdx++] = animation.animId;
                    trailData[writeIdx++] = animation.frameId;
                    trailData[writeIdx++] = physX;
                    trailData[writeIdx] = physY;
                }
                animation.setPosition(drawX, drawY);
                animation.draw();
            } else if (type == 68) {
                drawLinked(drawX, drawY);
            } else if (type == 23) {
                animation.setPosition(drawX, drawY);
                animation.draw();
            } else if (type != 0 && type != 37) {
                if (type == 51) {
                    if (drawY < 272) {
                        GameScreen.drawWaves(Math.max(drawX, 0), drawY);
                    }
                    drawTiledBackground(BaseCanvas.toScreen(physX),
                            BaseCanvas.toScreen(physY), data[7], data[8]);
                } else if (type == 33) {
                    GameScreen.sprites[17].draw(BaseCanvas.spriteSheet, animation.animId - 2, animation.frameId,
                            drawX, drawY, flip);
                    // The end caps use the two anims before animId: the left cap is at drawX and
                    // the right cap is (data[9]-1)*data[10] further. For data[9] = 4 and data[10]
                    // = 16, the caps are at 0 and 48 and the middles at 16 and 32.
                    GameScreen.sprites[17].draw(BaseCanvas.spriteSheet, animation.animId - 1, animation.frameId,
                            drawX + (data[9] - 1) * data[10], drawY, flip);
                    for (int col = 1; col < data[9] - 1; col++) {
                        int ox = data[10] * col;
                        animation.setPosition(drawX + ox, drawY);
                        animation.draw();
                    }
                } else if (type == 53) {
                    short yOffset = data[11];
                    short prevId = data[7];
                    short nextId = data[8];
                    short[] prevSt = getFrameData(prevId);
                    short[] nextSt = getFrameData(nextId);

                    short curId = prevId;
                    short[] curSt = prevSt;
                    // This walks the chain through index 6 from prevId. It stops on a non-positive
                    // id, on reaching nextId, or on coming back around to prevId, so a ring
                    // through prevId ends after one pass.
                    while (curId > 0) {
                        // The next node is looked up before the nextId test because the segment
                        // needs both ends.
                        short[] linkedSt = getFrameData(curSt[6]);
                        if (curId == nextId) {
                            break;
                        }
                        drawDashedLine(BaseCanvas.fixedToPixel(curSt[2]), BaseCanvas.fixedToPixel(curSt[3] + yOffset),
                                BaseCanvas.fixedToPixel(linkedSt[2]), BaseCanvas.fixedToPixel(linkedSt[3] + yOffset));
                        curId = curSt[6];
                        curSt = getFrameData(curId);
                        if (curId == prevId) {
                            break;
                        }
                    }

                    if (prevSt != null) {
                        int sx = prevSt[2] - BaseCanvas.toScreen(fixedCameraX);
                        int sy = prevSt[3] + yOffset - BaseCanvas.toScreen(fixedCameraY);
                        animation.setPosition(sx, sy);
                        animation.draw();
                    }
                    if (nextSt != null) {
                        int sx = nextSt[2] - BaseCanvas.toScreen(fixedCameraX);
                        int sy = nextSt[3] + yOffset - BaseCanvas.toScreen(fixedCameraY);
                        animation.setPosition(sx, sy);
                        animation.draw();
                    }
                } else if (type == 52) {
                    int[] tmp = new int[4];
                    int idx = animation.animId;
                    // animDelays holds width and height in pairs indexed by animId.
                    int w = GameScreen.animDelays[idx << 1];
                    int h = GameScreen.animDelays[(idx << 1) + 1];
                    // The pivot is (w/2, 12); tmp comes back with an offset in [0], [1] and a size
                    // in [2], [3], which places the result back around that pivot.
                    int[] pixels = GameScreen.rotateImage(GameScreen.animFrames[idx], w, h, w / 2, 12,
                            BaseCanvas.rowEnd - timers[0], tmp);
                    BaseCanvas.drawRotated(pixels, 0, tmp[2], drawX + (tmp[0] - w / 2),
                            drawY - 12 + (tmp[1] - 12), tmp[2], tmp[3], true);
                } else if (type != 15 && type != 63) {
                    if (type == 87) {
                        drawRotatedSprite(drawX, drawY);
                    } else {
                        if (type == 10) {
                            sprite.setFrame(0);
                            if (data[11] == 1) {
                                sprite.setFrame(1);
                            } else if (data[11] == 9 && subtype == 206) {
                                sprite.setFrame(1);
                            }
                            sprite.frameStep = data[15];
                        } else if (type == 42) {
                            sprite.frameStep = -1;
                        } else if (type == 56) {
                            sprite.frameStep = 0;
                        } else if (type == 35) {
                            // Four arms are spaced timers[2] apart starting at timers[0]; accum
                            // advances for inactive arms too, so positions do not shift when an
                            // arm is off.
                            int accum = timers[0];
                            for (int i = 0; i < 4; i++) {
                                if (data[8 + i] > 0) {
                                    for (int k = 1; k < 4; k++) {
                                        // Three dots go at one, two and three thirds of data[12]
                                        // converted to pixels; setPolarOffset leaves the point in
                                        // staticScratch[2..3].
                                        int scaledDist = BaseCanvas.fixedToPixel(data[12] * k) / 3;
                                        setPolarOffset(scaledDist, accum, physX, physY);
                                        GameScreen.drawFrame(7, 11, 0, staticScratch[2], staticScratch[3], 0);
                                    }
                                }
                                accum += timers[2];
                            }
                        } else if (type == 64) {
                            switch (subtype) {
                                case 2001:
                                    drawSegments(physX, physY, 0, 0, 0, data[9]);
                                    break;
                                case 2002:
                                    drawSegments(physX, physY, 1, 0, 0, data[9]);
                                    break;
                                case 2003:
                                    drawSegments(physX, physY, 2, 0, 0, data[9]);
                                    break;
                                default:
                                    break;
                            }
                            if (data[9] == 1) {
                                sprite.setFrame(1);
                            } else {
                                sprite.setFrame(0);
                            }
                        } else if (type == 66) {
                            if (subtype == 2000 || subtype == 2003) {
                                // This is the grid cell index of (moveDx, moveDy). Bit 2 is set
                                // when it is outside 0..gridLastIndex, and bit 1 is cleared for
                                // the first row or for rowStart..rowEnd-1.
                                int haloCellSize = BaseCanvas.indexAt(moveDx, moveDy);
                                if (haloCellSize >= 0 && haloCellSize <= BaseCanvas.gridLastIndex) {
                                    animation.flags &= ~2;
                                } else {
                                    animation.flags |= 2;
                                }
                                if ((haloCellSize >= 0 && haloCellSize < BaseCanvas.gridCols)
                                        || (haloCellSize >= BaseCanvas.rowStart && haloCellSize < BaseCanvas.rowEnd)) {
                                    animation.flags &= ~1;
                                } else {
                                    animation.flags |= 1;
                                }
                                int dir = animation.flags & 3;
                                // This is the column inside the row, measured from the other edge
                                // when the draw is flipped (dir 1 or 2).
                                int npcDist = haloCellSize % BaseCanvas.gridCols;
                                if (dir == 1 || dir == 2) {
                                    npcDist = BaseCanvas.gridCols - npcDist;
                                }
                                int npcId = 2;
                                // Variants 2 to 5 cover the bands below scale(15),
                                // scale(15)..scale(45), scale(45)..scale(75) and scale(75) upward.
                                if (npcDist >= BaseCanvas.scale(15) && npcDist < BaseCanvas.scale(45)) {
                                    npcId = 3;
                                } else if (npcDist >= BaseCanvas.scale(45) && npcDist < BaseCanvas.scale(75)) {
                                    npcId = 4;
                                } else if (npcDist >= BaseCanvas.scale(75)) {
                                    npcId = 5;
                                }
                                animation.setVariant(npcId, -1);
                            }
                        } else if (type == 69) {
                            // This picks the cached frame among data[7..10] with the largest
                            // data[8]; only positive values qualify, and ties keep the earlier
                            // one.
                            BoardState selected = null;
                            short maxVal = 0;
                            for (int k = 0; k < 4; k++) {
                                BoardState candidate = findCachedFrame(data[7 + k], false);
                                if (candidate != null && maxVal < candidate.data[8]) {
                                    maxVal = candidate.data[8];
                                    selected = candidate;
                                }
                            }
                            if (selected != null) {
                                drawDashedLine(physX, physY, selected.physX, selected.physY);
                            }
                        } else if (type == 61) {
                            fillTerrain();
                        } else if (type == 81) {
                            if (subtype == 2004 || subtype == 2005 || subtype == 2006) {
                                if (subtype == 2004) {
                                    updateEffect();
                                }
                                drawEffectAt(drawX, drawY);
                                return;
                            }
                        } else if (type == 92) {
                            if (subtype == 2003) {
                                // The shift by 8 multiplies the player's data[3] by 256 before the
                                // camera offset is subtracted.
                                int targetY = player.data[3] << 8;
                                // The anim is 1, 2 or 3 from drawY in steps of 60, capped at 3;
                                // 102 of 255 is 40% opacity.
                                int level = drawY / 60 > 2 ? 2 : drawY / 60;
                                GameScreen.effectList[2].setOpacity(0, 102);
                                GameScreen.effectList[2].draw(BaseCanvas.spriteSheet, 1 + level, 0, drawX,
                                        BaseCanvas.toScreen(targetY - fixedCameraY), 0);
                            }
                        } else if (!hasTrait(1024) && type != 90) {
                            if (type == 71) {
                                sprite.setFrame(0);
                            } else if (type == 12 && (subtype == 2000 || subtype == 2005) && !GameScreen.dirty) {
                                if (data[6] >= 57 && data[6] <= 61) {
                                    // index of the highest set bit
                                    int bit;
                                    // data[8] must be positive here: with 0 the shift stays 0 and
                                    // with a negative value it stays -1, so the loop never ends.
                                    // For example, data[8] = 8 gives bit 3 and hint 23, while
                                    // data[8] = 1 gives bit 0 and hint -1.
                                    for (bit = 0; data[8] >> bit != 1; bit++) {}
                                    if (bit > 0) {
                                        GameScreen.showHint(20 + bit, true, true);
                                    } else {
                                        GameScreen.showHint(-1, true, true);
                                    }
                                } else if (data[6] == 55 || data[6] == 62 || data[6] == 56) {
                                    GameScreen.showHint(-1, false, false);
                                }
                            }
                        } else {
                            // timers[3] counts draws, so anim goes 0, 0, 1, 1 and repeats.
                            timers[3]++;
                            int anim = (timers[3] % 4) <= 1 ? 0 : 1;
                            if (type == 72) {
                                if (subtype == 3002 || subtype == 3004) {
                                    sprite.setFrame(anim);
                                } else {
                                    sprite.setFrame(0);
                                }
                            } else if (type == 89) {
                                if (subtype == 2019) {
                                    sprite.setFrame(anim);
                                } else {
                                    sprite.setFrame(0);
                                }
                                if (paused) {
                                    sprite.frameStep = 0;
                                } else {
                                    sprite.frameStep = -1;
                                }
                            } else if (type == 67) {
                                if (subtype == 3004) {
                                    sprite.setFrame(anim);
                                } else {
                                    sprite.setFrame(0);
                                }
                            } else if (type == 77) {
                                animation.flags &= ~1;
                            }
                            if (type == 75) {
                                if (subtype == 2014) {
                                    sprite.setFrame(anim);
                                } else {
                                    sprite.setFrame(0);
                                }
                            }
                            if (type == 77) {
                                if (timers[11] > 0) {
                                    sprite.setFrame(anim);
                                } else {
                                    sprite.setFrame(0);
                                }
                            }
                            if (type == 84) {
                                if (subtype == 3004) {
                                    sprite.setFrame(anim);
                                } else {
                                    sprite.setFrame(0);
                                }
                                if (subtype == 2029 || subtype == 2006 || subtype == 2030 || subtype == 2007) {
                                    // draw 4 copies
                                    int offset = 18 * timers[7];
                                    sprite.setFrame(2);
                                    animation.setPosition(drawX + offset, drawY + offset);
                                    animation.draw();
                                    animation.setPosition(drawX - offset, drawY + offset);
                                    animation.draw();
                                    animation.setPosition(drawX - offset, drawY - offset);
                                    animation.draw();
                                    animation.setPosition(drawX + offset, drawY - offset);
                                    animation.draw();
                                    sprite.setFrame(0);
                                    return;
                                }
                                if (subtype == 2026) {
                                    triggerEvent(46);
                                }
                            }
                            if (type == 94) {
                                if (subtype == 2014) {
                                    sprite.setFrame(anim);
                                } else {
                                    sprite.setFrame(0);
                                }
                                if (subtype == 2007) {
                                    int[] hitbox = getScreenRect();
                                    // Equal left and right edges mean an empty rectangle, so
                                    // nothing is reported; the same test guards the type 77
                                    // overlays.
                                    if (hitbox[0] != hitbox[2]) {
                                        int impact = 1;
                                        // A power above 396 doubles the impact.
                                        if (power > 396) {
                                            impact = 2;
                                        }
                                        handleEvent(physX + rectCenterX(hitbox), physY + rectCenterY(hitbox), impact);
                                    }
                                }
                            }
                            if (timers[13] > 0 && hasFlag(32768)) {
                                sprite.setFrame(timers[13]);
                            }
                            if (category == 0 && subtype == 1002) {
                                if (type == 67) {
                                    // Type 67 writes 50 into slot 0 of timers[2], the same value
                                    // the test below compares against.
                                    timers[2] = writeByteChecksum(timers[2], 0, 50, 0);
                                }
                                int w1;
                                int h1;
                                if (type == 90) {
                                    int transparent = 0xFFFF00FF;
                                    // For type 90 the horizontal offset is the width difference
                                    // between the reference frame's tile and this one's.
                                    Image targetImg = renderTile(referenceFrame.sprite, referenceFrame.animation.animId,
                                            referenceFrame.animation.frameId, referenceFrame.flip, transparent);
                                    Image myImg = renderTile(sprite, animation.animId, animation.frameId, flip, transparent);
                                    w1 = targetImg.getWidth() - myImg.getWidth();
                                    h1 = 6;
                                } else {
                                    if (type == 89) {
                                        h1 = 6;
                                    } else {
                                        h1 = 3;
                                    }
                                    w1 = 0;
                                }
                                if (readByteChecksum(timers[2], 0) >= 50) {
                                    if (timers[1] >= 0) {
                                        // The message shows only when timers[1] is exactly 0 and
                                        // trigger 1 is not set.
                                        if (!hasTrigger(1) && timers[1] == 0) {
                                            GameScreen.showMessage(0, 22);
                                        }
                                        renderRotated(physX, physY, w1, h1);
                                        return;
                                    }
                                } else {
                                    timers[2] = writeByteChecksum(timers[2], 0, readByteChecksum(timers[2], 0), 1);
                                    sprite.setFrame(anim);
                                }
                            }
                        }
                        animation.setPosition(drawX, drawY);
                        animation.draw();
                    }
                } else {
                    // Type 15 with bit 32 of data[4] draws nothing and skips callbacks.
                    if (type == 15 && (data[4] & 32) != 0) {
                        return;
                    }
                    // The cast requires types 15 and 63 to carry a BlendedRenderer. The sprite is
                    // drawn twice, first with the type's frame in mode 0 and then with frame 0 in
                    // mode 1, which is the state it is left in.
                    BlendedRenderer br = (BlendedRenderer) sprite;
                    br.setFrame(type == 63 ? 2 : 1);
                    br.blendMode = 0;
                    animation.setPosition(drawX, drawY);
                    animation.draw();
                    br.setFrame(0);
                    br.blendMode = 1;
                    animation.draw();

                    if (type == 63) {
                        // The counter switches to the cursor's second frame at 1 or below, and the
                        // cursor frame is reset after drawing.
                        if (timers[3] <= 1) {
                            GameScreen.cursorSprite.setFrame(1);
                        }
                        GameScreen.drawNumber(timers[3], drawX, drawY, 1, 3);
                        GameScreen.cursorSprite.setFrame(0);
                    }
                }
            } else {
                int frameIdx = 0;
                if (type == 0) {
                    sprite.setFrame(data[14]);
                }
                if (type == 37) {
                    // Type 37 reads its grid from data[10..13] instead of data[8..11].
                    frameIdx = 2;
                } else if ((data[13] & 4) != 0) {
                    // With bit 4 the grid is placed from data[2], data[3] against cameraX/Y rather
                    // than the physics position.
                    drawX = data[2] - cameraX;
                    drawY = data[3] - cameraY;
                }
                // This draws data[8+f] × data[9+f] copies; for example, 2 and 3 give 6 draws,
                // offset by data[10+f] per row and data[11+f] per column.
                for (int row = 0; row < data[8 + frameIdx]; row++) {
                    for (int col = 0; col < data[9 + frameIdx]; col++) {
                        int ox = data[10 + frameIdx] * row;
                        int oy = data[11 + frameIdx] * col;
                        animation.setPosition(drawX + ox, drawY + oy);
                        animation.draw();
                    }
                }

                // The dust cycles through the frames of anim 11 using frameCounter while the
                // moving player touches a type 0 object with data[7] 9 and data[6] 2.
                if (type == 0 && data[7] == 9 && data[6] == 2
                        && (player.moveDx != 0 || player.moveDy != 0) && isTouching(player)) {
                    int spriteW = GameScreen.sprites[3].frameWidth(11);
                    int frame = BaseCanvas.frameCounter % spriteW;
                    GameScreen.drawFrame(3, 11, frame, player.physX,
                            physY + bounds[1], player.flip);
                }
            }

            if (type == 77) {
                animation.flags &= ~1;
                int[] hb = getScreenRect();
                switch (subtype) {
                    case 2004:
                        if (hb[0] != hb[2]) {
                            drawSegments(physX + rectCenterX(hb), physY + rectCenterY(hb), 1, 0, 0, 1);
                        }
                        break;
                    case 2013:
                        if (hb[0] != hb[2]) {
                            drawSegments(physX + hb[0], physY + hb[3], 1, 255, 0, 0);
                            drawSegments(physX + hb[2], physY + hb[3], 1, -75, 0, 0);
                        }
                        break;
                    case 2018:
                        if (hb[0] != hb[2]) {
                            // 2018 and 2019 mirror each other, one taking 180 - timers[8] from the
                            // left edge and the other timers[8] from the right edge.
                            drawSegments(physX + hb[0], physY + hb[3], 1, 180 - timers[8], 5, 0);
                        }
                        break;
                    case 2019:
                        if (hb[0] != hb[2]) {
                            drawSegments(physX + hb[2], physY + hb[3], 1, timers[8], 5, 0);
                        }
                        break;
                    default:
                        break;
                }
                if (hasFlag(32768)) {
                    switch (animation.animId) {
                        case 2:
                            if (hb[0] != hb[2]) {
                                drawSegments(physX + rectCenterX(hb), physY + rectCenterY(hb), 1, 0, 0, 1);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            runCallback(callbackCode);
            finishDraw();
            return;
        }

        // For example, type 205 plays effect 4; types up to 200 play nothing, but finishDraw still
        // runs.
        int effectId = type - 201;
        if (type > 200) {
            Animation.play(BaseCanvas.spriteSheet, effectId);
        }
        finishDraw();
    }
}
