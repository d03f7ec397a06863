/*
 * Wraps Graphics calls for the game's drawing: text placed by anchor inside a box with an optional
 * outline, solid rectangles, outlines several pixels thick, and pixel widths of bitmap-font glyph
 * rows. The current font and its lineHeight are shared static state, and setFontSize replaces both
 * together. The remaining helpers copy or fill arrays and turn a distance and a vertical offset
 * into an angle.
 */
package unnamed;

/**
 * Text drawing with the platform font, filled and outlined boxes, widths of the bitmap-font glyph
 * rows, and small array and angle helpers.
 */
public final class ArrayUtil {

	/** The font text is measured and drawn with; setFontSize changes it. */
	public static GameFont font = GameFont.getFont(0, 0, 8);
	/**
	 * Cached with the font so callers need not ask for it. The static initialiser calls
	 * GameFont.getFont, so GameFont.init must have run before ArrayUtil is first used, or fonts is
	 * still null and this throws.
	 */
	public static int lineHeight = font.getHeight();

	/**
	 * size is a font size constant: 8 small, 0 medium, 16 large.
	 */
	public static void setFontSize(int size) {
		font = GameFont.getFont(0, 0, size);
		lineHeight = font.getHeight();
	}

	public static int textWidth(String text) {
		return font.stringWidth(text);
	}

	/**
	 * Draws text inside the box x, y, w, h, placed by anchor: 4 left, 1 centre, 8 right edge, and
	 * 16 top, 2 middle, 32 bottom edge (3 centres it, 6 is left and middle). A box of size 0 puts
	 * the text at x, y. A non-zero outline colour draws the text once more, one pixel around, in
	 * that colour underneath; 0xFF000000 gives a black outline. scale is the text size in 1/256
	 * steps (256 normal) that TextPager's `sA, `sS and `sC markup selects; no text of the game uses
	 * that markup, and text is drawn at the current font's size.
	 */
	public static void drawText(Graphics g, String text, int color, int outline, int x, int y, int w, int h, int scale, int anchor) {
		// The box's edge or centre becomes the reference point, and anchor is passed on unchanged
		// so Graphics aligns the text to that point. Anchor 3 in the box 0, 0, 240, 320 gives tx
		// 120 and ty 160, and the text is centred there.
		int tx = (anchor & 1) != 0 ? x + w / 2 : ((anchor & 8) != 0 ? x + w : x);
		int ty = (anchor & 2) != 0 ? y + h / 2 : ((anchor & 32) != 0 ? y + h : y);
		g.setFont(font);
		// The four one-pixel shifts are painted before the main colour, so the text lands on top
		// of its outline.
		if (outline != 0) {
			g.setColor(outline);
			g.drawString(text, tx - 1, ty, anchor);
			g.drawString(text, tx + 1, ty, anchor);
			g.drawString(text, tx, ty - 1, anchor);
			g.drawString(text, tx, ty + 1, anchor);
		}
		g.setColor(color);
		g.drawString(text, tx, ty, anchor);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/**
	 * An outline thickness pixels wide on the inside of the box x, y, w, h.
	 */
	public static void drawBorderedRect(Graphics g, int x, int y, int w, int h, int thickness, int color) {
		g.setColor(color);
		for (int i = 0; i < thickness; i++) {
			// Each pass is inset one more pixel on every side. drawRect covers w + 1 pixels, hence
			// the w - 1. Thickness 2 on a 10 by 10 box draws 0, 0, 9, 9 and then 1, 1, 7, 7.
			g.drawRect(x + i, y + i, w - 1 - i * 2, h - 1 - i * 2);
		}
	}

	/**
	 * Width of a glyph row as DialogPanel draws it: codes above 97 are 12 px wide, the others 6.
	 */
	public static int glyphsWidth(short[] glyphs) {
		int width = 0;
		for (int i = 0; i < glyphs.length; i++) {
			width += glyphs[i] > 97 ? 12 : 6;
		}
		return width;
	}

	/**
	 * Glyphs from start up to, not including, end.
	 */
	public static short[] subGlyphs(short[] glyphs, int start, int end) {
		// If end is below start, the length is negative and this throws
		// NegativeArraySizeException. If end equals start, the result is an empty array.
		short[] part = new short[end - start];
		System.arraycopy(glyphs, start, part, 0, part.length);
		return part;
	}

	/**
	 * Sets the first count entries to value.
	 */
	public static void fillShorts(short[] array, int value, int count) {
		for (int i = 0; i < count; i++) {
			array[i] = (short) value;
		}
	}

	/**
	 * A copy of the first count entries in an array extra entries longer.
	 */
	public static int[] grow(int[] array, int count, int extra) {
		int[] grown = new int[count + extra];
		// A count above array.length makes arraycopy throw. An extra of 0 gives a plain copy of
		// the first count entries.
		System.arraycopy(array, 0, grown, 0, count);
		return grown;
	}

	/**
	 * The angle in degrees, 0 to 90, whose sine is |dy| / dist; 0 when dist is 0. dist is an
	 * approximate distance that can fall below |dy|, which counts as 90.
	 */
	public static int angleOf(int dist, int dy) {
		if (dist == 0) {
			return 0;
		}
		// Math.min caps the ratio at 1 so asin stays defined. dist 10 and dy -5 give asin(0.5),
		// which is 30 degrees.
		return (int) Math.round(Math.toDegrees(Math.asin(Math.min(1.0, Math.abs(dy) / (double) dist))));
	}
}
