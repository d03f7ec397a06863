/*
 * Loads sets of animation frames and their images from three resource streams, and draws those
 * frames onto a 240x300 screen. loadMasked and loadSubset first read each wanted set's frame and
 * action tables from /an.hy and its part table from /gf.hy. A second pass over /gf.hy, made while
 * /ad.hy is open through GameCanvas, then reads each set's image data. Sets that are not wanted
 * have their records skipped, so the streams stay in step. Kind 0 sets cut rectangles out of a
 * shared page bitmap, and kind 1 sets decode palette-indexed run-length parts. The static layers
 * table holds the loaded sets, and drawFrameSet can take parts from other sets in it through
 * layerIndexMap.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import javax.microedition.enhance.MIDPHelper;

public final class Assets {
	/* asset page pool */
	public static Assets[] layers;
	/**
	 * Maps a partSources value to a slot in layers; only loadMasked reads it, from the head of
	 * /an.hy.
	 */
	public static byte[] layerIndexMap;
	/**
	 * The open /gf.hy stream during a load. readHeader, skipSet, readFrameOffsets and ensurePage
	 * all read from its current position, so their call order fixes which record each one sees.
	 */
	public static DataInputStream dataStream;
	/**
	 * Shared page bitmaps indexed by a kind 0 set's pageIndex; several sets may point to the same
	 * page.
	 */
	public static Bitmap[] pages = new Bitmap[57];
	/**
	 * Count of kind 0 sets using each page: ensurePage adds one, releaseSet subtracts one, and
	 * trimPages drops a page once its count is zero.
	 */
	private static byte[] pageRefCounts = new byte[57];
	/**
	 * Offsets from the head of /gf.hy; entry i+1 minus entry i is the size of set i's header
	 * record that skipSet steps over.
	 */
	private static int[] dataOffsets;
	private static int dataCount;
	/**
	 * Second offsets table in /gf.hy, read after every header record; entries i and i+1 bound set
	 * i's page record for the skip paths.
	 */
	private static int[] fileOffsets;

	/**
	 * Both masks turn a stored short back into its unsigned value, so a stored -1 reads as 65535.
	 */
	private static int indexMask = 65535;
	private static int idMask = 65535;
	/**
	 * Holds the part id, x, y and flip bits (bit 0 horizontal, bit 1 vertical) of the last
	 * positively sourced part that drawFrameSet handled, taken before the anchor and width
	 * adjustments.
	 */
	public static short[] lastCoords = new short[4];
	/**
	 * Decode buffer for kind 1 parts, shared by every set and grown to width*height when a larger
	 * part arrives.
	 */
	private static int[] scratchInts = new int[0];
	/**
	 * Grows together with scratchInts and is never written, so copying it over scratchInts clears
	 * the pixels that decodeRuns leaves alone.
	 */
	private static int[] emptyInts = new int[0];
	/**
	 * Shared result of getBodyBox; the next call overwrites it.
	 */
	private static short[] bodyBox = new short[4];
	private static int frameLength = 0;
	/**
	 * Shared result of getAttackBox; the next call overwrites it.
	 */
	private static short[] attackBox = new short[4];

	/* a single asset set */
	public short layerIndex;
	/**
	 * Slot in pages used by a kind 0 set, read from its header record.
	 */
	public short pageIndex;
	/**
	 * 0 means parts are cut from a page bitmap, and 1 means palette-indexed run-length parts; this
	 * picks the header layout and the draw path.
	 */
	private byte kind;
	/**
	 * Run-length bytes for every part of a kind 1 set; pixelOffsets marks where each part starts.
	 */
	private byte[] pixelData;
	private short[] pixelOffsets;
	/**
	 * Per-part rectangle: srcX, srcY, width and height for kind 0, or width and height for kind 1.
	 * This stride matches the part<<2 and part<<1 lookups in the draw methods.
	 */
	private short[] frameData;
	/**
	 * Two signed bytes per part, x then y, present only when hasAnchors is set.
	 */
	private byte[] anchorData;
	/**
	 * For kind 0, chooses readCompactShort instead of a single byte for each part's source x and
	 * y.
	 */
	private boolean compact;
	/**
	 * For each frame: four shorts per part (id, flags, x offset, y offset), followed by two
	 * trailing four-short records.
	 */
	private short[][] frames;
	/**
	 * One byte per part of each frame, telling drawFrameSet where that part is taken from.
	 */
	public byte[][] partSources;
	private boolean widePartIds;
	private boolean wideOffsets;
	/**
	 * For each action, a list of packed entries: the high byte is half the duration and the low
	 * byte is the index.
	 */
	private short[][] actionParts;
	/**
	 * Number of low bits in each run byte that select a palette entry; the remaining high bits
	 * hold the run length minus one.
	 */
	private short bitDepth;
	private int bitMask;
	private short paletteCount;
	private short paletteSize;
	private short[] paletteColors;
	private int[][] palettes;
	/**
	 * Decoded kind 1 parts per palette and part, filled lazily by drawFrameSet.
	 */
	private Bitmap[][] partBitmaps;
	private boolean hasAnchors = false;
	/**
	 * Set once ensurePage has consumed this set's page record, so later loads skip that record.
	 */
	private boolean pageLoaded = false;

	/**
	 * Releases one set, then drops any page left without users; for an empty slot it only trims.
	 */
	public static void unload(int index) {
		if (layers[index] != null) {
			layers[index].releaseSet();
			layers[index] = null;
		}
		trimPages();
	}

	/**
	 * Steps dataStream past set index's header record so the next read lines up with the next set;
	 * an IOException is ignored.
	 */
	private static void skipSet(int index) {
		try {
			dataStream.skip((long) (dataOffsets[index + 1] - dataOffsets[index]));
		} catch (IOException ex) {
		}
	}

	/**
	 * Returns 0 for no flip, 1 for vertical only, 2 for horizontal only and 3 for both, and the
	 * draw methods pass this value to drawRegion as the transform.
	 */
	public static int flagsToIndex(boolean flipX, boolean flipY) {
		return flipX ? (flipY ? 3 : 2) : (flipY ? 1 : 0);
	}

	/**
	 * Bit i of mask selects set i for release. Afterwards pages are trimmed, garbage collection is
	 * requested and GameCanvas.pause(100) is called.
	 */
	private static void unloadMasked(int count, long mask) {
		for (int i = 0; i < count; i++) {
			if ((mask & 1L << i) != 0L && layers[i] != null) {
				layers[i].releaseSet();
				layers[i] = null;
			}
		}
		trimPages();
		System.gc();
		GameCanvas.pause(100);
	}

	/**
	 * Loads set i when bit i of mask is set and releases every other set; sets that are already
	 * loaded are kept as they are. /an.hy holds the layer index map, then a count and count+1
	 * offsets bounding each set's record. Any exception ends the load silently.
	 */
	public static void loadMasked(long mask) {
		try {
			"/an.hy".getClass();
			DataInputStream input = new DataInputStream(MIDPHelper.o("/an.hy"));
			byte mapSize = GameCanvas.readByte(input);
			layerIndexMap = new byte[mapSize];

			for (int i = 0; i < mapSize; i++) {
				layerIndexMap[i] = GameCanvas.readByte(input);
			}

			int count = GameCanvas.readInt(input);
			int[] offsets = new int[count + 1];

			for (int i = 0; i < count + 1; i++) {
				offsets[i] = GameCanvas.readInt(input);
			}

			if (layers == null) {
				layers = new Assets[count];
			}

			// Releases the sets outside mask before anything new is read, so their pages can be
			// trimmed first.
			unloadMasked(count, -1L ^ mask);
			// Reading the /gf.hy header table leaves the stream at the first set's header record.
			openData();

			for (int i = 0; i < count; i++) {
				// For a set outside mask, both its /an.hy record and its /gf.hy header are
				// skipped, so both streams reach the next set together.
				if ((mask & 1L << i) == 0L) {
					input.skip((long) (offsets[i + 1] - offsets[i]));
					skipSet(i);
					if (layers[i] != null) {
						layers[i].releaseSet();
						layers[i] = null;
					}
				} else if (layers[i] == null) {
					Assets set;
					layers[i] = set = new Assets();
					set.layerIndex = (short) i;
					// readFrames consumes the /an.hy record and readHeader the matching /gf.hy
					// record; both must run for each set to keep the streams paired.
					set.readFrames(input);
					set.readHeader();
					registerSet(set, i);
				} else {
					// An already loaded set keeps its data, and only its records are skipped.
					input.skip((long) (offsets[i + 1] - offsets[i]));
					skipSet(i);
				}
			}

			input.close();
			trimPages();
			// Must come after the loop, because the page offsets table follows the last header
			// record in /gf.hy.
			readFrameOffsets();
			GameCanvas.openDataStream("/ad.hy");
			// Second pass: reads the page data of sets that do not have it yet.
			refreshAll();
			GameCanvas.closeSpriteStream();
			closeData();
		} catch (Exception ex) {
		}

	}

	/**
	 * The clip limits output to the destination rectangle. With no transform the whole page is
	 * drawn shifted so that (srcX, srcY) lands at (x, y): srcX 16 and x 100 place the page at 84.
	 */
	public static void drawPage(Graphics g, Bitmap image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
		applyClip(true, g, x, y, width, height);
		if (transform == 0) {
			g.drawImage(image, x - srcX, y - srcY, 0);
		} else {
			g.drawRegion(image, srcX, srcY, width, height, transform, x, y, 0);
		}

	}

	/**
	 * Besides storing the set, passes it to the GameCanvas objects tied to indexes 44, 54, 41 and
	 * 40 and sets an initial action on them.
	 */
	private static void registerSet(Assets set, int index) {
		if (index == 44) {
			GameCanvas.dialogE.actions = set;
			GameCanvas.dialogE.setAction(3, true);
			GameCanvas.dialogD.actions = set;
		} else if (index == 54) {
			GameCanvas.selectedTile.actions = set;
			GameCanvas.selectedTile.setAction(0, true);
		} else if (index == 41) {
			GameCanvas.dialogA.actions = set;
			GameCanvas.dialogC.actions = set;
			GameCanvas.dialogB.actions = set;
			GameCanvas.dialogA.setAction(0, true);
		} else if (index == 40) {
			GameCanvas.dialogF.actions = set;
			GameCanvas.dialogF.setAction(0, true);
		}

		layers[index] = set;
	}

	/**
	 * replace sets a new clip; otherwise the rectangle is intersected with the current clip.
	 */
	private static void applyClip(boolean replace, Graphics g, int x, int y, int width, int height) {
		if (replace) {
			g.setClip(x, y, width, height);
		} else {
			g.clipRect(x, y, width, height);
		}

	}

	/* expands run-length encoded palette indexes into pixels; runs of color 0 are left untouched */
	private static void decodeRuns(byte[] data, int offset, int width, int height, int shift, int mask, int[] palette, int[] out) {
		int pos = 0;
		int total = width * height;

		while (pos < total) {
			int value = data[offset++] & 255;
			// A run covers value >> shift plus one pixels, all of palette[value & mask]. With
			// shift 3 and mask 7, byte 43 gives 6 pixels of entry 3.
			int runLength = (value >> shift) + 1;
			int color = palette[mask & value];
			if (color != 0) {
				for (int end = runLength + pos; pos < end; pos++) {
					out[pos] = color;
				}
			} else {
				// The callers zero the buffer beforehand, so these pixels stay 0.
				pos += runLength;
			}
		}

	}

	/**
	 * Loads only the listed sets that are not already present, and unloads nothing. layers must
	 * already exist from loadMasked; otherwise the first access throws and the catch ends the
	 * call.
	 */
	public static void loadSubset(int[] indexes) {
		try {
			"/an.hy".getClass();
			DataInputStream input = new DataInputStream(MIDPHelper.o("/an.hy"));
			// Skips the layer index map, so layerIndexMap keeps its value from the last
			// loadMasked.
			input.skipBytes(GameCanvas.readByte(input));
			int count = GameCanvas.readInt(input);
			int[] offsets = new int[count + 1];

			for (int i = 0; i < count + 1; i++) {
				offsets[i] = GameCanvas.readInt(input);
			}

			openData();

			boolean skip;
			for (int i = 0; i < count; i++) {
				skip = true;

				Assets set;
				for (int j = 0; j < indexes.length; j++) {
					// A listed index whose set is already loaded falls through to the skip path
					// below.
					if (i == indexes[j] && layers[i] == null) {
						layers[i] = set = new Assets();
						set.layerIndex = (short) i;
						set.readFrames(input);
						set.readHeader();
						registerSet(set, i);
						skip = false;
						break;
					}
				}

				if (skip) {
					input.skip((long) (offsets[i + 1] - offsets[i]));
					skipSet(i);
				}
			}

			input.close();
			readFrameOffsets();
			GameCanvas.openDataStream("/ad.hy");

			for (int i = 0; i < layers.length; i++) {
				skip = true;

				for (int j = 0; j < indexes.length; j++) {
					// Only listed sets without a page are read. Every other set, loaded or not,
					// skips its page record so /gf.hy and the sprite stream stay aligned.
					if (i == indexes[j] && !layers[i].pageLoaded) {
						layers[i].ensurePage();
						skip = false;
						break;
					}
				}

				if (skip) {
					dataStream.skip((long) (fileOffsets[i + 1] - fileOffsets[i]));
					GameCanvas.skipSpriteRecord();
				}
			}

			GameCanvas.closeSpriteStream();
			closeData();
		} catch (Exception ex) {
		}

	}

	/**
	 * Draws the whole image; a nonzero transform applies to the full bounds, and anchor is passed
	 * through unchanged.
	 */
	public static void drawPageAt(Graphics g, Bitmap image, int transform, int x, int y, int anchor) {
		if (transform == 0) {
			g.drawImage(image, x, y, anchor);
		} else {
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
		}

	}

	/* clips the region to the 240x300 screen before applying it */
	private static void clipToScreen(boolean replace, Graphics g, int x, int y, int width, int height) {
		int clipX = 0;
		if (y < 0) {
			height += y;
			y = 0;
		}

		// y -5 with height 30 first becomes y 0 and height 25; the height is then cut at the
		// bottom edge, 300.
		int clipHeight = y + height > 300 ? 300 - y : height;

		if (x < 0) {
			width += x;
		} else {
			clipX = x;
		}

		// x -10 with width 50 gives clip x 0 and width 40; x 220 with width 50 gives width 20.
		applyClip(replace, g, clipX, y, clipX + width > 240 ? 240 - clipX : width, clipHeight);
	}

	/**
	 * Any stream still open is closed first. The header is a compact count followed by count+1
	 * unsigned shorts.
	 */
	private static void openData() throws IOException {
		if (dataStream != null) {
			closeData();
		}

		"/gf.hy".getClass();
		dataStream = new DataInputStream(MIDPHelper.o("/gf.hy"));

		try {
			dataOffsets = new int[(dataCount = GameCanvas.readCompactShort(dataStream)) + 1];

			for (int i = 0; i < dataCount + 1; i++) {
				dataOffsets[i] = GameCanvas.readUnsignedShort(dataStream);
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * If close throws, dataStream keeps its old reference.
	 */
	private static void closeData() {
		try {
			dataStream.close();
			dataStream = null;
		} catch (IOException ex) {
		}

	}

	/**
	 * Reads the page offsets table from dataStream's current position, which must be just past the
	 * last header record.
	 */
	private static void readFrameOffsets() {
		try {
			short count = GameCanvas.readCompactShort(dataStream);
			fileOffsets = new int[count + 1];

			for (int i = 0; i < count + 1; i++) {
				fileOffsets[i] = GameCanvas.readUnsignedShort(dataStream);
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Walks every layer in order because the sprite records are sequential. An empty slot, or a
	 * set whose record an earlier call already read, still has to skip its record.
	 */
	private static void refreshAll() {
		try {
			for (int i = 0; i < layers.length; i++) {
				if (layers[i] != null && !layers[i].pageLoaded) {
					layers[i].ensurePage();
				} else {
					dataStream.skip((long) (fileOffsets[i + 1] - fileOffsets[i]));
					GameCanvas.skipSpriteRecord();
				}
			}
		} catch (IOException ex) {
		}

	}

	/**
	 * Reads this set's page record from dataStream, a UTF string. For kind 0 it then reads a
	 * sprite through GameCanvas.readSprite, which replaces pages[pageIndex] and adds one user; for
	 * kind 1 it reads cell data through readCells. A trailing byte is skipped last.
	 */
	private void ensurePage() {
		try {
			if (this.kind == 0) {
				new StringBuffer().append("/a").append(dataStream.readUTF()).toString();
				pages[this.pageIndex] = GameCanvas.readSprite();
				pageRefCounts[this.pageIndex]++;
				pages[this.pageIndex].getWidth();
				pages[this.pageIndex].getHeight();
			} else if (this.kind == 1) {
				new StringBuffer().append("/a").append(dataStream.readUTF()).toString();
				this.readCells();
			}

			this.pageLoaded = true;

			dataStream.skip(1L);
		} catch (Exception ex) {
		}

	}

	/**
	 * Reads kind, one skipped byte and pageIndex. For kind 0 a flags byte follows, whose bit 0
	 * sets compact. Then come an anchors flag, a compact part count, and each part's rectangle
	 * with optional anchors.
	 */
	private void readHeader() {
		try {
			DataInputStream input = dataStream;
			this.kind = (byte) GameCanvas.readUnsignedByte(input);
			input.skip(1L);
			this.pageIndex = (short) GameCanvas.readUnsignedByte(input);
			if (this.kind == 0) {
				this.compact = (GameCanvas.readUnsignedByte(input) & 1) != 0;
			}

			byte anchors = (byte) GameCanvas.readUnsignedByte(input);
			this.hasAnchors = anchors != 0;
			short count = GameCanvas.readCompactShort(input);
			if (this.kind == 0) {
				this.frameData = new short[count * 4];
			} else {
				this.frameData = new short[count * 2];
			}

			if (this.hasAnchors) {
				this.anchorData = new byte[count * 2];
			}

			for (int i = 0; i < count; i++) {
				if (this.kind == 0) {
					if (this.compact) {
						this.frameData[i * 4] = GameCanvas.readCompactShort(input);
						this.frameData[i * 4 + 1] = GameCanvas.readCompactShort(input);
					} else {
						this.frameData[i * 4] = (short) GameCanvas.readUnsignedByte(input);
						this.frameData[i * 4 + 1] = (short) GameCanvas.readUnsignedByte(input);
					}

					this.frameData[i * 4 + 2] = (short) GameCanvas.readUnsignedByte(input);
					this.frameData[i * 4 + 3] = (short) GameCanvas.readUnsignedByte(input);
				} else {
					this.frameData[i * 2] = (short) GameCanvas.readUnsignedByte(input);
					this.frameData[i * 2 + 1] = (short) GameCanvas.readUnsignedByte(input);
				}

				if (this.hasAnchors) {
					// An unsigned byte above 127 turns negative here, e.g. 200 becomes -56, so
					// anchors range from -128 to 127.
					this.anchorData[i * 2] = (byte) GameCanvas.readUnsignedByte(input);
					this.anchorData[i * 2 + 1] = (byte) GameCanvas.readUnsignedByte(input);
				}
			}

		} catch (Exception ex) {
		}
	}

	/* atlas grid initialization */
	private void readCells() throws IOException {
		// Reads from GameCanvas.inputStream, not dataStream: a skipped int, flags, bit depth, data
		// length, palette count and size, palette entries, pixel data, then one length per part.
		DataInputStream input = GameCanvas.inputStream;
		input.readInt();
		int flags = GameCanvas.readInt(input);
		this.bitDepth = (short) GameCanvas.readUnsignedByte(input);
		// Keeps the low bitDepth bits: bitDepth 3 gives 255 >> 5 = 7.
		this.bitMask = 255 >> 8 - this.bitDepth;
		int dataLength = GameCanvas.readInt(input);
		this.paletteCount = (short) GameCanvas.readUnsignedByte(input);
		this.paletteSize = (short) GameCanvas.readUnsignedByte(input);
		this.paletteColors = new short[this.paletteCount * this.paletteSize];

		for (int col = 0; col < this.paletteCount; col++) {
			for (int row = 0; row < this.paletteSize; row++) {
				short cell = (short) GameCanvas.readUnsignedShort(input);
				// Any entry whose top four bits are all clear becomes 0 before conversion,
				// whatever its lower bits.
				if ((61440 & cell) == 0) {
					cell = 0;
				}

				this.paletteColors[this.paletteSize * col + row] = cell;
			}
		}

		this.pixelData = new byte[dataLength];
		input.readFully(this.pixelData);
		// Kind 1 stores two values per part, so this is the part count; readHeader must have
		// filled frameData first.
		int partCount = this.frameData.length / 2;
		int[] bitmapDims = new int[2];
		bitmapDims[0] = this.paletteCount;
		bitmapDims[1] = partCount;
		this.partBitmaps = (Bitmap[][]) Array.newInstance(Bitmap.class, bitmapDims);
		this.pixelOffsets = new short[partCount];
		int offset = 0;

		// Offsets are running sums of the part lengths: lengths 10, 7 and 12 give offsets 0, 10
		// and 17. The last length read only advances the stream. Callers mask the short with
		// 0xFFFF, so offsets up to 65535 read back correctly.
		for (int i = 0; i < partCount; i++) {
			this.pixelOffsets[i] = (short) offset;
			// Flag bit 21 (value 2097152) selects two-byte lengths instead of one-byte lengths.
			if ((2097152 & flags) == 0) {
				offset += GameCanvas.readUnsignedByte(input);
			} else {
				offset += GameCanvas.readUnsignedShort(input);
			}
		}

		this.palettes = (int[][]) Array.newInstance(Integer.TYPE, new int[]{this.paletteCount, this.paletteSize});

		for (int col = 0; col < this.paletteCount; col++) {
			for (int row = 0; row < this.paletteSize; row++) {
				this.palettes[col][row] = GameCanvas.toArgbColor(this.paletteColors[this.paletteSize * col + row]);
			}
		}

	}

	/**
	 * For kind 0, gives up this set's use of its page; the unload methods then call trimPages,
	 * which frees the page once no set uses it. The kind 1 loop clears pixelOffsets.length entries
	 * per palette, the same part count used to size partBitmaps.
	 */
	private void releaseSet() {
		if (this.kind == 0) {
			pageRefCounts[this.pageIndex]--;
		}

		this.frameData = null;
		this.frames = null;
		this.actionParts = null;
		if (this.kind == 1) {
			for (int col = 0; col < this.paletteCount; col++) {
				for (int part = 0; part < this.pixelOffsets.length; part++) {
					this.partBitmaps[col][part] = null;
				}
			}
		}

		this.pixelData = null;
		this.pixelOffsets = null;
		this.partBitmaps = null;
	}

	/**
	 * Afterwards layers is null, so the next loadMasked allocates a fresh table.
	 */
	public static void unloadAll() {
		if (layers != null) {
			for (int i = 0; i < layers.length; i++) {
				if (layers[i] != null) {
					layers[i].releaseSet();
					layers[i] = null;
				}
			}
		}

		layers = null;
		trimPages();
		dataStream = null;
		dataOffsets = null;
		fileOffsets = null;
	}

	/**
	 * Frees every page slot whose user count has reached zero, whether or not it holds a bitmap.
	 */
	private static void trimPages() {
		for (int i = 0; i < 57; i++) {
			if (pageRefCounts[i] == 0) {
				pages[i] = null;
			}
		}

	}

	/* clips the region to the 240x300 screen before applying it */
	private static void clipToScreenOffset(boolean replace, Graphics g, int x, int y, int width, int height) {
		// Same computation as clipToScreen. drawFrameSet chooses between the two by offsetClip,
		// and drawFrame always uses this one.
		int clipX = 0;
		if (y < 0) {
			height += y;
			y = 0;
		}

		int clipHeight = y + height > 300 ? 300 - y : height;

		if (x < 0) {
			width += x;
		} else {
			clipX = x;
		}

		applyClip(replace, g, clipX, y, clipX + width > 240 ? 240 - clipX : width, clipHeight);
	}

	public static void setClip(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	/**
	 * Reads one /an.hy record: a flags byte (bit 0 for two-byte part ids, bit 1 for two-byte
	 * signed offsets), then the frames, then the actions.
	 */
	private void readFrames(DataInputStream input) throws IOException {
		int flags = GameCanvas.readUnsignedByte(input);
		this.widePartIds = (flags & 1) != 0;
		this.wideOffsets = (flags & 2) != 0;
		short frameCount = GameCanvas.readCompactShort(input);
		this.frames = new short[frameCount][];
		this.partSources = new byte[frameCount][];

		for (int i = 0; i < frameCount; i++) {
			int partCount = GameCanvas.readUnsignedByte(input);
			// Four shorts per part plus two trailing records: 3 parts give 20 shorts, with parts
			// in 0..11 and the records in 12..15 and 16..19.
			this.frames[i] = new short[(partCount + 2) * 4];
			this.partSources[i] = new byte[partCount];

			for (int j = 0; j < partCount; j++) {
				if (this.widePartIds) {
					this.frames[i][j * 4] = GameCanvas.readCompactShort(input);
				} else {
					this.frames[i][j * 4] = (short) GameCanvas.readUnsignedByte(input);
				}

				this.partSources[i][j] = GameCanvas.readByte(input);
				this.frames[i][j * 4 + 1] = (short) GameCanvas.readUnsignedByte(input);
				if (this.wideOffsets) {
					this.frames[i][j * 4 + 2] = GameCanvas.readSignedShort(input);
					this.frames[i][j * 4 + 3] = GameCanvas.readSignedShort(input);
				} else {
					// One-byte offsets are signed, from -128 to 127.
					this.frames[i][j * 4 + 2] = (short) GameCanvas.readByte(input);
					this.frames[i][j * 4 + 3] = (short) GameCanvas.readByte(input);
				}
			}

			// The trailing records are always four signed shorts each, whatever the flags say.
			for (int j = partCount; j < partCount + 2; j++) {
				this.frames[i][j * 4] = GameCanvas.readSignedShort(input);
				this.frames[i][j * 4 + 1] = GameCanvas.readSignedShort(input);
				this.frames[i][j * 4 + 2] = GameCanvas.readSignedShort(input);
				this.frames[i][j * 4 + 3] = GameCanvas.readSignedShort(input);
			}
		}

		short sizeCount = GameCanvas.readCompactShort(input);
		this.actionParts = new short[sizeCount][];

		for (int i = 0; i < sizeCount; i++) {
			int count = GameCanvas.readUnsignedByte(input);
			this.actionParts[i] = new short[count];

			for (int j = 0; j < count; j++) {
				// Packed entries are decoded by getPartDuration and getPartIndex.
				this.actionParts[i][j] = (short) GameCanvas.readUnsignedShort(input);
			}
		}

	}

	public static void clipScreen(Graphics g) {
		g.setClip(0, 0, 240, 300);
	}

	/**
	 * Number of packed entries in action index.
	 */
	public final int getPartCount(int index) {
		return this.actionParts[index].length;
	}

	/**
	 * Sums getPartDuration over the action: entries 0x0A03 and 0x0501 give 20 + 10 = 30.
	 */
	public final int getTotalDuration(int index) {
		int count = this.actionParts[index].length;
		int total = 0;

		for (int i = 0; i < count; i++) {
			total += this.getPartDuration(index, i);
		}

		return total;
	}

	/* first of the two trailing records of a frame */
	public final short[] getBodyBox(int frame) {
		// Copies four shorts starting at length minus 8 into the shared bodyBox, so the returned
		// array changes on the next call.
		frameLength = this.frames[frame].length;
		int src = frameLength - 4 * 2;
		int dst = 0;

		for (int end = frameLength - 4; src < end; ++dst) {
			bodyBox[dst] = this.frames[frame][src];
			++src;
		}

		return bodyBox;
	}

	/* last of the two trailing records of a frame */
	public final short[] getAttackBox(int frame) {
		// Copies the last four shorts into the shared attackBox, so the returned array changes on
		// the next call.
		frameLength = this.frames[frame].length;
		int src = frameLength - 4;
		int dst = 0;

		for (int end = frameLength; src < end; ++dst) {
			attackBox[dst] = this.frames[frame][src];
			++src;
		}

		return attackBox;
	}

	/* draw animation frame at computed position */
	public final void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int palette, boolean offsetClip) {
		// Draws every part of the frame from this set, ignoring partSources. A frame-level flip
		// mirrors each part's offset around (x, y), and the part's own flag bits 0 and 1 are XORed
		// with that flip.
		short[] parts = this.frames[frame];
		// Leaves out the last eight shorts, which hold the two trailing records rather than parts.
		int count = parts.length - 4 * 2;
		int srcX = 0;
		int srcY = 0;
		int width = 0;
		int height = 0;

		for (int i = 0; i < count; i += 4) {
			int part = parts[i] & idMask;
			int flags = parts[i + 1] & idMask;
			if (this.kind == 0) {
				srcX = this.frameData[part << 2] & indexMask;
				srcY = this.frameData[(part << 2) + 1] & indexMask;
				width = this.frameData[(part << 2) + 2] & indexMask;
				height = this.frameData[(part << 2) + 3] & indexMask;
			} else if (this.kind == 1) {
				width = this.frameData[part << 1] & indexMask;
				height = this.frameData[(part << 1) + 1] & indexMask;
			}

			int drawX;
			if (flipX) {
				drawX = x - parts[i + 2];
			} else {
				drawX = parts[i + 2] + x;
			}

			int drawY;
			if (flipY) {
				drawY = y - parts[i + 3];
			} else {
				drawY = parts[i + 3] + y;
			}

			boolean partFlipX = flipX ^ (flags & 1) != 0;
			boolean partFlipY = flipY ^ (flags & 2) != 0;
			// Example: x 100, offset 10, width 20, flipX and no part flag: drawX is 90, then 70,
			// so the part covers 70..90, the mirror of 110..130 unflipped.
			if (partFlipX) {
				drawX -= width;
			}

			if (partFlipY) {
				drawY -= height;
			}

			// Parts lying wholly outside the 240x300 screen are not drawn.
			if (drawX + width >= 0 && drawX < 240 && drawY + height >= 0 && drawY < 300) {
				int transform;
				if (this.kind == 0) {
					Bitmap image = pages[this.pageIndex];
					transform = flagsToIndex(partFlipX, partFlipY);
					applyClip(true, g, drawX, drawY, width, height);
					if (transform == 0) {
						g.drawImage(image, drawX - srcX, drawY - srcY, 0);
					} else {
						g.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, 0);
					}
				} else if (this.kind == 1) {
					// Both buffers grow together, so emptyInts always covers the clearing copy.
					if (scratchInts.length < width * height) {
						scratchInts = new int[width * height];
						emptyInts = new int[width * height];
					}
					System.arraycopy(emptyInts, 0, scratchInts, 0, width * height);
					// Here a kind 1 part is decoded on every call; only drawFrameSet keeps decoded
					// bitmaps.
					decodeRuns(this.pixelData, this.pixelOffsets[part] & '\uffff', width, height, this.bitDepth, this.bitMask, this.palettes[palette], scratchInts);
					clipToScreenOffset(true, g, drawX, drawY, width, height);
					int[] pixels = scratchInts;
					transform = flagsToIndex(partFlipX, partFlipY);
					if (transform == 0) {
						g.drawRGB(pixels, 0, width, drawX, drawY, width, height, true);
					} else {
						// A flipped part needs a temporary bitmap, because drawRGB takes no
						// transform.
						Bitmap image = Bitmap.createRGBImage(pixels, width, height, true);
						g.drawRegion(image, 0, 0, width, height, transform, drawX, drawY, 0);
					}
				}
			}
		}

	}

	/* render animation frame to screen */
	public final void drawFrameSet(boolean enabled, int character, Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int palette, boolean offsetClip) {
		// A partSources value of -1 draws the part from this set. Any other value draws it from
		// layer layerIndexMap[value], and a positive value is first replaced with
		// charMap[character][0]. Such parts are skipped when PlayerState.weaponEquipped is false, and
		// positive ones are also skipped when character is -1.
		short[] parts = this.frames[frame];
		// Leaves out the two trailing records, as in drawFrame.
		int count = parts.length - 4 * 2;
		int srcX = 0;
		int srcY = 0;
		int width = 0;
		int height = 0;
		boolean recordCoords = false;

		for (int i = 0; i < count; i += 4) {
			g.getClipX();
			g.getClipY();
			g.getClipWidth();
			g.getClipHeight();
			short id = parts[i];
			int part = idMask & id;
			int flags = parts[i + 1] & idMask;
			byte source = this.partSources[frame][i / 4];
			Assets set;
			Bitmap image;
			short[] data;
			int transform;
			if (source != -1) {
				if (!PlayerState.weaponEquipped) {
					continue;
				}

				byte mapped;
				if (source > 0) {
					if (character == -1) {
						continue;
					}

					mapped = GameCanvas.charMap[character][0];
					// Each positive-source part overwrites lastCoords, so the last one in the
					// frame wins, even if it is then culled.
					recordCoords = true;
				} else {
					mapped = source;
				}

				// The other set must be loaded; its own frameData, page and kind decide how the
				// part is drawn.
				set = layers[layerIndexMap[mapped]];
				data = set.frameData;
				image = pages[set.pageIndex];
			} else {
				data = this.frameData;
				image = pages[this.pageIndex];
				set = this;
			}

			if (set.kind == 0) {
				srcX = data[part << 2] & indexMask;
				srcY = data[(part << 2) + 1] & indexMask;
				width = data[(part << 2) + 2] & indexMask;
				height = data[(part << 2) + 3] & indexMask;
			} else if (set.kind == 1) {
				width = data[part << 1] & indexMask;
				height = data[(part << 1) + 1] & indexMask;
			}

			int drawX;
			if (flipX) {
				drawX = x - parts[i + 2];
			} else {
				drawX = parts[i + 2] + x;
			}

			int drawY;
			if (flipY) {
				drawY = y - parts[i + 3];
			} else {
				drawY = parts[i + 3] + y;
			}

			boolean partFlipX = flipX ^ (flags & 1) != 0;
			boolean partFlipY = flipY ^ (flags & 2) != 0;
			if (recordCoords) {
				recordCoords = false;
				lastCoords[0] = (short) part;
				lastCoords[1] = (short) drawX;
				lastCoords[2] = (short) drawY;
				lastCoords[3] = (short) (((partFlipX ? 1 : 0) | (partFlipY ? 1 : 0) << 1));
			}

			// Anchors apply only to parts from another set. The anchor is subtracted, or added
			// under a flip: anchor x 5 with drawX 100 gives 95, or 105 when flipped, before the
			// width shift.
			if (source != -1 && set.hasAnchors) {
				if (partFlipX) {
					drawX += set.anchorData[part << 1];
				} else {
					drawX -= set.anchorData[part << 1];
				}

				if (partFlipY) {
					drawY += set.anchorData[(part << 1) + 1];
				} else {
					drawY -= set.anchorData[(part << 1) + 1];
				}
			}

			if (partFlipX) {
				drawX -= width;
			}

			if (partFlipY) {
				drawY -= height;
			}

			if (drawX + width >= 0 && drawX < 240 && drawY + height >= 0 && drawY < 300) {
				if (set.kind == 0) {
					// offsetClip only picks which screen clip helper runs; the drawing is
					// otherwise the same.
					if (offsetClip) {
						transform = flagsToIndex(partFlipX, partFlipY);
						clipToScreenOffset(true, g, drawX, drawY, width, height);
						if (transform == 0) {
							g.drawImage(image, drawX - srcX, drawY - srcY, 0);
						} else {
							g.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, 0);
						}
					} else {
						transform = flagsToIndex(partFlipX, partFlipY);
						clipToScreen(true, g, drawX, drawY, width, height);
						if (transform == 0) {
							g.drawImage(image, drawX - srcX, drawY - srcY, 0);
						} else {
							g.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, 0);
						}
					}
				} else if (set.kind == 1) {
					// Each palette and part is decoded once, then reused until releaseSet clears
					// the cache. palette must be below paletteCount.
					if (set.partBitmaps[palette][part] == null) {
						if (scratchInts.length < width * height) {
							scratchInts = new int[width * height];
							emptyInts = new int[width * height];
						}
						System.arraycopy(emptyInts, 0, scratchInts, 0, width * height);
						decodeRuns(set.pixelData, set.pixelOffsets[part] & '\uffff', width, height, set.bitDepth, set.bitMask, set.palettes[palette], scratchInts);
						set.partBitmaps[palette][part] = Bitmap.createRGBImage(scratchInts, width, height, true);
					}

					if (offsetClip) {
						clipToScreenOffset(true, g, drawX, drawY, width, height);
					} else {
						clipToScreen(true, g, drawX, drawY, width, height);
					}

					g.drawRegion(set.partBitmaps[palette][part], 0, 0, width, height, flagsToIndex(partFlipX, partFlipY), drawX, drawY, 0);
				}
			}
		}

	}

	public final int getPartDuration(int index, int part) {
		// The high byte times 2 is the duration and the low byte is the index: 0x0A03 gives
		// duration 20 and index 3.
		return (this.actionParts[index][part] & '\uffff') >> 8 << 1;
	}

	/**
	 * Low byte of the packed entry, 0 to 255.
	 */
	public final int getPartIndex(int index, int part) {
		return this.actionParts[index][part] & 255;
	}
}
