final class BoardState
{
	BoardState next;
	static BoardState head;
	BoardState next2;
	static BoardState head2;
	int state = -1;
	int animFrame;
	int transform;
	int flags;
	int lives = 3;
	int timer;
	short[] attributes;
	int[] counters = new int[15];
	Sprite animator;
	SoundPlayer animator2;
	BoardState child; //to communicate with children and parents

	static BoardState player;
	static BoardState[] actors;
	static BoardState target;
	public static BoardState currentActor;
	public static BoardState cameraTarget;
	public static boolean paused2;

	int posX;
	int posY;
	int velocity;
	int velocityY;
	int offsetX2;
	int offsetY;
	int[] bounds = new int[4];

	public static boolean alerted;
	public static boolean fireHeld;
	public static boolean enabled;
	public static boolean hasSave;
	public static boolean disabled;
	public static int count;
	public static int currentAction;
	public static int[] ammoCounts = new int[10];
	public static boolean bonusReady;
	public static int cameraX;
	public static int garbageRows;
	public static int comboCount;
	public static int bonus;
	public static long randomSeed;
	public static short energy;
	public static int historyIndex;
	public static int[] effectTable;
	static int cameraX2;

	public int category;
	public int actionId;
	public int buildVersion;
	public static int levelWidth;
	public static int levelHeight;
	int facing;

	private BoardState findNearby(int flags, int state, int id, int dist)
	{
		BoardState cur = null;
		// Walks the whole list from head and returns the first match in list order, not the
		// closest one.
		for(cur = head; cur != null; cur = cur.next)
		{
			// Entries with data flag 0x02 are never matched. A negative id matches any category
			// and action.
			if(cur.hasDataFlag(0x02) || state != cur.state || id >= 0 && id != (cur.category + cur.actionId))
				continue;
			// Only horizontal distance is checked here; the vertical test happens only when flag 2
			// is given.
			if(Math.abs(posX - cur.posX) > dist)
				continue; //Too far away
			if((flags & 1) != 0 && isMirrored() != (cur.posX < posX))
				continue; //Incorrect mirroring
			if((flags & 4) != 0 && isMirrored() != (cur.velocity > 0))
				continue; //Moving the wrong way
			if((flags & 2) != 0 && (posY + bounds[1] > cur.posY + cur.bounds[3] || cur.posY + cur.bounds[1] > posY + bounds[3]))
				continue; //Not in the same vertical space
			return cur;
		}
		/* Never found one */
		return null;
	}

	private BoardState spawnBoxed(int[] rectangle, int animFrame)
	{
		// Slots 7 to 10 hold x, y, width and height in whole units; updateHitbox reads the same
		// slots back for state 55.
		short[] data = new short[14];
		/* Set the attributes here */
		data[7] = (short)(rectangle[0] >> 8);
		// Subtraction binds tighter than the shift, so this is the width in whole units. A
		// rectangle from 0x0200 to 0x0A00 gives x 2 and width 8.
		data[9] = (short)(rectangle[2] - rectangle[0] >> 8);
		data[8] = (short)(rectangle[1] >> 8);
		data[10] = (short)(rectangle[3] - rectangle[1] >> 8);
		data[13] = (short)animFrame;
		data[11] = (short)this.animFrame;
		BoardState spawn = spawnFromData(data, 55, 0, posX, posY, 0);
		if(spawn != null)
		{
			spawn.attributes[4] &= ~0x4000;
			spawn.clearStatus(0x4000);
		}
		return spawn;
	}

	private void updateHitbox(boolean rectangle)
	{
		if(state == 55)
		{
			if(rectangle)
			{
				// Passing true makes the hitbox solid. False sets 0x20 and collapses the bounds to
				// zero.
				transform &= ~0x20;
			} else transform |= 0x20;
			if((transform & 0x20) == 0)
			{
				// Bounds are offsets from posX and posY with 8 fractional bits. Attributes 2, 3,
				// 8, 4 give bounds 0x200, 0x300, 0xA00, 0x700.
				bounds[0] = attributes[7] << 8;
				bounds[1] = attributes[8] << 8;
				bounds[2] = (attributes[7] + attributes[9]) << 8;
				bounds[3] = (attributes[8] + attributes[10]) << 8;
			} else
			{
				bounds[0] = 0;
				bounds[2] = 0;
				bounds[1] = 0;
				bounds[3] = 0;
			}
		}
	}

	/* Reflects the velocity off a surface running along (x, y) */
	private void rotateOffset(int x, int y)
	{
		int normalX = -y;
		int normalY = x;
		// Both normal components are shifted down by 8 before squaring so the sum of squares stays
		// small; the root is shifted back up on the next step. A zero-length surface leaves the
		// velocity untouched.
		long lx = normalX >> 8;
		long ly = normalY >> 8;
		int length;
		if((length = FixedMath.sqrt(lx * lx + ly * ly)) == 0)
		{
			return;
		}
		length <<= 8;
		// For a flat surface such as (256, 0), the normal is (0, 256), so cos is zero and only
		// velocityY changes.
		int cos = FixedMath.div(normalX, length);
		int sin = FixedMath.div(normalY, length);
		// a is the velocity component along the unit normal; subtracting that projection twice
		// mirrors the velocity across the surface.
		int a = FixedMath.mul(velocity, cos) + FixedMath.mul(velocityY, sin);
		int d = -FixedMath.mul(a, sin);
		a = -FixedMath.mul(a, cos);
		velocity = velocity + a;
		velocityY = velocityY + d;
		// Applying a and d a second time is what reflects rather than just cancels the normal
		// component; removing this pair would make the object slide along the surface instead.
		velocity = velocity + a;
		velocityY = velocityY + d;
	}

	private static int clampStep(int value, int step, int limit, boolean isNegative)
	{
		int odd;
		if(isNegative)
		{
			// The result never goes past -limit or +limit, whichever side it is moving toward.
			if((odd = value - multiplyFixed(step)) < -limit)
			{
				odd = -limit;
			}
		} else if((odd = value + multiplyFixed(step)) > limit)
		{
			odd = limit;
		}
		return odd;
	}

	private static int clampLimit(int value, int step, int limit, boolean isNegative)
	{
		// A value already beyond the limit is left unchanged; it is never pulled back toward the
		// limit.
		return Math.abs(value) > limit ? value : clampStep(value, step, limit, isNegative);
	}

	private int getFrame(boolean animIsFrozen)
	{
		switch(state)
		{
		case 1:
			if(category == 0x10000)
			{
				switch(actionId)
				{
				case 1: if(isAirborne()) return 55; break;
				case 0: if(hasFlag(0x20) && !isDirection(1)) return 16; break;
				case 9: return hasFlag(0x20) && !isDirection(1) ? (bonusReady ? 49 : 48) : bonusReady ? 21 : 19;
				case 27: return hasFlag(0x20) && !isDirection(1) ? 48 : 19;
				case 20: if(isAirborne()) return 53; break;
				case 41: if(isDirection(1)) return 40; break;
				default: break;
				}
			}
			if(category == 0x20000)
			{
				switch(actionId)
				{
				case 9: return bonusReady ? 22 : 20;
				case 218:
				case 219:
				case 220:
					if(isDirection(1)) return 40;
					break;
				default: break;
				}
			}
			break;
		case 10:
			if(actionId == 1012 && (isDirection(1) || hasSave)) return 19;
			break;
		case 16:
			if(animIsFrozen && actionId == 1000)
			{
				// The random pick is stored in counters[0] so later frames reuse it until the
				// animation is frozen again.
				counters[0] = randomInRange(0, 3);
			}
			return actionId == 1000 ? 0 + counters[0] : (actionId == 1001) ? 8 + counters[0] : lives == 1 ? 17 + counters[0] : 4 + counters[0];
		case 18:
			return (player.hasStatus(0x800) && attributes[6] == 20 || attributes[6] == 23) ? (actionId != 2000 && actionId != 2002 ? attributes[6] : (attributes[6] + 2)) : actionId == 2000 || actionId == 2002 ? (attributes[6] + 1) : attributes[6];
		case 6:
			return attributes[7];
		case 12:
			if(actionId == 0 || actionId == 2004 || actionId == 2000 || actionId == 2005) return attributes[6]; 
			break;
		}
		/* No frame override */
		return -86065491;
	}

	private boolean updateAction(int category, int actionId)
	{
		// The statics are always overwritten with the requested pair, even when no remap happens.
		levelWidth = category;
		levelHeight = actionId;
		if(state == 1 && isDirection(1))
		{
			if(category == 0x10000 || category == 0x20000 || category == 0x30000)
			{
				switch(actionId)
				{
				case 201:
				case 202:
				case 203:
					levelHeight = 403;
					break;
				case 215:
					levelHeight = 407;
					break;
				case 204:
				case 205:
				case 206:
					levelHeight = 404;
					break;
				case 209:
					levelHeight = 405;
					break;
				case 10:
					levelHeight = 406;
					break;
				case 0:
				case 20:
					levelHeight = 401;
					break;
				}
			}
		}
		// True only when a remap took place for state 1 facing direction 1.
		return !(levelWidth == category && levelHeight == actionId);
	}

	private boolean handleEvent(int category, int inputAction)
	{
		int i = category + inputAction;
		// This save check runs before the state switch, so it applies to every state carrying data
		// flag 0x400.
		if(hasDataFlag(0x400) && i == 0x29C0000)
		{
			// Both values are narrowed to a byte when stored.
			Game.saveData[1] = (byte)ammoCounts[1];
			Game.saveData[0] = (byte)player.lives;
			Game.saveGame(true);
			return true;
		}
		switch(state)
		{
		case 1: {
			if(this.category != category)
			{
				// Changing category always resets count, whatever the new category is.
				count = 0;
				if(category == 0x70000)
				{
					garbageRows = 100;
					int value = 1;
					if(this.category == 0x20000 && buildVersion > 500 || isSpecialAction())
					{
						value = 2;
					}
					if(this.category != 0xB0000)
					{
						addQueuedSprite(256, animFrame, 31, value, 0, posX, posY - (30 * 256));
					}
				}
			}
			switch(i)
			{
			case 0x10002: {
				int b = 264;
				if(isMirrored())
				{
					b = 265;
				}
				addQueuedSprite(b, animFrame, 3, 10, 0, 0, 0);
				break;
			}
			case 0x200CA:
			case 0x200CD: if(hasFlag(0x20)) {
				if(isDirection(1)) { addQueuedSprite(0x0100, animFrame, 1, 18, 0, posX, posY); }
			} else if(hasFlag(0x40)) {
				addQueuedSprite(256, animFrame, 0x1F, 1, 0, posX, posY);
			} else {
				addQueuedSprite(0x0100, animFrame, 3, 9, 0, posX, posY);
			} break;
			case 0x200D3:
			case 0x200D4: count |= 2; counters[1] = posX; counters[2] = posY; counters[0] = 0; break;
			case 0x200D8: flags |= 0x08; break;
			default: break;
			}
			// currentAction is kept only for the listed actions; any other action in category
			// 0x20000 clears it.
			if(this.category == 0x20000 && (actionId != 212 && actionId != 211) && actionId != 204 && actionId != 206 && actionId != 207 && (actionId != 201 && actionId != 203) && actionId != 216 && actionId != 217) 
			{
				currentAction = 0;
			}
		} break;
		case 5: switch(inputAction)
		{
		case 0x7D0: if(player.category != 0x50000) { Game.saveState(animFrame, attributes[7], posY); } break;
		} break;
		case 6: {
			switch(inputAction)
			{
			case 0x7D3:
			case 0x7E0: if(actionId != 2004 && actionId != 2003 && actionId != 2016) {
				child = spawnNew(6, 17, posX, posY, 0, 0, attributes.length);
				child.timer = timer - 1;
				resortZ(child);
				child.attributes[7] = attributes[7];
				child.attributes[8] = attributes[8];
				child.attributes[13] = attributes[13];
			} break;
			}
		} break;
		case 7: {
			switch(inputAction)
			{
			case 2000: counters[1] = 0; break;
			case 0x0: counters[2]++; break;
			}
		} break;
		case 13: {
			int j = 0;
			// Any other input leaves j at zero, so no bolts spawn.
			if(inputAction == 0x3EB) j = 3;
			else if(inputAction == 0x3EC) j = 5;
			else if(inputAction == 0x3ED) j = 10;
			else if(inputAction == 0x3EA) j = 15;
			int remaining = Offsets.mediumOffset;
			int gap = 0;
			int targetX = posX;
			// Half of the width beyond 0x0F00 sets how far each bolt may stray sideways.
			int maxVariance = rectWidth(bounds) - 0x0F00 >> 0x1;
			if(j > 1)
			{
				// Spreads the bolt angles evenly from mediumOffset to the far side of centerAngle.
				gap = (FixedMath.centerAngle - Offsets.mediumOffset) * 2 / (j - 1);
			} else
			{
				remaining = FixedMath.centerAngle; //Aim for centre
			}
			for(int p = 0; p < j; p++)
			{
				targetX += FixedMath.scaleDown(maxVariance * FixedMath.sin(remaining));
				BoardState lightning;
				if((lightning = spawnBomb(0, targetX, posY + rectCenterY(bounds))).bounds[1] < bounds[1])
				{
					lightning.posY += (bounds[1] - lightning.bounds[1]);
				}
				lightning.changeState(0, 2020, 0);
				lightning.velocity = 0;
				lightning.velocityY = FixedMath.scaleDown(-(97280 * FixedMath.cos(remaining) + 40960));
				// Status 0x800 on the source mirrors the bolt vertically and is copied to the
				// bolt.
				if(hasStatus(0x800)) {
					lightning.velocityY = -lightning.velocityY;
					lightning.setStatus(0x800);
				}
				/* Keep a minimum vertical speed */
				if(Math.abs(lightning.velocityY) < 0x800)
				{
					if(lightning.velocityY > 0) {
						lightning.velocityY = 0x800;
					} else {
						lightning.velocityY = -0x800;
					}
				}
				lightning.counters[3] = remaining;
				remaining += gap;
			} break;
		}
		case 15: switch(inputAction)
		{
		case 2000: {
			short[] data = null;
			BoardState faucet;
			switch(attributes[11])
			{
			case 0x0000:
			case 0x0001:
			case 0x0002:
			case 0x0003:
			case 0x0004:
			case 0x0005:
			case 0x0006:
				data = new short[17];
				data[11] = (short)(attributes[11] - 0x0000);
				data[15] = (short)(attributes[11] - 0x0002);
				for(int k = 0; k < 4; k++)
				{
					data[7 + k] = attributes[7 + k];
				}
				break;
			case 0x0007:
			case 0x0008:
			case 0x0009:
				data = new short[17];
				data[15] = (short)(attributes[11] - 0x0000);
				for(int k = 0; k < 4; k++)
				{
					data[7 + k] = attributes[7 + k];
				}
				break;
			case 0x000A:
				data = new short[17];
				// With attribute 0x0A this gives data[11] = 7 and data[15] = 5.
				data[11] = (short)(attributes[11] - 0x0003);
				data[15] = (short)(attributes[11] - 0x0005);
				for(int k = 0; k < 4; k++)
				{
					data[7 + k] = attributes[7 + k];
				}
				break;
			case 0x000B:
				data = new short[21];
				data[7] = 0x000B;
				break;
			}
			switch(attributes[11])
			{
			case 0x0008: faucet = spawnFromData(data, 49, 0, posX, posY, 0); break;
			case 0x0007: faucet = spawnFromData(data, 47, 0, posX, posY, 0); break;
			case 0x000B: faucet = spawnFromData(data, 0x000B, 0x001D, posX, posY, 0); break;
			default:
				faucet = spawnFromData(data, 10, 0, posX, posY, 0);
				if(attributes[11] == 0x000A)
				{
					faucet.attributes[16] = 30;
					faucet.attributes[17] = 30;
				}
				break;
			}
			if(faucet == null)
			{
				break;
			}
			if(isMirrored())
			{
				faucet.flipHorizontal();
			}
			counters[0]++;
			// Links the spawned object back to this one; counters[0] counts how many were spawned.
			faucet.child = this;
			break;
		}
		// Returning false when out of view reports the event as not handled.
		case 2001: if(!isInsideView()) return false; if((attributes[4] & 0x20) == 0) spawnShot(28, -1, -1); break;
		} break;
		case 18: {
			switch(inputAction)
			{
			case 0x2: attributes[8] = 1; break;
			}
		} break;
		case 44: { switch(inputAction)
		{
		case 0x7D6: facing |= (0x01 << 1); flags |= 0x10; break;
		} } break;
		case 62: {
			switch(inputAction)
			{
			case 2000: if(player.category != 0x10000) return false; player.setPosition(posX, posY); player.offsetX2 = 0; player.offsetY = 0; player.changeState(0x10000, 47, 0); break;
			}
		} break;
		case 84: {
			BoardState shield, handle;
			// Both lookups happen for every input, but they are used only by the shield and handle
			// cases.
			shield = findCachedFrame(attributes[13], true);
			handle = findCachedFrame(attributes[14], true);
			switch(inputAction)
			{
			case 2006:
			case 2029:
				counters[7] = 0;
				break;
			case 2007:
			case 2030:
				counters[7] = 15;
				break;
			case 2026:
				historyIndex = 0;
				for(int x = effectTable.length - 1; x >= 0; x--)
				{
					effectTable[x] = 0;
				}
				break;
			case 2064:
				shield.counters[7] = 0;
				shield.counters[6] = 0;
				shield.changeStateIndex(2005, 0);
				break;
			case 2069:
				shield.counters[6] = 0;
				shield.changeStateIndex(2006, 0);
				break;
			case 2070:
				shield.changeStateIndex(2009, 0);
				handle.changeStateIndex(2015, 0);
				this.posY = shield.posY;
				break;
			case 2071:
				shield.changeStateIndex(2011, 0);
				handle.changeStateIndex(2017, 0);
				break;
			case 2072:
				shield.changeStateIndex(2010, 0);
				handle.changeStateIndex(2016, 0);
				break;
			case 3004: {
				// Only the low byte is tested; the write replaces the whole counter. 1 steps to 3
				// at two lives or fewer, else to 2, and 2 or 3 step back to 1.
				int b = counters[8] & 0xFF;
				if(b == 1)
				{
					clearStatus(0x4);
					counters[8] = lives <= 2 ? 3 : 2;
				} else if(b == 2 || b == 3)
				{
					counters[8] = 1;
				}
				break;
			}
			}
			break;
		}
		}
		// True means the event was handled.
		return true;
	}

	private boolean handleMessage(int category, int actionId)
	{
		int i = category + actionId;
		switch(state)
		{
		case 1:
			if(i == 0x200D8)
				flags &= ~0x08;
			if(animator != Game.sprites[1] && (category != 0xB0000 && !(category == 0x70000 && actionId >= 320) || actionId == 555 || actionId == 556))
			{
				animator = Game.sprites[1];
				animator2.setSprite(animator);
				setStatus(0x4);
				addQueuedSprite(256, animFrame, 3, 5, 0, posX, posY);
				if(hasStatus(0x800))
				{
					setFlipped(true);
				}
			}
			if(category == 0x50000 && (this.category == 0x70000 || this.category == 0xB0000)) {
				animator = Game.sprites[1];
				animator2.setSprite(animator);
				setStatus(0x4);
			}
			if(this.actionId == 52)
			{
				Game.showMessage(0, 22);
				for(BoardState x = head; x != null; x = x.next)
				{
					if(x.state == 11) x.setStatus(0x20);
				}
				Game.enterScreen(17);
			}
			if(this.actionId == 14 && child != null && child.attributes[7] == -2)
			{
				child.setStatus(0x20);
				child.changeState(0, 2011, 0);
				child = null;
			}
			break;
		case 6: {
			if(this.actionId == 2004 && (actionId != 2003 || this.actionId != 2016))
			{
				child.changeState(0, 2007, 0);
				break;
			}
			int index;
			if(this.actionId == 2008 && (index = Game.indexOfId(attributes[13])) >= 0)
			{
				Game.blockFlags[index] &= ~2;
				Game.finishBlock(index);
			}
			break;
		}
		case 10: {
			switch(this.actionId)
			{
			case 202: addQueuedSprite(256, -1, 3, 12, 0, posX, posY + (2 * rectHeight(bounds))); break;
			case 1002:
				if(lives != 0)
				{
					// With lives left, this combined id resets the state and reports the message
					// as not handled.
					if(i == 0x29C0000) { changeState(0, 0, 0); return false; }
				} else {
					addQueuedSprite(256, -1, 3, 3, 0, posX, posY);
				}
				break;
			case 1012: hasSave = false; break;
			} break;
		}
		case 14: {
			switch(this.actionId)
			{
			case 11: player.changeStateIndex(-1, 0); player.setDrawY(-163840); spawnShot(25, -1, -1); break;
			} break;
		}
		case 16: {
			switch(this.actionId)
			{
			case 2002: addQueuedSprite(256, -1, 3, 3, 0, posX, posY); break; 
			case 1000: setStatus(0x80 | 0x08 | 0x04); break;
			} break;
		}
		case 21: {
			switch(actionId)
			{
			case 2009: 
				// The banner reset happens only the first time, because bonusReady is set just
				// below.
				if(!bonusReady)
				{
					Game.autoFire = false;
					Game.bannerReset = true;
				}
				addQueuedSprite(256, -1, 6, 7, 0, posX, posY);
				bonusReady = true;
				for(int k = 0; k < actors.length; k++)
				{
					actors[k].changeState(0, 0, 0);
				} 
				// Ensures a direction is set, defaulting to 0.
				if(!isDirection(0) && !isDirection(1)) setDirection(0);
				if(target != null)
				{
						target.child = this;
						changeState(0, 2008, 0);
						applyFlags(0x08);
						posX = cameraX2 - 0x1000;
						velocity = 0;
				} else {
					changeStateIndex(-1, 0);
				}
				break;
			case 2000: addQueuedSprite(256, -1, 3, 5, 0, posX, posY); setStatus(0x40); break;
			} break;
		}
		case 25: {
			if(this.actionId == 2000 || this.actionId == 2001)
			{
				// Other player categories skip the reset and report handled; a zero offset reports
				// not handled.
				if(player.category != 0xB0000) return true;
				if(this.actionId == 2000)
				{
					if(player.offsetY == 0) return false;
				} else {
					if(player.offsetX2 == 0) return false;
				}
				bonus = 0;
				comboCount = 128;
			} break;
		}
		case 42:
		case 56: {
			switch(actionId)
			{
			case 1002: addQueuedSprite(256, -1, 3, 3, 0, posX, posY + (rectCenterY(bounds))); break;
			} break;
		}
		case 57: {
			switch(this.actionId)
			{
			case 1002: if(lives == 0) addQueuedSprite(256, -1, 3, 3, 0, posX, posY); break;
			} break;
		}
		case 58: {
			switch(this.actionId)
			{
			case 2006:
			case 1002: if(lives == 0) addQueuedSprite(256, -1, 3, 3, 0, posX, posY); break;
			} break;
		}
		case 70: {
			switch(this.actionId)
			{
			case 11: player.changeStateIndex(-1, 0); player.setDrawY(-92160); spawnShot(25, -1, -1); break;
			} break;
		}
		case 62: {
			switch(this.actionId)
			{
			// Any value other than 1 becomes 1.
			case 2001: if (cameraX != 1) cameraX = 1; else cameraX = 0; player.changeState(0x10000, 0, 0); break;
			default: break;
			}
		} break;
		case 90: {
			switch(this.actionId)
			{
			// Three effects sit at a quarter width left, at the centre and a quarter width right.
			case 2002: setShake(0x1000); addQueuedSprite(256, -1, 3, 12, 0, posX - (rectWidth(bounds) >> 2), posY); addQueuedSprite(256, -1, 3, 12, 0, posX, posY); addQueuedSprite(256, -1, 3, 12, 0, posX + (rectWidth(bounds) >> 2), posY); break;
			case 2003: int q; 
				// After 2004 sets disabled, 2003 no longer finishes the block.
				if(!disabled && (q = Game.indexOfId(target.attributes[19])) >= 0) {
					Game.blockFlags[q] &= ~2;
					Game.finishBlock(q);
				} break;
			case 2004: disabled = true; break;
			case 2009: target.changeState(0, 2023, 0); break;
			default: break;
			} break;
		}
		}
		return true;
	}
	private static final short[] bitTable;

}
