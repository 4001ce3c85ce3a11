final class BoardState {
	static BoardState head2;
	int state = -1;
	int[] counters = new int[0xf];
	static int[] scratch = new int[0x20];
	int[] bounds = new int[4];
	public static boolean enabled;
	static int cameraX2;
	static int cameraY2;

	/**
	 * Draws a beam downward from world point (cx, cy) as a fan of blended lines, and stores its
	 * reach, width and tip offset in counters for collides().
	 */
	private void drawSegments(int cx, int cy, int activationState, int angle, int angularRange, int animType) {
		if (!isInsideView())
			return;
		int defaultSegmentCount = 7;
		if (state == 0x4d && animType == 1)
			defaultSegmentCount = 12;
		else if (state == 0x4d && animType == 0)
			defaultSegmentCount = 5;
		// One slot more than the segment count: index 0 is the center color, and 1..count are the
		// outward edge colors.
		int[] segmentColors = new int[defaultSegmentCount + 1];
		int horizontalOffset = 0;
		int beamHalfWidth = 0;
		int animationFrame = counters[2];
		// Subtracting -4 adds 4. If cy is 100 pixels below cameraY2, this is 320 - 100 + 4 = 224.
		int clippedLength = 0x140 - Util.toPixels(cy - cameraY2) - -4;
		int beamLength;
		if (angle == 0 && angularRange == 0) {
			int leftProbe = cx - Util.toFixed(defaultSegmentCount);
			boolean hitLeft = checkCollisionNoFlags(leftProbe, cy, leftProbe, cy + 0x14000);
			if (hitLeft)
				clippedLength = Util.toPixels(scratch[3] - cy) - -4;
			int rightProbe = cx + Util.toFixed(defaultSegmentCount);
			boolean hitRight = checkCollisionNoFlags(rightProbe, cy, rightProbe, cy + 0x14000);
			if (hitRight)
				beamLength = Math.min(clippedLength, Util.toPixels(scratch[3] - cy) - -4);
			else
				beamLength = Math.min(clippedLength, 0x140 - Util.toPixels(cy - cameraY2) - -4);
		} else {
			// An angled beam casts with twice the clipped length, then is cut back to the hit
			// point if it strikes something.
			beamLength = clippedLength << 1;
			int limitedWidth = Util.toFixed(beamLength);
			angle = Util.toAngle(angle);
			int halfAngularRange = Util.toAngle(angularRange);
			int beamAngle = angle + (halfAngularRange >> 1);
			int beamTipX = cx + Util.mul(limitedWidth, Util.sin(beamAngle));
			int beamTipY = cy + Util.mul(limitedWidth, Util.cos(beamAngle));
			boolean beamHit = checkCollisionNoFlags(cx, cy, beamTipX, beamTipY);
			if (beamHit)
				beamLength = Util.toPixels(scratch[3] - cy) - -4;
			if (angle != 0)
				horizontalOffset = Util.toPixels(Util.mulFixed(Util.toFixed(beamLength), Util.tan(angle)));
			if (halfAngularRange != 0) {
				int rightEdgeX = Util.toPixels(Util.mulFixed(Util.toFixed(beamLength), Util.tan(angle + halfAngularRange))) - horizontalOffset;
				beamHalfWidth = Math.abs(rightEdgeX) >> 1;
			}
		}
		int beamLayerCount = beamLength;
		// Only a straight beam with no length is skipped; an angled beam is still drawn.
		if (beamLayerCount <= 0 && angle == 0)
			return;
		if (animType == 1) {
			if (state != 0x4d) {
				segmentColors[0] = 16777215;
				segmentColors[1] = 16575487;
				segmentColors[2] = 16436735;
				segmentColors[3] = 16100351;
				segmentColors[4] = 15763455;
				segmentColors[5] = 15427583;
				segmentColors[6] = 14765823;
				segmentColors[7] = 13191167;
			} else {
				segmentColors[0] = 16777215;
				segmentColors[1] = 16777215;
				segmentColors[2] = 16510206;
				segmentColors[3] = 16443389;
				segmentColors[4] = 16310269;
				segmentColors[5] = 16177406;
				segmentColors[6] = 16109309;
				segmentColors[7] = 15975422;
				segmentColors[8] = 15309821;
				segmentColors[9] = 15109117;
				segmentColors[10] = 14571774;
				segmentColors[11] = 14035454;
				segmentColors[12] = 13633790;
			}
		} else if (state != 0x4d) {
			segmentColors[0] = 16777215;
			segmentColors[1] = 16776683;
			segmentColors[2] = 16776397;
			segmentColors[3] = 16775850;
			segmentColors[4] = 16775047;
			segmentColors[5] = 16773735;
			segmentColors[6] = 16771919;
			segmentColors[7] = 16765767;
		} else {
			int edgeColor = 15744530;
			int centerColor = 16445400;
			segmentColors[0] = centerColor;
			segmentColors[1] = centerColor;
			segmentColors[2] = centerColor;
			segmentColors[3] = edgeColor;
			segmentColors[4] = edgeColor;
			segmentColors[5] = edgeColor;
		}
		// The top byte sets alpha 0xC8 (200) on every RGB color it is ORed with.
		int alpha = 0xc800_0000;
		int screenX = Util.toPixels(cx - cameraX2) + 0;
		int screenY = Util.toPixels(cy - cameraY2) - 4;
		int segmentHalfWidth = 0;
		// Capping animationFrame here keeps segmentColors indexes in range. With no spread, the
		// index never passes defaultSegmentCount; with spread, larger indexes reuse the last
		// color.
		int leftmostNamedSegment = beamHalfWidth > defaultSegmentCount ? beamHalfWidth : defaultSegmentCount;
		if (animationFrame > leftmostNamedSegment)
			animationFrame = leftmostNamedSegment;
		// left half of the beam, drawn outward from the center line
		for (int segmentIndex = 1; segmentIndex <= animationFrame; segmentIndex++) {
			int segmentX;
			int segmentY;
			int segmentColor;
			if (beamHalfWidth == 0) {
				segmentX = screenX - segmentIndex;
				segmentY = screenY;
				segmentColor = segmentColors[segmentIndex];
			} else if (segmentIndex <= defaultSegmentCount) {
				segmentX = screenX;
				segmentY = screenY;
				segmentColor = segmentColors[segmentIndex];
			} else {
				segmentX = screenX;
				segmentY = screenY;
				segmentColor = segmentColors[defaultSegmentCount];
			}
			Renderer.drawBlendedLine(segmentX, segmentY, segmentX + horizontalOffset - segmentHalfWidth, segmentY + beamLayerCount, alpha | segmentColor);
			if (beamHalfWidth != 0)
				segmentHalfWidth++;
		}
		Renderer.drawBlendedLine(screenX, screenY, screenX + horizontalOffset + segmentHalfWidth, screenY + beamLayerCount, alpha | segmentColors[0]);
		segmentHalfWidth = 0;
		// The right half starts one pixel out, so its first edge does not overlap the center line.
		if (beamHalfWidth != 0)
			segmentHalfWidth = 1;
		// right half of the beam
		for (int segmentIndex = 1; segmentIndex <= animationFrame; segmentIndex++) {
			int segmentX;
			int segmentY;
			int segmentColor;
			if (beamHalfWidth == 0) {
				segmentX = screenX + segmentIndex;
				segmentY = screenY;
				segmentColor = segmentColors[segmentIndex];
			} else if (segmentIndex <= defaultSegmentCount) {
				segmentX = screenX;
				segmentY = screenY;
				segmentColor = segmentColors[segmentIndex];
			} else {
				segmentX = screenX;
				segmentY = screenY;
				segmentColor = segmentColors[defaultSegmentCount];
			}
			Renderer.drawBlendedLine(segmentX, segmentY, segmentX + horizontalOffset + segmentHalfWidth, segmentY + beamLayerCount, alpha | segmentColor);
			if (beamHalfWidth != 0)
				segmentHalfWidth++;
		}
		// Mode 1 grows the beam by one segment per call, then plays the impact sprite at the tip.
		// Mode 2 shrinks it by one segment, and mode 0 resets it at once.
		switch (activationState) {
			case 1:
				if (animationFrame < leftmostNamedSegment) {
					counters[2]++;
					counters[3] = 0;
				} else {
					int spriteFrames = Renderer.sprites[3].frameCount(28);
					int cachedFrame = counters[3];
					Renderer.sprites[3].drawFrame(Util.graphics, 28, cachedFrame % spriteFrames, screenX + horizontalOffset, screenY + beamLayerCount, 0);
					// The counter wraps to 0 once it equals the frame count; the modulo above
					// keeps the drawn index in range.
					counters[3] = spriteFrames == cachedFrame ? 0 : cachedFrame + 1;
				}
				break;
			case 2:
				if (animationFrame > 0)
					counters[2]--;
				break;
			case 0:
				counters[2] = 0;
				counters[3] = 0;
		}
		// collides() reads counters 0, 1 and 5 as reach, half-width and tip offset, so these
		// writes must stay in step with it.
		counters[0] = beamLayerCount - 4;
		counters[1] = counters[2];
		counters[5] = horizontalOffset;
	}

	/**
	 * Tests the center line and both edge lines against the target. With includeCenterSample, the
	 * edges start at the source point (a cone) rather than running parallel.
	 */
	private boolean collides(BoardState target, int sourceX, int sourceY, boolean includeCenterSample) {
		int beamHalfWidth = Util.toFixed(counters[1]);
		int beamReach = Util.toFixed(counters[0]);
		int beamOriginX = sourceX + Util.toFixed(counters[5]);
		int beamOriginY = sourceY + beamReach;
		int[] targetBounds = target.offsetRectToScreen(target.bounds);
		if (clipSegmentToRect(sourceX, sourceY, beamOriginX, beamOriginY, targetBounds))
			return true;
		int edgeSourceOneX = includeCenterSample ? sourceX : sourceX - beamHalfWidth;
		if (clipSegmentToRect(edgeSourceOneX, sourceY, beamOriginX - beamHalfWidth, beamOriginY, targetBounds))
			return true;
		int edgeSourceTwoX = includeCenterSample ? sourceX : sourceX + beamHalfWidth;
		if (clipSegmentToRect(edgeSourceTwoX, sourceY, beamOriginX + beamHalfWidth, beamOriginY, targetBounds))
			return true;
		return false;
	}

	private static void drawDashedLine(int x1, int y1, int x2, int y2) {
		x1 = Util.toPixels(x1 - cameraX2);
		y1 = Util.toPixels(y1 - cameraY2);
		x2 = Util.toPixels(x2 - cameraX2);
		y2 = Util.toPixels(y2 - cameraY2);
		int dashLength = 5;
		int steps = Util.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
		long stepX = ((long) (x2 - x1) << 16) / steps;
		long stepY = ((long) (y2 - y1) << 16) / steps;
		int previousX = x1;
		int previousY = y1;
		boolean usePrimaryColor = false;
		int step = 5;
		while (step <= steps) {
			// fixed-point position along the line, rounded to the nearest pixel
			int nextX = (int) (x1 + ((stepX * step >> 15) + 1L >> 1));
			int nextY = (int) (y1 + ((stepY * step >> 15) + 1L >> 1));
			Util.setColor(usePrimaryColor ? 0x222222 : 0xffffff);
			usePrimaryColor = !usePrimaryColor;
			Util.drawLine(previousX, previousY, nextX, nextY);
			previousX = nextX;
			previousY = nextY;
			// The last step is clamped to steps, so the final dash ends exactly on (x2, y2). For a
			// length of 12, the steps are 5, 10 and 12.
			if (step == steps)
				return;
			step += dashLength;
			if (step > steps)
				step = steps;
		}
	}
}
