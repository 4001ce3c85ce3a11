/*
 * Draws a sprite frame blended with what is already on the target. For a non-zero blendMode it
 * clips the frame rectangle to the clip area and reads the screen pixels under it back through the
 * Nokia DirectGraphics extension. It then combines them with the frame's pixel data, taken from
 * Sprite.cachedPixels or loaded per frame, and writes the result back opaque via
 * BaseCanvas.drawPixels. Mode 0 hands the work to the plain Sprite draw. The DirectGraphics
 * wrapper is kept in a static field and rebuilt only when a different Graphics becomes
 * Sprite.targetGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class BlendedRenderer extends Sprite {
	/**
	 * Selects the effect: 0 plain draw, 1 row displacement, 2 brightening, 4 additive; any other
	 * value reads the screen area and draws it back unchanged.
	 */
	int blendMode = 0;
	static DirectGraphics directGraphics;
	
	final void draw(final Graphics g, final int frameIndex, final int xPos, final int yPos, final int transform) {
		if (this.blendMode == 0) {
			super.draw(g, frameIndex, xPos, yPos, transform);
			return;
		}
		if (frameIndex < 0) {
			return;
		}
		final int frameWidth = this.getFrameWidth(frameIndex);
		final int frameHeight = this.getFrameHeight(frameIndex);
		if (frameWidth <= 0 || frameHeight <= 0) {
			return;
		}
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		// Returns when the frame lies wholly outside the clip rectangle, so nothing is read or
		// drawn.
		if (xPos + frameWidth < clipX || yPos + frameHeight < clipY || xPos >= clipX + clipWidth || yPos >= clipY + clipHeight) {
			return;
		}
		int clippedX = xPos;
		int clippedY = yPos;
		int clippedWidth = frameWidth;
		int clippedHeight = frameHeight;
		// Trims the rectangle to the clip; e.g. xPos -3, clipX 0, frameWidth 10 and a wide clip
		// give clippedX 0 and clippedWidth 7.
		if (xPos < clipX) {
			clippedWidth -= clipX - xPos;
			clippedX = clipX;
		}
		if (xPos + frameWidth >= clipX + clipWidth) {
			clippedWidth = clipX + clipWidth - clippedX;
		}
		if (yPos < clipY) {
			clippedHeight -= clipY - yPos;
			clippedY = clipY;
		}
		if (yPos + frameHeight >= clipY + clipHeight) {
			clippedHeight = clipY + clipHeight - clippedY;
		}
		final int pixelCount = frameWidth * frameHeight;
		int[] palettePixels = null;
		int length;
		// Frame data comes from the per-palette cache when present; otherwise loadPixels supplies
		// it and the read buffer is sized to one frame.
		if (Sprite.cachedPixels != null && Sprite.cachedPixels[palette] != null && Sprite.cachedPixels[palette][frameIndex] != null) {
			palettePixels = Sprite.cachedPixels[palette][frameIndex];
			length = palettePixels.length;
		}
		else {
			palettePixels = this.loadPixels(frameIndex);
			length = pixelCount;
		}
		final int[] pixels = new int[length];
		if (Sprite.targetGraphics != g) {
			Sprite.targetGraphics = g;
			BlendedRenderer.directGraphics = DirectUtils.getDirectGraphics(Sprite.targetGraphics);
		}
		// Transform bit 0x2 flips the frame data vertically by copying rows in reverse order into
		// a new array, so the cached array is not modified.
		if ((transform & 0x2) != 0x0 && palettePixels != null) {
			final int[] newPalette = new int[pixelCount];
			for (int r = 0; r < frameHeight; ++r) {
				System.arraycopy(palettePixels, r * frameWidth, newPalette, (frameHeight - r - 1) * frameWidth, frameWidth);
			}
			palettePixels = newPalette;
		}
		// The buffer is laid out as the whole frame with row stride frameWidth, and offset points
		// at the first visible pixel; in the example above (clippedX-xPos = 3, no vertical trim)
		// getPixels fills from index 3, keeping rows aligned with the frame data.
		final int offset = (clippedY - yPos) * frameWidth + (clippedX - xPos);
		BlendedRenderer.directGraphics.getPixels(pixels, offset, frameWidth, clippedX, clippedY, clippedWidth, clippedHeight, DirectGraphics.TYPE_INT_888_RGB);
		if (this.blendMode == 1) {
			// displace pixels by rows taken from the frame data
			for (int p = 0; p < pixelCount; ++p) {
				// The top three bits of each frame byte give a displacement of 0 to 7 rows; the
				// source pixel is taken that many rows further down in the screen copy, where the copy
				// reaches that far.
				final int shift = (palettePixels == null) ? 0 : (palettePixels[p] & 0xFF) >> 5;
				if (shift > 0 && p + shift * frameWidth < pixelCount) {
					pixels[p] = pixels[p + shift * frameWidth];
				}
			}
		}
		else if (this.blendMode == 2) {
			// brighten pixels, saturating each channel
			for (int p = 0; p < pixelCount; ++p) {
				final int value = (palettePixels == null) ? 0 : (palettePixels[p] & 0xFF);
				final int level = value >> 5;
				if (level > 0) {
					// Brightness level 1 to 7 comes from the top three bits; the source reaches
					// down level>>2 rows, so only levels 4 to 7 take the pixel one row below (on the
					// last row, the pixel itself).
					final int below = p + (level >> 2) * frameWidth;
					final int source = pixels[below < pixelCount ? below : p];
					final int red = source & 0xFF0000;
					final int green = source & 0xFF00;
					final int blue = source & 0xFF;
					final int scaledRed = red + (red * level >> 3);
					final int scaledGreen = green + (green * level >> 3);
					final int scaledBlue = blue + (blue * level >> 3);
					// Saturates without a branch: the left shift moves the first bit above the
					// channel (bit 24 for red) into the sign bit, the arithmetic right shift
					// spreads it to all ones, and the mask then yields 0xFF0000. E.g. red 0xC00000
					// at level 4 scales to 0x1200000, bit 24 is set, so the result is 0xFF0000.
					int clampedRed = scaledRed << 7;
					clampedRed >>= 31;
					clampedRed |= scaledRed;
					clampedRed &= 0xFF0000;
					int clampedGreen = scaledGreen << 15;
					clampedGreen >>= 31;
					clampedGreen |= scaledGreen;
					clampedGreen &= 0xFF00;
					int clampedBlue = scaledBlue << 23;
					clampedBlue >>= 31;
					clampedBlue |= scaledBlue;
					clampedBlue &= 0xFF;
					pixels[p] = clampedRed | clampedGreen | clampedBlue;
				}
			}
		}
		else if (this.blendMode == 4) {
			// additive blend, saturating each channel
			for (int p = 0; p < pixelCount; ++p) {
				final int paletteColor = (palettePixels == null) ? 0 : palettePixels[p];
				final int paletteRed = paletteColor & 0xFF0000;
				final int paletteGreen = paletteColor & 0xFF00;
				final int paletteBlue = paletteColor & 0xFF;
				final int screenColor = pixels[p];
				final int screenRed = screenColor & 0xFF0000;
				final int screenGreen = screenColor & 0xFF00;
				final int screenBlue = screenColor & 0xFF;
				// Each channel is added in place and capped at its full value; e.g. red 0x800000
				// plus 0x900000 gives 0x1100000, which is capped to 0xFF0000.
				final int sumRed = paletteRed + screenRed;
				int outRed;
				if (sumRed > 0xFF0000) {
					outRed = 0xFF0000;
				}
				else {
					outRed = (sumRed & 0xFF0000);
				}
				final int sumGreen = paletteGreen + screenGreen;
				int outGreen;
				if (sumGreen > 0xFF00) {
					outGreen = 0xFF00;
				}
				else {
					outGreen = (sumGreen & 0xFF00);
				}
				final int sumBlue = paletteBlue + screenBlue;
				int outBlue;
				if (sumBlue > 255) {
					outBlue = 255;
				}
				else {
					outBlue = sumBlue;
				}
				pixels[p] = outRed | outGreen | outBlue;
			}
		}
		// The pixels, read back as TYPE_INT_888_RGB and blended above, carry no alpha, so they are
		// drawn opaque.
		BaseCanvas.drawPixels(pixels, offset, frameWidth, clippedX, clippedY, clippedWidth, clippedHeight, false);
	}
}
