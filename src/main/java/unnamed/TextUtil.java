/*
 * Static helpers with no shared state. sin rounds Java's double sine times 100 and cos reuses it;
 * fadeColor scales each 8-bit channel on its own; readInt and readShort build big-endian values
 * from bytes.
 */
package unnamed;

/**
 * Angles in degrees with sines and cosines scaled by 100, colour fading, and big-endian operand
 * decoding for the script VM.
 */
public final class TextUtil {

	/** sin(90) is 100, sin(30) is 50; any angle, negative ones too. */
	public static int sin(int degrees) {
		return (int) Math.round(Math.sin(Math.toRadians(degrees)) * 100);
	}

	public static int cos(int degrees) {
		// cos(0) is sin(90), which is 100.
		return sin(degrees + 90);
	}

	/**
	 * Scales each RGB channel by percent, which counts as 100 above 100: 50 turns 0xFF8000 into
	 * 0x7F4000.
	 */
	public static int fadeColor(int color, int percent) {
		if (percent > 100) {
			percent = 100;
		}
		// The division truncates: red 0xFF at 50 gives 127. The result has no alpha byte.
		int r = (color >> 16 & 0xFF) * percent / 100;
		int g = (color >> 8 & 0xFF) * percent / 100;
		int b = (color & 0xFF) * percent / 100;
		return r << 16 | g << 8 | b;
	}

	public static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
	}

	public static short readShort(byte[] data, int offset) {
		// The cast restores the sign: bytes 0xFF 0xFE read as -2.
		return (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
	}
}
