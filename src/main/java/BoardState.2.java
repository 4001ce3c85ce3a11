final class BoardState {
	static BoardState activeState;
	BoardState nextState;
	static BoardState pendingState;

	int type = -1;
	short[] parts;
	int[] flags = new int[15];
	static int[] bufA = new int[32];
	SoundPlayer soundPlayer;
	static BoardState shipState;
	public static boolean stateFlag;
	
	public static boolean updateFlag;

	
	int originX;
	int originY;
	int velocityX;
	int velocityY;
	int offsetX;
	int offsetY;
	int gfxOffset;
	int[] aLocalRect = new int[4];
	int[] aAbsoluteRect = new int[4];
	
	static int[] buttonState = new int[4];
	static int[] collisionBuffer = new int[4];

	public static long storedLong;
	public static short storedShort;
	
	
	public static int[][] shipGrid;
	public int variant;
	public int aSign;
	int flagMask;
	
	/**
	 * Zwraca obiekt o podanym kluczu. Gdy go brak i createIfMissing jest ustawione,
	 * tworzy go z danych, o ile w parts[4] nie są ustawione jednocześnie bity 0x8000 i 0x2000.
	 */
	public static BoardState find(int key, boolean createIfMissing) {
		BoardState state = null;
		short[] imageObject;
		int hidden;

		// A key of zero or less returns null without a lookup. A stored object is returned whether
		// or not createIfMissing is set.
		if (
				key > 0
				&& (state = (BoardState) GameScreen.objectsByKey.get(new Integer(key))) == null
				&& createIfMissing
				&& (imageObject = (short[]) GameScreen.objectDataByKey.get(new Integer(key))) != null
				&& (hidden = (imageObject[4] & 32768) != 0 && (imageObject[4] & 8192) != 0 ? 1 : 0) == 0
			) {
			state = createFromData(imageObject);
		}
		return state;
	}

	public static short[] getData(int key) {
		if (key > 0) {
			return (short[]) GameScreen.objectDataByKey.get(new Integer(key));
		}
		return null;
	}
	/**
	 * Rozkłada pozycjonowany obiekt np. podłoże na 2 lub osobne odrębne obiekty.
	 * 
	 * @param offset Indeks w parts, od którego zapisane są liczby powtórzeń i odstępy.
	 */
	private void splitRepeated(int offset) {
		BoardState object;
		short[] parts;
		
		parts = this.parts; 

		// A zero or negative count is raised to 1, so an unset count gives a single instance.
		parts[offset + 0] = (short) Math.max(parts[offset + 0], 1);
		parts[offset + 1] = (short) Math.max(parts[offset + 1], 1);
		short ilXcp = parts[offset + 0]; // Ile powtórzeń w poziomie
		short ilYcp = parts[offset + 1]; // Ile powtórzeń w pionie

		// The counts are zeroed in parts before the copies are made, so no copy carries a repeat
		// count and none can be split again. The loop uses the counts saved just above.
		parts[offset + 0] = 0;
		parts[offset + 1] = 0;
		
		int counter = 0;
		short dy = parts[3];
		
		if (ilXcp > 1 || ilYcp > 1) {
			for (int j = 0; j < ilYcp; j++) {
				short dx = parts[2];
				for (int i = 0; i < ilXcp; i++) {
					// Cell (0,0) is skipped because this object stays as the first instance.
					if (j != 0 || i != 0) {
						short[] tab = new short[parts.length];
						System.arraycopy(parts, 0, tab, 0, parts.length);
						tab[4] = (short) (tab[4] & -4097);
						tab[2] = dx;	
						tab[3] = dy;
						
						if (
							(object = create(
								tab, type, tab[6], BaseCanvas.toFixed(tab[2]), BaseCanvas.toFixed(tab[3]), tab[4]
							)) != null
						) {
							// Copies have bit 4096 cleared in their data, and bit 16384 cleared in
							// both the data and the status.
							object.parts[4] = (short) (object.parts[4] & -16385);
							object.clearStatus(16384);	
						}
					}

					// Each column moves x by the step at offset+2 plus the extra at offset+4, and
					// moves y by offset+5. Example: parts[2]=100, step 16, extra 2 gives columns
					// at 100, 118 and 136.
					dx = (short) ((short) (dx + parts[offset + 2]) + parts[offset + 4]);
					dy += parts[offset + 5];
				}

				// Each row restarts from parts[3] plus the row step, so the per-column y shift
				// does not build up across rows. Example: parts[3]=10, step 20 puts row 1 at y=30.
				dy = (short) (parts[3] + (j + 1) * parts[offset + 3]);
			}
		}
	}
	/**
	 * Rotates the point (x, y) around (originX, originY) by angle.
	 * Writes the rotated point to bufA[2] and bufA[3].
	 *
	 * @param x       point x coordinate (fixed-point)
	 * @param y       point y coordinate (fixed-point)
	 * @param angle   rotation angle
	 * @param originX rotation origin x (fixed-point)
	 * @param originY rotation origin y (fixed-point)
	 */
	private static void setRotationMatrix(int x, int y, int angle, int originX, int originY) {
		// The result goes into the shared static bufA, so it must be read before the next call.
		// The products are formed in int before scaleDown, so the offsets times the cos/sin range
		// must fit.
		bufA[2] = originX + BaseCanvas.scaleDown((x - originX) * BaseCanvas.cos(angle)
				- (y - originY) * BaseCanvas.sin(angle));
		bufA[3] = originY + BaseCanvas.scaleDown((y - originY) * BaseCanvas.cos(angle)
				+ (x - originX) * BaseCanvas.sin(angle));
	}

	/**
	 * Computes a polar-coordinate offset from (originX, originY) and stores the
	 * result in bufA: bufA[2] = originX + radius*cos(angle), bufA[3] = originY + radius*sin(angle).
	 * Uses BaseCanvas.cos and BaseCanvas.sin.
	 *
	 * @param radius  fixed-point distance
	 * @param angle   rotation angle
	 * @param originX base x coordinate
	 * @param originY base y coordinate
	 */
	private static void setPolarOffset(int radius, int angle, int originX, int originY) {
		bufA[2] = originX + BaseCanvas.mulFixed(radius, BaseCanvas.cos(angle));
		bufA[3] = originY + BaseCanvas.mulFixed(radius, BaseCanvas.sin(angle));
	}

	private void applyOffset() {
		// Status 16 freezes the position against the offset.
		if (!hasStatus(16)) {
			originX += offsetX;
			originY += offsetY;
		}
	}

	private void updateAbsoluteRect() {
		setAbsoluteRect(offsetX, offsetY, false);
	}

	/**
	 * Ustawia położenie rectangle np. rectangle obiektu.
	 * 
	 * Wykorzystywane np. przy określaniu pozycji klikanego obiektu. Ustawia
	 * bezpośrednio potrzebne cztery wartośći x i x+ i y i y+, aby
	 * porównywać położenia, występowania kolizji.
	 * 
	 * @param keepBase Czy pominąć przeliczenie aAbsoluteRect z aLocalRect i pozycji.
	 */
	private void setAbsoluteRect(int posX, int posY, boolean keepBase) {
		if (aLocalRect[2] - aLocalRect[0] != 0 && aLocalRect[3] - aLocalRect[1] != 0) {
			// With keepBase set, the shift is added to whatever aAbsoluteRect already holds.
			if (!keepBase) {
				aAbsoluteRect[0] = aLocalRect[0] + originX;
				aAbsoluteRect[1] = aLocalRect[1] + originY;
				aAbsoluteRect[2] = aLocalRect[2] + originX;
				aAbsoluteRect[3] = aLocalRect[3] + originY;
			}
			
			int i2 = 0;
			int j2 = 1;

			if (posX >= 0) {
				i2 = 2;
			}
			if (posY >= 0) {
				j2 = 3;
			}
			
			// A non-negative shift extends the right or bottom edge and a negative one extends the
			// left or top edge, so the rect grows towards the movement.
			aAbsoluteRect[i2] += posX;
			aAbsoluteRect[j2] += posY;
			
			// Type 3 also moves the opposite edge, so its rect shifts instead of growing. Example:
			// [0,0,10,10] with posX=4 becomes [0,0,14,10], or [4,0,14,10] for type 3.
			if (type == 3) {
				aAbsoluteRect[2 - i2] += posX;
				aAbsoluteRect[4 - j2] += posY;
			}
		} else {
			aAbsoluteRect[0] = 0;
			aAbsoluteRect[1] = 0;
			aAbsoluteRect[2] = 0;
			aAbsoluteRect[3] = 0;
		}
	}
	/**
	 * Sprawdza czy flaga jest obecna w flagMask.
	 * 
	 * @param flag A flaga 
	 * @return True, false
	 */
	private boolean hasFlag(int flag) {
		if ((flagMask & flag) != 0)
			return true;
		return false;
	}
/**
 * Mnoży wartość stałoprzecinkowo przez GameScreen.frameDelta.
 * 
 * @param inputValue Wartość wejściowa.
 * @return Wartość przeskalowana.
 */
private static int multiplyFixed(int inputValue) {
	return BaseCanvas.mulFixed(inputValue, GameScreen.frameDelta);
}

/**
 * Oblicza kod Cohena-Sutherlanda dla punktu (x, y)
 * w stosunku do prostokąta.
 *
 */
private static int computeOutCode(int x, int y, int xmin, int ymin, int xmax, int ymax) {
	// These bit meanings differ from pointOutCode (there 1 is left and 8 is y above rect[3]), so
	// codes from the two methods must not be mixed.
	int code = 0;

	if (y > ymax)
		code = 1; // góra

	if (y < ymin)
		code = 2 | code; // dół

	if (x > xmax)
		code = 4 | code; // prawo

	if (x < xmin)
		code = 8 | code; // lewo

	return code;
}

/**
 * Przycina odcinek do prostokąta.
 *
 * @return true jeśli odcinek znajduje się częściowo lub całkowicie w rect.
 */
private static boolean clipSegmentToRect(int x0, int y0, int x1, int y1, int[] rect) {
	return clipSegment(x0, y0, x1, y1, rect[0], rect[1], rect[2], rect[3]);
}

/**
 * Metoda Cohena–Sutherlanda – przycina odcinek do prostokąta.
 * Zwraca true, jeżeli odcinek widać (częściowo/całkowicie).
 */
private static boolean clipSegment(
	int x0, int y0, int x1, int y1,
	int xmin, int ymin, int xmax, int ymax) {
	int code0 = computeOutCode(x0, y0, xmin, ymin, xmax, ymax);
	int code1 = computeOutCode(x1, y1, xmin, ymin, xmax, ymax);
	boolean accept = false;

	int x = 0;
	int y = 0;
	while (true) {
		if ((code0 | code1) == 0) {
			// oba wewnątrz – akceptuj
			accept = true;
			break;
		} else if ((code0 & code1) != 0) {
			// oba na zewnątrz
			break;
		} else {
			int outerCode = (code0 != 0) ? code0 : code1;

			// przycinanie do krawędzi
			if ((outerCode & 1) != 0) { // góra
				// The divisor cannot be zero here. If both ends had the same y beyond an edge,
				// both codes would share that bit and the segment would already be rejected. The
				// same holds for x below.
				x = x0 + (x1 - x0) * (ymax - y0) / (y1 - y0);
				y = ymax;
			} else if ((outerCode & 2) != 0) { // dół
				x = x0 + (x1 - x0) * (ymin - y0) / (y1 - y0);
				y = ymin;
			} else if ((outerCode & 4) != 0) { // prawo
				y = y0 + (y1 - y0) * (xmax - x0) / (x1 - x0);
				x = xmax;
			} else if ((outerCode & 8) != 0) { // lewo
				y = y0 + (y1 - y0) * (xmin - x0) / (x1 - x0);
				x = xmin;
			}

			// aktualizuj punkt i kod
			if (outerCode == code0) {
				x0 = x;
				y0 = y;
				code0 = computeOutCode(x0, y0, xmin, ymin, xmax, ymax);
			} else {
				x1 = x;
				y1 = y;
				code1 = computeOutCode(x1, y1, xmin, ymin, xmax, ymax);
			}
		}
	}
	// The clipped endpoints stay local, so only visibility is reported.
	return accept;
}

	/**
	 * Sets X velocity.
	 * 
	 * @param velocityX Vx
	 */
	private void setDrawX(int velocityX) {
		if (this.velocityX != velocityX)
			this.velocityX = velocityX;
	}

	/**
	 * Sets Y velocity.
	 * 
	 * @param velocityY Vy
	 */
	private void setDrawY(int velocityY) {
		if (this.velocityY != velocityY)
			this.velocityY = velocityY;
	}

	/**
	 * Skaluje wartość przez frameDelta i dodaje ją do velocityX. (Obliczenia matematyczne: Vx += a * frameDelta)
	 * 
	 */
	private void addScaledX(int velocityX) {
		this.velocityX += multiplyFixed(velocityX);
	}

	/**
	 * Skaluje wartość przez frameDelta i dodaje ją do velocityY. (Obliczenia matematyczne: Vy += a * frameDelta)
	 */
	private void addScaledY(int velocityY) {
		this.velocityY += multiplyFixed(velocityY);
	}

	/**
	 * Ustawia prędkość o wartości speed w kierunku wyznaczonym przez (deltaSpeedX, deltaSpeedY).
	 */
	private void setPolar(int speed, int deltaSpeedX, int deltaSpeedY) {
		setPolarVector(speed, BaseCanvas.angleOf(deltaSpeedX, deltaSpeedY));
	}
	
	private void setPolarVector(int value, int directionIndex) {
		velocityX = BaseCanvas.mulFixed(value, BaseCanvas.cos(directionIndex));
		setDrawY(BaseCanvas.mulFixed(value, BaseCanvas.sin(directionIndex)));
	}
	/**
	 * Zwraca nadwyżkę wartości ponad próg ±limit lub 0, gdy wartość mieści się w progu.
	 * 
	 * @param value Wartość wejściowa
	 * @param limit Próg
	 * @return Nadwyżka ponad próg
	 */
	private static int clampDelta(int value, int limit) {
		int deltaSpeedLimit;
		
		// Example with limit 5: value 7 gives 2, value -7 gives -2, and value 3 gives 0.
		if (value > limit )
			deltaSpeedLimit = value - limit;
		else if (value < -limit)
			deltaSpeedLimit = value + limit;
		else
			deltaSpeedLimit = 0;
		
		return deltaSpeedLimit;
	}

	final void setPosition(int x, int y) {
		originX = x;
		originY = y;
	}

	private static int rectCenterX(int[] aRect) {
		// Addition binds before the shift, and the shift rounds towards negative infinity.
		// Example: (-3 + 0) >> 1 = -2.
		return aRect[0] + aRect[2] >> 1;
	}

	private static int rectCenterY(int[] aRect) {
		return aRect[1] + aRect[3] >> 1;
	}
	
	private static int rectWidth(int[] aRect) {
		return aRect[2] - aRect[0];
	}

	private static int rectHeight(int[] aRect) {
		return aRect[3] - aRect[1];
	}

	private static boolean rectsOverlap(int[] aRect1, int[] aRect2) {
		// Only zero width is rejected here. Edges that touch count as overlapping.
		if (aRect1[2] - aRect1[0] == 0)
			return false;

		if (aRect2[2] - aRect2[0] == 0)
			return false;

		if (aRect1[2] < aRect2[0])
			return false;

		if (aRect1[0] > aRect2[2])
			return false;

		if (aRect1[3] < aRect2[1])
			return false;

		if (aRect1[1] > aRect2[3])
			return false;

		return true;
	}

	private static int pointOutCode(int x, int y, int[] rect) {
		int code = 0;

		if (x < rect[0])
			code = 1;

		if (x > rect[2])
			code |= 4;

		if (y < rect[1])
			code |= 2;

		if (y > rect[3])
			code |= 8;

		return code;
	}

	/**
	 * True when aRect1 lies entirely inside aRect2.
	 */
	private static boolean rectContains(int[] aRect1, int[] aRect2) {
		if (aRect1[2] - aRect1[0] == 0)
			return false;

		if (aRect2[2] - aRect2[0] == 0)
			return false;

		if (aRect1[0] < aRect2[0])
			return false;

		if (aRect1[2] > aRect2[2])
			return false;

		if (aRect1[1] < aRect2[1])
			return false;

		if (aRect1[3] > aRect2[3])
			return false;

		return true;
	}

	static boolean pointInRect(int x, int y, int[] rect) {
		if (x < rect[0])
			return false;

		if (x > rect[2])
			return false;

		if (y < rect[1])
			return false;

		if (y > rect[3])
			return false;

		return true;
	}
	private boolean overlapsRect(int[] aRect) {
		if (aLocalRect[2] - aLocalRect[0] == 0)
			return false;

		// These locals hide the offsetX and offsetY fields. aRect is moved into this object's
		// local space instead of moving the local rect out.
		int offsetX = -originX;
		int offsetY = -originY;

		if (aLocalRect[2] < aRect[0] + offsetX)
			return false;

		if (aLocalRect[0] > aRect[2] + offsetX)
			return false;

		if (aLocalRect[3] < aRect[1] + offsetY)
			return false;

		if (aLocalRect[1] > aRect[3] + offsetY)
			return false;

		return true;
	}

	private boolean overlapsFrame(BoardState other) {
		if (aLocalRect[2] - aLocalRect[0] == 0)
			return false;

		if (other.aLocalRect[2] - other.aLocalRect[0] == 0)
			return false;

		// The other rect is moved into this object's local frame by the difference of the two
		// origins.
		int offsetX = other.originX - originX;
		int offsetY = other.originY - originY;

		if (aLocalRect[2] < other.aLocalRect[0] + offsetX)
			return false;

		if (aLocalRect[0] > other.aLocalRect[2] + offsetX)
			return false;

		if (aLocalRect[3] < other.aLocalRect[1] + offsetY)
			return false;

		if (aLocalRect[1] > other.aLocalRect[3] + offsetY)
			return false;

		return true;
	}
	
	private int[] offsetRectToScreen(int[] aRect) {
		int width = aRect[0];
		int height = aRect[2];

		// This returns the shared static buttonState, so the next call overwrites the result.
		buttonState[0] = originX + width;
		buttonState[1] = originY + aRect[1];
		buttonState[2] = originX + height;
		buttonState[3] = originY + aRect[3];
		return buttonState;
	}
	
	private int[] getScreenRect() {
		int[] bufRect = computeBounds(collisionBuffer, 1, -1, -1);
		int tempLeft;
		// The x edges are flipped around zero: [l, r] becomes [-r, -l]. The result lives in the
		// shared collisionBuffer.
		if (isMirrored()) {
			tempLeft = bufRect[0];
			bufRect[0] = -bufRect[2];
			bufRect[2] = -tempLeft;
		}
		return bufRect;
	}

	private void updateClipRect() {
		int numSlices = 0;
		int sliceX = 0;
		int sliceY = 0;

		if (type == 4 || type == 19) {
			aLocalRect[0] = 0;
			aLocalRect[1] = 0;
			aLocalRect[2] = BaseCanvas.toFixed(parts[6]);
			aLocalRect[3] = BaseCanvas.toFixed(parts[7]);
		} else if (type == 3) {
			aLocalRect[0] = 0;
			aLocalRect[1] = 0;
			aLocalRect[2] = 61440;
			aLocalRect[3] = 81920;
		} else if (type == 51) {
			aLocalRect[0] = 0;
			aLocalRect[1] = 0;
			aLocalRect[2] = BaseCanvas.toFixed(parts[7]);
			aLocalRect[3] = BaseCanvas.toFixed(parts[8]);
		} else if (type == 61) {
			aLocalRect[0] = 0;
			aLocalRect[1] = 0;
			aLocalRect[2] = BaseCanvas.toFixed(parts[7]);
			aLocalRect[3] = BaseCanvas.toFixed(parts[8]);
		} else if (type == 2) {
			aLocalRect[0] = BaseCanvas.toFixed(parts[8]);
			aLocalRect[1] = BaseCanvas.toFixed(parts[9]);
			aLocalRect[2] = BaseCanvas.toFixed(parts[8] + parts[10]);
			aLocalRect[3] = BaseCanvas.toFixed(parts[9] + parts[11]);
		} else if (type == 1 && variant == 720896) {
			aLocalRect[0] = -2048; //Left
			aLocalRect[1] = -7680; //Top
			aLocalRect[2] = 2048; //Right
			aLocalRect[3] = 0; //Bottom

			// Under status 2 the box is flipped vertically: top -7680 and bottom 0 become top 0
			// and bottom 7680.
			if (hasStatus(2)) {
				int temp = aLocalRect[1];
				aLocalRect[1] = -aLocalRect[3];
				aLocalRect[3] = -temp;
			}
		} else if (type == 7 && aSign == 2006) {
			computeBounds(aLocalRect, 1, -1, -1);
		} else {
			computeBounds(aLocalRect, 0, -1, -1);
		}

		if (type == 0 || type == 37) {
			int typ = 0;

			if (type == 37)
				typ = 2;

			sliceX = parts[8 + typ];
			sliceY = parts[9 + typ];

			// The rect is extended by the step times (count - 1). Example: 3 slices with a step of
			// 16 add toFixed(32). Type 37 reads its values two indices later.
			numSlices = parts[10 + typ] * (sliceX - 1);
			sliceX = BaseCanvas.toFixed(numSlices);
			numSlices = parts[11 + typ] * (sliceY - 1);
			sliceY = BaseCanvas.toFixed(numSlices);

			aLocalRect[2] += sliceX;
			aLocalRect[3] += sliceY;
		} else if (type == 33) {
			int posX = (parts[9] - 1);
			
			numSlices = parts[10] * posX;
			sliceX = BaseCanvas.toFixed(numSlices);
			
			aLocalRect[2] += sliceX;
		}
		
		// Mirroring comes after the slice extension, so the extended width is flipped as well.
		if (isMirrored()) {
			numSlices = aLocalRect[0];
			aLocalRect[0] = -aLocalRect[2];
			aLocalRect[2] = -numSlices;
		}

		if (type == 52) {
			int dup = parts[7];
			if (dup != -1) {
				int[] flags = GameScreen.aSlices2[dup];
				// The one-unit padding keeps a horizontal or vertical segment from getting a zero
				// width, which the overlap tests treat as empty. These bounds are set after
				// mirroring and are not flipped. Index -1 keeps the computed bounds.
				aLocalRect[0] = Math.min(flags[0], flags[2]) - 1;
				aLocalRect[1] = Math.min(flags[1], flags[3]) - 1;
				aLocalRect[2] = Math.max(flags[0], flags[2]) + 1;
				aLocalRect[3] = Math.max(flags[1], flags[3]) + 1;
			}
		} else if (type == 87) {
			int dup = parts[7];
			if (dup != -1) {
				int[] flags = GameScreen.aSlices2[dup];
				aLocalRect[0] = Math.min(flags[0], flags[2]) - 1;
				aLocalRect[1] = Math.min(flags[1], flags[3]) - 1;
				aLocalRect[2] = Math.max(flags[0], flags[2]) + 1;
				aLocalRect[3] = Math.max(flags[1], flags[3]) + 1;
			}
		}

		// This must run last so the absolute rect follows the new local bounds.
		updateAbsoluteRect();
	}
}
