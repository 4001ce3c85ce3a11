import javax.microedition.lcdui.Image;

final class BoardState {
	BoardState next;
	static BoardState head;
	BoardState next2;
	static BoardState head2;
	int state = -1;
	int transform;
	short[] attributes;
	int[] counters = new int[15];

	static int[] scratch = new int[32];

	Sprite animator;
	SoundPlayer animator2;

	static BoardState player;

	public static boolean stateFlag;

	int posX;
	int posY;
	int slot;
	int lastX;
	int lastY;

	static int[] buttonState = new int[4];
	static int[] bestExtents = new int[4];

	public static boolean debugMode;
	public static boolean alerted;
	public static int globalTick;

	public static int animWalkState = 7;

	public static boolean soundOn;

	public static int sharedCounter;
	public static int sharedValue;
	public static int blinkTimer;

	public static boolean bonusReady;

	public static int cameraX;
	public static int cameraY;
	public static boolean isLooping;
	public static BoardState activeSprite;

	public static int ringIndex;
	public static int[] levelData;

	static int bodyOffsetX;
	static int bodyOffsetY;

	static int[] bodyX;
	static int[] bodyY;

	static boolean debugView;
	public static int[][] queueActiveSprites;

	public static int layerCount;

	static BoardState mainUnit;
	static int cameraX2;
	static int cameraY2;
	static BoardState playerSprite;
	static boolean cameraLocked;
	static int cameraDelay;
	static int cameraAnchorX;

	public int category;
	public int actionId;


	private void renderSpecial(int drawX, int drawY) {
		boolean chargeTrail = this.state == 1 && this.category == 131072 && (this.actionId == 211 || this.actionId == 212);
		boolean dashTrail = this.state == 1 && this.category == 131072 && this.actionId == 51;
		if(chargeTrail || dashTrail) {
			// Afterimage trail: a ring of three recorded positions, each entry holds animation, frame, x and y
			int[] trail = levelData;
			int headSlot = ringIndex;
			int headOffset = headSlot << 2;
			int dx = trail[headOffset + 2] - this.posX;
			int dy = trail[headOffset + 3] - this.posY;
			int basePalette = 8;
			if(bonusReady) {
				basePalette = 11;
			}

			// The charge overlay is drawn for the first six frames only, using the transform
			// captured on frame 0.
			if(chargeTrail && this.counters[0] <= 5) {
				if(this.counters[0] == 0) {
					this.counters[3] = this.transform;
				}

				int savedTransform = this.counters[3];
				this.animator.setPalette(basePalette - 1);
				GameScreen.drawFrame(1, 54, 0, this.counters[1], this.counters[2], savedTransform);
				this.counters[0]++;
			}

			// The trail appears only when the latest recorded position is at least 512 away on one
			// axis.
			if(Math.abs(dx) >= 512 || Math.abs(dy) >= 512) {
				for(int step = 0; step < 3; ++step) {
					// Walks from the oldest entry to the newest, darkest palette first. It stops
					// at the first entry within 512 of the current position, so newer entries
					// after it are not drawn either.
					int offset = ((headSlot + step + 1) % 3) << 2;
					int anim = trail[offset++];
					int frame = trail[offset++];
					int px = trail[offset++];
					int py = trail[offset];
					if(Math.abs(px - this.posX) < 512 && Math.abs(py - this.posY) < 512) {
						break;
					}

					if(anim >= 0) {
						this.animator.setPalette(basePalette - step);
						GameScreen.drawFrame(1, anim, frame, px, py, this.transform);
					}
				}
			}

			this.animator.setPalette(0);
			// The index moves before the write, so the oldest entry is overwritten and ringIndex
			// always names the latest position.
			ringIndex = ++ringIndex % 3;
			int writeOffset = ringIndex << 2;
			trail[writeOffset++] = this.animator2.animIndex;
			trail[writeOffset++] = this.animator2.frameIndex;
			trail[writeOffset++] = this.posX;
			trail[writeOffset] = this.posY;
		}

		int palette = 0;
		if(this.isDirection(1)) {
			palette = BaseCanvas.frameCounter % 2;
		} else if(blinkTimer > 0) {
			palette = blinkTimer % 2 * 3;
		} else if(bonusReady) {
			palette = 4;
		}

		if(this.isDirection(2)) {
			this.animator.flipOverride = 0;
		} else if(this.isDirection(3)) {
			this.animator.flipOverride = 1;
		} else {
			this.animator.flipOverride = -1;
		}

		// These actions always draw without a flip override, whatever the direction flags say.
		if(this.actionId == 550 || this.actionId == 553 || this.actionId == 552) {
			this.animator.flipOverride = -1;
		}
		
		if (category == 720896){
			drawHealthBar(this);
		}

		int angleStep = BaseCanvas.angleRange / 3;
		int baseFrame = 23;
		int orbitPalette = 0;
		if(cameraX != 0) {
			if(cameraX == 2) {
				baseFrame = 26;
				orbitPalette = 1;
			}

			GameScreen.effectList[1].setPalette(orbitPalette);

			// Orbiting items behind the sprite
			for(int orbit = 0; orbit < 3; ++orbit) {
				this.setPolarOffset('\u1800', cameraY + orbit * angleStep, 0, 0);
				// setPolarOffset leaves the offset in scratch[2..3]. With the 6144 radius, y in
				// -6144..6144 maps to baseFrame..baseFrame-2, e.g. y = 0 gives baseFrame-1.
				int frame = baseFrame - 3 * (6144 + scratch[3]) / 12289;
				// Only the upper half of the orbit is drawn before the sprite; the y >= 0 half is
				// drawn after it. Y is quartered to flatten the circle into an ellipse.
				if(scratch[3] < 0) {
					scratch[3] >>= 2;
					if(this.hasStatus(2)) {
						scratch[3] += 2816;
					} else {
						scratch[3] -= 2816;
					}

					GameScreen.drawFrame(3, frame, 0, this.posX + scratch[2], this.posY + scratch[3], 1);
					GameScreen.effectList[1].drawAnimFrame(BaseCanvas.graphics, 2 - (baseFrame - frame), 0, BaseCanvas.toPixels(this.posX + scratch[2] - cameraX2), BaseCanvas.toPixels(this.posY + scratch[3] - cameraY2), 1);
				}
			}
		}

		this.animator.setPalette(palette);
		this.animator2.setPosition(drawX, drawY);
		// One-shot: frame 57 replaces the normal draw for a single frame.
		if(isLooping) {
			GameScreen.drawFrame(1, 57, 0, this.posX, this.posY, this.transform);
			isLooping = false;
		} else {
			this.animator2.draw();
		}

		if(cameraX != 0) {
			// Orbiting items in front of the sprite
			for(int orbit = 0; orbit < 3; ++orbit) {
				this.setPolarOffset('\u1800', cameraY + orbit * angleStep , 0, 0);
				int frame = baseFrame - ('\u1800' + scratch[3]) * 3 / 12289;
				if(scratch[3] >= 0) {
					scratch[3] >>= 2;
					if(this.hasStatus(2)) {
						scratch[3] += 2816;
					} else {
						scratch[3] -= 2816;
					}

					GameScreen.drawFrame(3, frame, 0, this.posX + scratch[2], this.posY + scratch[3], 0);
					GameScreen.effectList[1].drawAnimFrame(BaseCanvas.graphics, 2 - (baseFrame - frame), 0, BaseCanvas.toPixels(this.posX + scratch[2] - cameraX2), BaseCanvas.toPixels(this.posY + scratch[3] - cameraY2), 0);
				}
			}

			// The orbit phase advances once per call, after both passes, so back and front use the
			// same angles.
			cameraY -= Offsets.smallOffset;
			cameraY %= BaseCanvas.angleWrap;
		}

		if(this.category == 65536 && actionId == 42) {
			int effectAnim = 29;
			if(GameScreen.currentStage == 4) {
				effectAnim = 33;
			}

			int frameCount = GameScreen.sprites[3].frameCount(effectAnim);
			GameScreen.drawFrame(3, effectAnim, BaseCanvas.frameCounter / 3 % frameCount, this.posX, this.posY, this.transform & 1);
		}

		if(category == 524288) {
			if(this.actionId == 44 || this.actionId == 45) {
				if(actionId == 44)
					drawX += BaseCanvas.frameCounter % 2;
				activeSprite.animator2.setPosition(drawX, drawY);
				activeSprite.animator.setPalette(0);
				activeSprite.animator2.setAnimation(7, 1);
				activeSprite.animator2.draw();
				activeSprite.animator.setPalette(1);
				activeSprite.animator2.setAnimation(8, 1);
				activeSprite.animator2.draw();
				activeSprite.animator.setPalette(0);
				return;
			}
			if(this.actionId == 46) {
				if(activeSprite.animator2.animIndex != 9) {
					activeSprite.animator2.setAnimation(9, 1);
				}
				activeSprite.animator2.setPosition(drawX, drawY);
				activeSprite.animator2.draw();
				activeSprite.animator2.update(GameScreen.frameDelta);
				// When animation 9 ends, the active sprite gets status 32 and this object's state
				// index is reset.
				if(activeSprite.animator2.isFinished()){
					activeSprite.setStatus(32);
					changeStateIndex(-1, 0);
				}
			}
		}
	}

	
		
		private void updateSwarm(int drawX, int drawY) {
			int travel = 0;
			int minOffset = 0;
			int maxOffset = 0;
			int angle = BaseCanvas.toAngle(this.attributes[7]);
			int spread = 0;
			int count = 0;
			int start = 0;
			int tick = this.counters[0];
			// Requires animIndex 4, 5 or 6. Any other value leaves spread at 0 and the cellSize
			// division throws. Bodies use indices 0-9, 10-29 and 30-59, so bodyX and bodyY need at
			// least 60 entries.
			switch(this.animator2.animIndex) {
			case 4:
				travel = tick >> 0;
				tick++;
				minOffset = -120;
				maxOffset = 120;
				spread = 24;
				count = 10;
				start = 0;
				break;
			case 5:
				// Animation 5 moves at three quarters of the tick; animation 6 neither moves nor
				// advances the tick.
				travel = (tick >> 1) + (tick >> 2);
				tick++;
				minOffset = -120;
				maxOffset = 120;
				spread = 12;
				count = 20;
				start = 10;
				break;
			case 6:
				minOffset = -120;
				maxOffset = 120;
				spread = 4;
				count = 30;
				start = 30;
				break;
			default:
				break;
			}

			// The cell size is 240 / spread: 10, 20 or 60. Random offsets therefore stay near ±120
			// in every mode.
			int cellSize = (maxOffset - minOffset) / spread;
			int low = -spread >> 1;
			int high = spread >> 1;
			int offsetX = BaseCanvas.fixedMul(travel, BaseCanvas.cos(angle));
			int offsetY = BaseCanvas.fixedMul(travel, BaseCanvas.sin(angle));

			int minX = 0;
			int minY = 0;
			int maxX = 0;
			int maxY = 0;
			for(int index = 0; index < count; ++index) {
				int x = this.attributes[2] + bodyX[start + index] - bodyOffsetX + offsetX;
				int y = this.attributes[3] + bodyY[start + index] - bodyOffsetY + offsetY;
				if(index == 0) {
					minX = maxX = x;
					minY = maxY = y;
				}

				minX = Math.min(minX, x);
				minY = Math.min(minY, y);
				maxX = Math.max(maxX, x);
				maxY = Math.max(maxY, y);
				this.animator2.setPosition(x, y);
				this.animator2.draw();
			}

			// Tick and respawn only change on a non-dirty pass, so a repeated draw in the same
			// frame does not move the swarm.
			if(!GameScreen.dirty) {
				// Once the swarm has left the screen it re-enters from the opposite side
				int exitSide = 0;
				if(offsetX < 0 && maxX < 0) {
					exitSide = 1;
				}

				if(offsetX > 0 && minX > 240) {
					exitSide = 2;
				}

				if(offsetY < 0 && maxY < 0) {
					exitSide = 3;
				}

				if(offsetY > 0 && minY > 320) {
					exitSide = 4;
				}

				// Later checks overwrite earlier ones, so a vertical exit wins over a horizontal
				// one.
				if(exitSide > 0) {
					this.counters[0] = 0;
					if(exitSide == 1) {
						this.attributes[2] = 512;
					} else if(exitSide == 2) {
						this.attributes[2] = -256;
					} else if(exitSide == 3) {
						this.attributes[3] = 672;
					} else if(exitSide == 4) {
						this.attributes[3] = -336;
					}

					for(int index = 0; index < count; ++index) {
						bodyX[start + index] = BaseCanvas.randomRange(low, high) * cellSize;
						bodyY[start + index] = BaseCanvas.randomRange(low, high) * cellSize;
					}
				} else {
					this.counters[0] = tick;
				}
			}
		}	
	
	private void renderRotated(int worldX, int worldY, int padding, int speed) {
		this.markStatus(128);
		boolean reverse = (this.counters[4] & 2) != 0;
		if(this.hasFlag2(1)) {
			if(this.state != 1 && this.state != 95) {
				try {
					GameScreen.animateText(BaseCanvas.getText(199), 120, 100);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Byte 1 of counters[2] counts frames while the text is shown; at 50 the state
				// changes.
				if(this.readByte(this.counters[2], 1) >= 50) {
					this.changeStateIndex(43778048, 0);
					return;
				}

				this.counters[2] = this.writeByteChecksum(this.counters[2], 1, this.readByte(this.counters[2], 1), 1);
				return;
			}

			if(!reverse) {
				this.setStatus(32);
				return;
			}

			this.animator2.setPosition(BaseCanvas.toPixels(worldX - cameraX2), BaseCanvas.toPixels(worldY - cameraY2));
			this.animator2.draw();
			return;
		}

		int progress = this.counters[1];
		int anim = this.animator2.animIndex;
		int frame = this.animator2.frameIndex;
		Image image = renderTile(this.animator, anim, frame, this.transform, -65281);
		int width = image.getWidth() + padding;
		int height = image.getHeight();
		int[] source = new int[width * height];
		image.getRGB(source, padding >> 1, width, 0, 0, width - padding, height);
		int rise = width;
		int[] target = new int[width * (height + rise)];
		// A reverse run starting from 0 begins fully peeled.
		if(reverse && progress <= 0) {
			progress = rise + width;
		}

		int[] rect = new int[4];
		this.animator.getFrameRect(rect, anim, frame, 0, 0, this.transform & 3);
		int drawX = BaseCanvas.toPixels(worldX - cameraX2) + rect[0] - (padding >> 1);
		int drawY = BaseCanvas.toPixels(worldY - cameraY2) + rect[1] - rise;
		int lift = 0;
		int jitter = 0;
		int transparent = -65281;
		boolean jitterUp = true;
		int shiftX = 0;
		// Alpha falls linearly from 200 at progress 0 to 0 at width + rise. For width 40 and rise
		// 40, progress 40 gives alpha 100. RGB is kept.
		int alphaMask = 200 - progress * 200 / (width + rise) << 24 | 16777215;
		boolean leftToRight = (this.counters[4] & 1) == 0;

		if(leftToRight) {
			for(int column = 0; column < width; ++column) {
				for(int row = 0; row < height; ++row) {
					// Columns behind the front rise by up to rise rows. Columns that reach the top
					// keep lift 0 and are not drawn, and shiftX moves the image one column per
					// skipped column.
					if(column < progress) {
						if(progress - column < rise) {
							lift = rise - (progress - column);
						} else if(row == 0) {
							--shiftX;
						}

						if(lift != 0) {
							if(column == 0) {
								jitter = BaseCanvas.randomRange(0, 10);
							}

							// Horizontal wobble of each lifted column bounces between -10 and 10,
							// starting at a random value on the first column.
							if(jitter < 10 && jitter > -10) {
								jitter = jitterUp?jitter + 1:jitter - 1;
							} else {
								jitterUp = !jitterUp;
								jitter = jitterUp?jitter + 1:jitter - 1;
							}

							if(column + jitter < width && column + jitter >= 0) {
								target[column + (row + lift) * width] = source[column + jitter + row * width] == transparent?0:source[column + jitter + row * width] & alphaMask;
							}
						}
					} else {
						target[column + (row + rise) * width] = source[column + row * width] == transparent?0:source[column + row * width];
					}
				}
			}
		} else {
			for(int column = width - 1; column >= 0; --column) {
				for(int row = 0; row < height; ++row) {
					if(column > width - progress) {
						if(column - (width - progress) < rise) {
							lift = rise - (column - (width - progress));
						}

						if(lift != 0) {
							if(column == width - 1) {
								jitter = BaseCanvas.randomRange(0, 10);
							}

							if(jitter < 10 && jitter > -10) {
								jitter = jitterUp?jitter + 1:jitter - 1;
							} else {
								jitterUp = !jitterUp;
								jitter = jitterUp?jitter + 1:jitter - 1;
							}

							if(column + jitter < width && column + jitter >= 0) {
								target[column + (row + lift) * width] = source[column + jitter + row * width] == transparent?0:source[column + jitter + row * width] & alphaMask;
							}
						} else if(row == 0) {
							++shiftX;
						}
					} else {
						target[column + (row + rise) * width] = source[column + row * width] == transparent?0:source[column + row * width];
					}
				}
			}
		}

		int nextProgress;
		if(!reverse) {
			// Progress advances at double speed once past width. Reaching width + rise sets flag 1
			// and resets progress.
			if(progress < width + rise) {
				if(progress > width) {
					progress += speed;
				}

				nextProgress = progress + speed;
			} else {
				nextProgress = 0;
				this.setFlag(1);
			}
		} else {
			if(progress <= width) {
				progress -= speed;
			}

			if((nextProgress = progress - speed) <= 0) {
				nextProgress = 0;
				this.setFlag(1);
			}
		}

		if(!GameScreen.dirty) {
			this.counters[1] = nextProgress;
		}

		BaseCanvas.drawRGB(target, 0, width, drawX + shiftX, drawY, width, height + rise, true);
	}

	private void drawDebugOverlay() {
		if(this == player && debugView) {
			String line;
			BaseCanvas.setColor(16711935);
			BaseCanvas.setClip(0, 0, 240, 320);
			line = "NoDropHP: " + (debugMode?"On":"Off");
			BaseCanvas.drawString(line, 10, 50, 20);
			line = "Bullet: " + (bonusReady?"On":"Off");
			BaseCanvas.drawString(line, 10, 60, 20);
			line = "NoHurt: " + (alerted?"On":"Off");
			BaseCanvas.drawString(line, 10, 70, 20);
			line = "NoHurt: " + (alerted?"On":"Off");
			BaseCanvas.drawString(line, 10, 80, 20);
			if(globalTick == 5) {
				line = "Key LeftUp (1) to switch Pass Level";
				BaseCanvas.drawString(line, 10, 90, 20);
				line = "Key Up (2) to Kill Boss or camera";
				BaseCanvas.drawString(line, 10, 100, 20);
				line = "Key LeftDown (7) to switch NoDropHP";
				BaseCanvas.drawString(line, 10, 110, 20);
				line = "Key Down (8) to switch Morph";
				BaseCanvas.drawString(line, 10, 120, 20);
				line = "Key RightDown (9) to switch NoHurt";
				BaseCanvas.drawString(line, 10, 130, 20);
			} else if(globalTick == 2) {
				line = "Key LeftUp (1) to switch Power Up";
				BaseCanvas.drawString(line, 10, 90, 20);
				line = "Key Up (2) to switch Fat";
				BaseCanvas.drawString(line, 10, 100, 20);
				line = "Key RightUo (3) to switch Robin Hood";
				BaseCanvas.drawString(line, 10, 110, 20);
				line = "Key LeftDown (7) to switch Eskimo";
				BaseCanvas.drawString(line, 10, 120, 20);
				line = "Key RightDown (9) to switch Sword Fish";
				BaseCanvas.drawString(line, 10, 130, 20);
			} else {
				line = "Key 5 to advance switching";
				BaseCanvas.drawString(line, 10, 90, 20);
			}
		}

	}

	private void drawTiledBackground(int areaX, int areaY, int areaWidth, int areaHeight) {
		int viewX = BaseCanvas.toPixels(cameraX2);
		int viewY = BaseCanvas.toPixels(cameraY2);
		Sprite tiles = GameScreen.sprites[30];
		int tileWidth = tiles.moduleWidth(tiles.moduleIndex(1, 0));
		int tileHeight = tiles.moduleHeight(tiles.moduleIndex(1, 0));
		int frame = this.animator2.frameIndex;
		if(this.attributes[9] == 0) {
			tiles.setPalette(1);
		} else {
			tiles.setPalette(0);
		}

		// For an area starting left of or above the view, the remainder keeps tiles aligned to the
		// area's origin. Example: -50 with 16-wide tiles starts at -2.
		int startX = Math.max(areaX - viewX, (areaX - viewX) % tileWidth) + viewX;
		int startY = Math.max(areaY - viewY, (areaY - viewY) % tileHeight) + viewY;
		int endX = Math.min(viewX + 240, areaX + areaWidth);
		int endY = Math.min(viewY + 320, areaY + areaHeight);

		for(int y = startY; y < endY; y += tileHeight) {
			for(int x = startX; x < endX; x += tileWidth) {
				tiles.drawAnimFrameEx(BaseCanvas.graphics, 1, frame, x - viewX, y - viewY, 0, 0, 0);
			}
		}

		// The edge row always uses palette 1, and the palette stays at 1 afterward.
		tiles.setPalette(1);

		// Top edge row
		for(int x = startX; x < endX; x += tileWidth) {
			tiles.drawAnimFrameEx(BaseCanvas.graphics, 0, frame, x - viewX, areaY - viewY, 0, 0, 0);
		}

	}
	

	/**
	 * Each entry is kind, owner, sprite, anim, frame, x, y and elapsed time. Once 64 entries are
	 * queued, further adds are dropped silently.
	 */
	private static void addQueuedSprite(int kind, int owner, int spriteIndex, int anim, int frame, int x, int y) {
		if(layerCount < 64) {
			queueActiveSprites[layerCount][0] = kind;
			queueActiveSprites[layerCount][1] = owner;
			queueActiveSprites[layerCount][2] = spriteIndex;
			queueActiveSprites[layerCount][3] = anim;
			queueActiveSprites[layerCount][4] = frame;
			queueActiveSprites[layerCount][5] = x;
			queueActiveSprites[layerCount][6] = y;
			queueActiveSprites[layerCount][7] = 0;
			++layerCount;
		}

	}

	/**
	 * Swap-remove: the last entry is copied into the freed slot, so queue order is not kept.
	 * Returning index - 1 makes the caller's ++index visit the moved entry next. When index was
	 * already the last entry it comes back unchanged.
	 */
	private static int removeQueuedSprite(int index) {
		--layerCount;
		if(index < layerCount) {
			System.arraycopy(queueActiveSprites[layerCount], 0, queueActiveSprites[index], 0, queueActiveSprites[layerCount].length);
			--index;
		}

		return index;
	}

	static void updateQueuedSprites(int owner) {
		for(int index = 0; index < layerCount; ++index) {
			if(owner == -1 || queueActiveSprites[index][1] == owner) {
				int flags = queueActiveSprites[index][0] & 255;
				// Only entries whose type bits 8-23 equal 256 are handled. The low byte holds
				// flags: bits 0-1 transform, 8 relative to the owner's cached frame, 16 screen
				// coordinates, 32 use effectList.
				if((queueActiveSprites[index][0] & 16776960) == 256) {
					int spriteIndex = queueActiveSprites[index][2];
					Sprite sprite;
					if((flags & 32) == 0) {
						sprite = GameScreen.sprites[spriteIndex];
					} else {
						sprite = GameScreen.effectList[spriteIndex];
					}

					int anim = queueActiveSprites[index][3];
					int frame = queueActiveSprites[index][4];
					// Entries are drawn only when their owner matches exactly, so a pass with
					// owner -1 draws only owner -1 entries but still advances the timing of all
					// entries.
					if(queueActiveSprites[index][1] == owner && frame >= 0) {
						int x = queueActiveSprites[index][5];
						int y = queueActiveSprites[index][6];
						BoardState anchor;
						if((flags & 8) != 0 && (anchor = findCachedFrame(owner, false)) != null) {
							x += anchor.posX;
							y += anchor.posY;
						}

						if((flags & 16) == 0) {
							x -= cameraX2;
							y -= cameraY2;
						}

						sprite.drawAnimFrame(BaseCanvas.graphics, anim, frame, BaseCanvas.toPixels(x), BaseCanvas.toPixels(y), flags & 3);
					}

					if(owner == -1) {
						int elapsed = queueActiveSprites[index][7] + GameScreen.frameDelta;
						queueActiveSprites[index][7] = elapsed;

						// Frame durations are scaled by 62 to match frameDelta units; a duration
						// of 2 needs 124 elapsed. Several frames can be skipped in one call after
						// a long delta.
						for(int duration = sprite.frameDuration(anim, frame) * 62; elapsed >= duration; duration = sprite.frameDuration(anim, frame) * 62) {
							elapsed -= duration;
							queueActiveSprites[index][7] = elapsed;
							if(frame < sprite.frameCount(anim) - 1) {
								frame++;
								queueActiveSprites[index][4] = frame;
							} else {
								// Without flag bit 4 the entry is removed after its last frame;
								// with it the animation wraps to frame 0.
								if((flags & 4) == 0) {
									index = removeQueuedSprite(index);
									break;
								}

								frame = 0;
								queueActiveSprites[index][4] = 0;
							}
						}
					}
				}
			}
		}

	}

	private static int findQueuedSprite(int kind, int owner, int spriteIndex, int anim) {
		for(int index = 0; index < layerCount; ++index) {
			if(kind == (queueActiveSprites[index][0] & 16776960) && queueActiveSprites[index][1] == owner && queueActiveSprites[index][2] == spriteIndex && queueActiveSprites[index][3] == anim) {
				return index;
			}
		}

		return -1;
	}

	private static boolean isNotQueued(int owner, int spriteIndex, int anim) {
		return layerCount > 0 && findQueuedSprite(256, owner, spriteIndex, anim) >= 0 ? false : true;
	}

	private static void resetCamera() {
		cameraLocked = true;
		cameraDelay = 8192;
		cameraAnchorX = cameraX2;
	}

	/**
	 * Bounds are measured from mainUnit, not from this object. Bits are 1 left, 4 right, 2 top, 8
	 * bottom. lastX and lastY are pushed just far enough to bring the target back inside.
	 */
	private int cameraBounds(int targetX, int targetY) {
		int edges = 0;
		if(targetX - mainUnit.posX < 15360) {
			lastX = Math.min(targetX - 15360 + 30720, lastX);
			edges = 1;
		}

		if(targetX - mainUnit.posX > 46080) {
			lastX = Math.max(targetX - 46080 + 30720, lastX);
			edges |= 4;
		}

		if(targetY - mainUnit.posY < 27306) {
			lastY = Math.min(targetY - 27306 + 40960, lastY);
			edges |= 2;
		}

		if(targetY - mainUnit.posY > 61440) {
			lastY = Math.max(targetY - 61440 + 40960, lastY);
			edges |= 8;
		}

		return edges;
	}

	private boolean followTarget(BoardState target) {
		if(target == null) {
			return false;
		} else {
			// posX/posY sit 30720 and 40960 below lastX/lastY; cameraBounds reads them through
			// mainUnit.
			this.setPosition(this.lastX - 30720, this.lastY - 40960);
			int edges;
			if((edges = this.cameraBounds(target.posX, target.posY)) != 0) {
				int shiftX = 0;
				int shiftY = 0;
				// A horizontal edge takes priority; a vertical shift is applied only when no
				// horizontal edge was hit.
				if((edges & 5) != 0) {
					shiftX = Math.min(Math.max(target.posX, this.posX + 10240), this.posX + 51200);
					shiftX = target.posX - shiftX;
				} else if((edges & 10) != 0) {
					shiftY = Math.min(Math.max(target.posY, this.posY + 13653), this.posY + 68266);
					shiftY = target.posY - shiftY;
				}

				this.setPosition(this.lastX - 30720 + shiftX, this.lastY - 40960 + shiftY);
				// The shift is kept in lastX/lastY only if playerSprite stays inside the bounds
				// afterwards.
				if(playerSprite != null && (edges = this.cameraBounds(playerSprite.posX, playerSprite.posY)) == 0) {
					this.lastX += shiftX;
					this.lastY += shiftY;
				}
			}

			this.setPosition(this.posX, this.posY);
			return true;
		}
	}

}
