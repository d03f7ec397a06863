/*
 * Three fixed fonts, built once by init and shared. getFont maps a MIDP size constant to one of
 * them and ignores face and style. Each font keeps its own Paint for measuring, and Graphics
 * copies that Paint's text size when the font is set.
 */
package unnamed;

import android.graphics.Paint;

/**
 * A font (MIDP's Font): the system face at three sizes, measured with an android.graphics.Paint.
 * Face and style are always the plain system ones.
 */
public final class GameFont {
    private static GameFont[] fonts;
    /** The size constant: 8 small, 0 medium, 16 large. */
    private final int size;
    final Paint paint = new Paint();
    /** Pixels from the top of a line to its baseline. */
    final int ascent;
    private final int height;

    private GameFont(int size, int pixels) {
        this.size = size;
        paint.setTextSize(pixels);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Android reports ascent as negative, since it lies above the baseline, so it is negated
        // here. Height is descent minus ascent.
        ascent = -metrics.ascent;
        height = metrics.descent - metrics.ascent;
    }

    /** Makes the small, medium and large fonts; it must come before any getFont call. */
    public static void init() {
        // Pixel text sizes 16, 18 and 20 back the small, medium and large constants.
        fonts = new GameFont[]{new GameFont(8, 16), new GameFont(0, 18), new GameFont(16, 20)};
    }

    public static GameFont getFont(int face, int style, int size) {
        // Any size other than 8 or 16 gives the medium font. Before init, fonts is null and this
        // throws.
        return size == 8 ? fonts[0] : size == 16 ? fonts[2] : fonts[1];
    }

    public int getHeight() {
        return height;
    }

    public int charWidth(char ch) {
        return stringWidth(String.valueOf(ch));
    }

    public int stringWidth(String str) {
        return Math.round(paint.measureText(str));
    }

    public int getSize() {
        return size;
    }
}
