/*
 * Wraps an android.graphics.Bitmap as the game's image type and offers the MIDP ways to make one:
 * decoding bytes or a class-path resource, building from ARGB pixels, or allocating a blank
 * mutable image. Drawing into an image goes through a Graphics on a new android Canvas. The pixels
 * helper is shared with Graphics.drawRGB.
 */
package unnamed;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

/**
 * An image (MIDP's Image) held in an android.graphics.Bitmap. Images made with create(w, h) are
 * mutable and start white; getGraphics() draws into them.
 */
public final class Bitmap {
    public final android.graphics.Bitmap bitmap;

    public Bitmap(android.graphics.Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Decodes a PNG (or any format Android reads); bad data throws IllegalArgumentException. */
    public static Bitmap createImage(byte[] data, int offset, int length) {
        // decodeByteArray returns null instead of throwing on data it cannot decode, hence the
        // check.
        android.graphics.Bitmap image = BitmapFactory.decodeByteArray(data, offset, length);
        if (image == null) {
            throw new IllegalArgumentException("undecodable image data");
        }
        return new Bitmap(image);
    }

    /** rgb holds 0xAARRGGBB pixels, row by row; without processAlpha every pixel is opaque. */
    public static Bitmap createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
        return new Bitmap(pixels(rgb, 0, width, width, height, processAlpha));
    }

    public static Bitmap create(int width, int height) {
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        // New ARGB_8888 bitmaps start transparent; erasing to opaque white gives MIDP's starting
        // colour.
        image.eraseColor(0xFFFFFFFF);
        return new Bitmap(image);
    }

    /** Loads the image at path on the class path ("/cb.png"); a missing one throws IOException. */
    public static Bitmap load(String path) throws IOException {
        try (InputStream in = MIDPHelper.o(path)) {
            // A null stream and a failed decode both end in the IOException below.
            // try-with-resources closes the stream in every case and skips a null one.
            android.graphics.Bitmap image = in == null ? null : BitmapFactory.decodeStream(in);
            if (image == null) {
                throw new IOException("no image at " + path);
            }
            return new Bitmap(image);
        }
    }

    static android.graphics.Bitmap pixels(int[] rgb, int offset, int scanLength, int width, int height, boolean processAlpha) {
        if (!processAlpha) {
            // Cloned, so forcing the alpha doesn't change the caller's array.
            rgb = rgb.clone();
            for (int row = 0; row < height; ++row) {
                // Only width pixels of each row, which is scanLength long, are touched; the
                // padding past width stays as it was.
                for (int i = offset + row * scanLength; i < offset + row * scanLength + width; ++i) {
                    rgb[i] |= 0xFF000000;
                }
            }
        }
        return android.graphics.Bitmap.createBitmap(rgb, offset, scanLength, width, height, android.graphics.Bitmap.Config.ARGB_8888);
    }

    public Graphics getGraphics() {
        // A new Canvas and Graphics on each call, so clip and colour don't carry over between
        // calls.
        return new Graphics(new Canvas(bitmap));
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
