/*
 * Each instance draws on one Canvas with one Paint whose style is switched per call, so fills,
 * strokes and text share the colour and text size. The clip is tracked in fields alongside the
 * canvas's own clip. setClip restores to the save taken in the constructor and then clips again,
 * while clipRect only narrows. The left and top helpers turn an anchor into a top-left corner for
 * images and regions, and drawString works out the baseline itself.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws on an android.graphics.Canvas as MIDP's Graphics does: colours are 0xRRGGBB, outlines
 * cover width + 1 by height + 1 pixels, and anchors combine HCENTER 1, VCENTER 2, LEFT 4,
 * RIGHT 8, TOP 16, BOTTOM 32 and BASELINE 64 (0 is TOP | LEFT).
 */
public final class Graphics {
    /**
     * For each drawRegion transform (none, mirror rot180, mirror, rot180, mirror rot270, rot90,
     * rot270, mirror rot90), how a region pixel (u, v) lands: x = a*u + b*v, y = c*u + d*v, each
     * shifted back to start at 0.
     */
    private static final int[] TRANSFORMS = {1, 0, 0, 1, 1, 0, 0, -1, -1, 0, 0, 1, -1, 0, 0, -1, 0, 1, 1, 0, 0, -1, 1, 0, 0, 1, -1, 0, 0, -1, -1, 0};
    private final Canvas canvas;
    private final Paint paint = new Paint();
    private GameFont font;
    /**
     * Save count taken at construction. setClip returns to it so a new clip starts again from the
     * canvas's original clip.
     */
    private final int baseSave;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    /** Draws on canvas, clipped to its clip bounds, in black with the medium font. */
    public Graphics(Canvas canvas) {
        this.canvas = canvas;
        baseSave = canvas.save();
        Rect bounds = canvas.getClipBounds();
        clipX = bounds.left;
        clipY = bounds.top;
        clipWidth = bounds.width();
        clipHeight = bounds.height();
        paint.setStrokeWidth(1);
        setColor(0);
        setFont(GameFont.getFont(0, 0, 0));
    }

    public void setColor(int rgb) {
        // Any alpha in rgb is overridden: 0x00FF00 becomes opaque 0xFF00FF00.
        paint.setColor(0xFF000000 | rgb);
    }

    public void setFont(GameFont font) {
        this.font = font;
        // Only the text size is copied; this paint keeps its default typeface.
        paint.setTextSize(font.paint.getTextSize());
    }

    public void setClip(int x, int y, int width, int height) {
        // A canvas clip can only narrow, so setClip first restores to the base save and then saves
        // again, leaving one save for the next call to undo.
        canvas.restoreToCount(baseSave);
        canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    /** Sets the clip to the given area, as setClip does, before a clipped draw. */
    public void setClipArea(int x, int y, int width, int height) {
        setClip(x, y, width, height);
    }

    /** Narrows the clip to its overlap with the given rectangle. */
    public void clipRect(int x, int y, int width, int height) {
        // Example: a clip of 0, 0, 240, 320 narrowed by 200, 300, 100, 100 becomes 200, 300, 40,
        // 20. If the rectangles don't overlap, the width or height is left at 0.
        canvas.clipRect(x, y, x + width, y + height);
        int right = Math.min(clipX + clipWidth, x + width);
        int bottom = Math.min(clipY + clipHeight, y + height);
        clipX = Math.max(clipX, x);
        clipY = Math.max(clipY, y);
        clipWidth = Math.max(0, right - clipX);
        clipHeight = Math.max(0, bottom - clipY);
    }

    public int getClipX() {
        return clipX;
    }

    public int getClipY() {
        return clipY;
    }

    public int getClipWidth() {
        return clipWidth;
    }

    public int getClipHeight() {
        return clipHeight;
    }

    private Paint style(Paint.Style style) {
        // The shared Paint's style is set on every call, so no draw inherits the previous call's
        // style.
        paint.setStyle(style);
        return paint;
    }

    public void fillRect(int x, int y, int width, int height) {
        canvas.drawRect(x, y, x + width, y + height, style(Paint.Style.FILL));
    }

    public void drawRect(int x, int y, int width, int height) {
        // The half-pixel shift centres the 1-pixel stroke on pixel centres, so the outline covers
        // width + 1 by height + 1 pixels.
        canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, style(Paint.Style.STROKE));
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, style(Paint.Style.STROKE));
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        canvas.drawPath(path, style(Paint.Style.FILL));
    }

    /** Angles are in degrees, counter-clockwise from three o'clock. */
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // Android sweeps clockwise with y pointing down, so both angles are negated. The true
        // argument joins the arc to the centre, giving a pie slice.
        canvas.drawArc(new RectF(x, y, x + width, y + height), -startAngle, -arcAngle, true, style(Paint.Style.FILL));
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        canvas.drawArc(new RectF(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f), -startAngle, -arcAngle, false, style(Paint.Style.STROKE));
    }

    public void drawString(String str, int x, int y, int anchor) {
        int width = font.stringWidth(str);
        // The baseline depends on the vertical anchor. BASELINE uses y; BOTTOM puts the bottom of
        // the descent at y; VCENTER centres the line's height on y; anything else treats y as the
        // top.
        int baseline = (anchor & 64) != 0 ? y : (anchor & 32) != 0 ? y + font.ascent - font.getHeight() : (anchor & 2) != 0 ? y + font.ascent - font.getHeight() / 2 : y + font.ascent;
        canvas.drawText(str, left(x, width, anchor), baseline, style(Paint.Style.FILL));
    }

    /** Draws the len characters of str from offset on (MIDP's drawSubstring). */
    public void drawStringPart(String str, int offset, int len, int x, int y, int anchor) {
        // If offset + len runs past the end of str, this throws StringIndexOutOfBoundsException.
        drawString(str.substring(offset, offset + len), x, y, anchor);
    }

    public void drawImage(Bitmap image, int x, int y, int anchor) {
        canvas.drawBitmap(image.bitmap, left(x, image.getWidth(), anchor), top(y, image.getHeight(), anchor), null);
    }

    /** Draws a region of image turned by transform (0 to 7, as MIDP's Sprite numbers them). */
    public void drawRegion(Bitmap image, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor) {
        // Four matrix entries per transform; a transform outside 0 to 7 reads past the table.
        int a = TRANSFORMS[transform * 4];
        int b = TRANSFORMS[transform * 4 + 1];
        int c = TRANSFORMS[transform * 4 + 2];
        int d = TRANSFORMS[transform * 4 + 3];
        // When a is 0, the region is turned a quarter turn, so width and height swap for
        // anchoring.
        int x = left(xDest, a != 0 ? width : height, anchor);
        int y = top(yDest, a != 0 ? height : width, anchor);
        Matrix matrix = new Matrix();
        // The translations shift negative axes back into positive space. Transform 5 (0, -1, 1, 0)
        // maps u, v to x + height - v, y + u, so the turned region covers x to x + height across
        // and y to y + width down.
        matrix.setValues(new float[]{a, b, x + (a < 0 ? width : 0) + (b < 0 ? height : 0), c, d, y + (c < 0 ? width : 0) + (d < 0 ? height : 0), 0, 0, 1});
        canvas.save();
        canvas.concat(matrix);
        // The source and destination rects are the same size, so the region is drawn unscaled and
        // then turned by the matrix.
        canvas.drawBitmap(image.bitmap, new Rect(xSrc, ySrc, xSrc + width, ySrc + height), new Rect(0, 0, width, height), null);
        canvas.restore();
    }

    /** Draws width x height pixels (0xAARRGGBB) read from rgb at offset, scanLength a row. */
    public void drawRGB(int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        // The pixels go through the same opaque-forcing copy as Bitmap.createRGBImage.
        canvas.drawBitmap(Bitmap.pixels(rgb, offset, scanLength, width, height, processAlpha), x, y, null);
    }

    private static int left(int x, int width, int anchor) {
        // HCENTER is tested before RIGHT, so when both are set the text or image is centred.
        return (anchor & 1) != 0 ? x - width / 2 : (anchor & 8) != 0 ? x - width : x;
    }

    private static int top(int y, int height, int anchor) {
        // VCENTER wins over BOTTOM. BASELINE isn't handled here, so an image anchored with it is
        // placed as if by TOP.
        return (anchor & 2) != 0 ? y - height / 2 : (anchor & 32) != 0 ? y - height : y;
    }
}
