/*
 * Keeps a single on-screen dialog in static fields. Each open method sets mode, builds one
 * TextPager and packs positions into the short array layout. updateInput then advances or closes
 * that dialog by mode, and paint draws it by the same mode; frame calls the two in that order.
 * Centring uses a 240 by 300 area. Instances hold the bitmap glyph tables read by loadMapData and
 * the frame data read by loadFrameData, draw 12-row glyph strings through 12-entry per-row
 * palettes, and use static helpers for sprites from GameCanvas's dialog animators, digit strips,
 * framed panels and cooldown rings.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

/**
 * The dialog state is static, so it is shared by every DialogPanel object. Each instance carries
 * the glyph tables, frame data and colors that its own drawing methods read.
 */
public final class DialogPanel {
    /**
     * Item strings for modes 4 and 5. In mode 2, slot 0 holds the title text drawn above the box,
     * and mode 1 keeps a single null entry.
     */
    public static String[] labels = null;
    /**
     * Each open method replaces this with a one-element array, and paint and updateInput only ever
     * touch panels[0].
     */
    public static TextPager[] panels = null;
    /**
     * Packed geometry whose slots mean different things per mode. Open methods fill it and paint
     * and updateInput read it by the same indices, so a slot's meaning must stay in step across
     * all three. In mode 5, for example, slot 0 is the selected item and slot 15 the first visible
     * row.
     */
    public static short[] layout = null;
    /**
     * -1 means no dialog, and updateInput and paint then fall through to their default case and do
     * nothing. Each open method sets its own value, and reset restores -1.
     */
    public static byte mode = -1;
    /**
     * Passed back to the scene's onMenuSelect together with the chosen index in mode 5; openMenu
     * sets it to 0.
     */
    public static byte listId = 0;
    /**
     * Marquee offset in pixels for the selected mode-5 label when that label is wider than its
     * row. paint advances it, and every selection move puts it back to 0.
     */
    public static int scrollOffset = 0;
    /**
     * Mode-5 scroll position in pixels. It moves by one row step per key, so it stays equal to the
     * selected index times the row height, and the scrollbar thumb is placed from it.
     */
    public static int pos = 0;
    /**
     * Scratch buffer that drawNumber uses only to count the characters of a value; it is emptied
     * right after each use.
     */
    public static StringBuffer numberBuilder = new StringBuffer();
    /**
     * Glyph bitmaps at 24 bytes per glyph, filled by loadMapData and read by drawGlyphRows.
     */
    public byte[] tileData;
    /**
     * Groups read by loadTileTables; a group whose stored size is zero or negative stays null.
     */
    public short[][] tileGroups;
    public short[] tileRefs;
    public short[] tileAttrs;
    /**
     * Eight (dx, dy) unit steps from the ring centre, in clockwise order starting at the upper
     * right corner. Scaled by 8, they give the corner or side midpoint where each eighth of
     * drawProgressRing ends.
     */
    private static byte[] directions = new byte[] {
        1,-1,     1,0,     1,1,
        0,1,     -1,1,    -1,0,
       -1,-1,    0,-1
    };
    /**
     * The three colors of the mode-5 scrollbar in paint: borderColor outlines the track and end
     * caps, backColor fills the track, and cursorColor draws the arrow tips and the thumb.
     */
    public int borderColor = -16777168;
    public int cursorColor = -16429991;
    public int backColor = 12559993;
    /**
     * Each palette has 12 entries, one per glyph row. drawGlyphRows uses palette[row] when
     * highlighted and palette[11] for every row otherwise, while drawBitmap falls back to the last
     * entry for rows past the end. drawShortGlyphs picks among these palettes by a small colorMode
     * number.
     */
    public int[] paletteDefault = {15327782, 15327782, 15327782,
                                   15258371, 15258371,
                                   250459935, 250459935,
                                   15768605, 15895065,
                                   15895065, 15895065, 15895065
    };
    public int[] paletteWhite = {16777215, 16777215, 16777215,
                                 16777215, 16777215,
                                 16777215, 16777215,
                                 16777215, 16777215,
                                 16777215, 16777215, 16777215
    };
    /**
     * Entries differ row by row, so a highlighted glyph changes color from its top row to its
     * bottom row.
     */
    public int[] paletteHighlight = {16772581, 16770265,
                                     16767433, 16763830,
                                     16759969, 16755850,
                                     16751219, 16742724,
                                     16746843, 16742724,
                                     16738863, 16732172
    };
    public int[] paletteRed = {16711680, 16711680,
                               16711680, 16711680,
                               16711680, 16711680,
                               16711680, 16711680,
                               16711680, 16711680,
                               16711680, 16711680
    };
    public int[] paletteGreen = {14090227, 14090227, 14090227,
                                 12386294, 10158078, 7600127,
                                 4845311, 2090735, 56830,
                                 51174, 51174, 51174
    };
    /**
     * All zeros: colorMode 3 selects this palette, so every pixel is drawn with color 0.
     */
    public int[] paletteBlank = {0, 0, 0,
                                 0, 0,
                                 0, 0,
                                 0, 0,
                                 0, 0, 0
    };
    /**
     * The canvas this panel serves. updateInput uses it for refreshCanvas and the active scene,
     * and drawMenuItems uses it for drawSlot.
     */
    public GameCanvas host;
    /**
     * One byte array per frame, filled by loadFrameData and dropped by releaseFrameData.
     */
    public byte[][] frameData;
    /**
     * Masks for bit 7 down to bit 0 (-128 is 0x80 as a byte), so index 0 is the leftmost pixel of
     * a bitmap byte.
     */
    public byte[] bitMasks = new byte[] { -128, 64, 32, 16, 8, 4, 2, 1 };

    public DialogPanel(GameCanvas canvas) {
        host = canvas;
    }

    /**
     * An exponent of 0 gives 1. The product is a plain int and wraps past 2^31-1, for example
     * power(10, 10).
     */
    public static int power(int base, int exponent) {
        int result = 1;
        if (exponent != 0) {
            if (exponent == 1) {
                result = base;
            } else {
                // A negative exponent also reaches here and, with the loop skipped, returns base.
                // Example: power(10, 3) starts at 10 and multiplies twice to give 1000.
                result = base;
                for (int i = 2; i <= exponent; i++) {
                    result *= base;
                }
            }
        }
        return result;
    }

    /**
     * Fills the inside 2 px in, then draws an inner outline 1 px in and an outer outline at the
     * edge; highlight changes only the fill color.
     */
    private static void drawBox(Graphics g, int x, int y, int w, int h, boolean highlight) {
        if (highlight) g.setColor(16777215); else g.setColor(12559993);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(16777215);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Selects action frameIdx on the shared dialogE animator and draws the frame stored at
     * position anim of that action, mirrored as the two flags ask.
     */
    public static void drawItemIcon(Graphics g, int x, int y, int frameIdx, int anim, boolean flipX, boolean flipY) {
        GameCanvas.dialogE.setAction(frameIdx, false);
        GameCanvas.dialogE.drawFrame(g, x, y, flipX, flipY, GameCanvas.dialogE.frameValueAt(anim), 0);
    }

    /**
     * Draws the current frame of action index on dialogD and then advances it, so calling this
     * once per paint animates the item.
     */
    public static void drawStatusItem(Graphics g, int x, int y, int index, boolean highlighted, boolean enabled) {
        GameCanvas.dialogD.setAction(index, false);
        GameCanvas.dialogD.drawFrame(g, x, y, false, false, GameCanvas.dialogD.frameId, 0);
        GameCanvas.dialogD.advanceFrame();
    }

    // Each glyph is 12 rows of 2 bytes: 8 pixels from the first byte, 4 from the second.
    private void drawGlyphRows(Graphics g, int x, int y, int glyph, int[] palette, boolean highlighted) {
        // Glyph 0 begins at byte 0 and glyph 3 at byte 72; a negative index draws nothing.
        int offset = glyph * 24;
        if (offset < 0) return;
        for (int row = 0; row < 12; ++row) {
            byte bits = tileData[offset++];
            for (int bit = 0; bit < 8; ++bit) {
                // A pixel is drawn when its mask bit is set. Example: a first byte of 0x81 lights
                // columns 0 and 7 of that row.
                if ((bitMasks[bit] & bits) == bitMasks[bit]) {
                    // A highlighted glyph takes a color per row; otherwise all of its rows use
                    // palette[11].
                    g.setColor(highlighted ? palette[row] : palette[11]);
                    g.fillRect(x + bit, y + row, 1, 1);
                }
            }
            bits = tileData[offset++];
            // Only the high 4 bits of the second byte are used, which makes each glyph 12 px wide,
            // with these bits drawn at columns 8 to 11.
            for (int bit = 0; bit < 4; ++bit) {
                if ((bitMasks[bit] & bits) == bitMasks[bit]) {
                    g.setColor(highlighted ? palette[row] : palette[11]);
                    g.fillRect(x + bit + 8, y + row, 1, 1);
                }
            }
        }
    }

    /**
     * Draws the unfinished part of a 16 px square swept clockwise from twelve o'clock, so the
     * shading shrinks as current approaches total. Current 0 shades the whole square. Current
     * equal to total shades nothing, because segment reaches 8 and the loop is skipped. A negative
     * total draws nothing.
     */
    public static void drawProgressRing(Graphics g, int x, int y, long current, long total) {
        if (total < 0) return;
        // The square's top sits 12 px above y, and its centre is at (x+8, baseY+8).
        int baseY = y - 12;
        // The long values are cast to int before the ratios are taken, so only their low 32 bits
        // take part.
        int cur = (int) current;
        int tot = (int) total;
        int cx = x + 8;
        int cy = baseY + 8;
        // segment is the eighth of the ring that holds the current value (0 to 8). edgeShift is
        // how far, 0 to 8 px, the edge has moved inside that eighth. Example: 5 of 16 gives
        // segment 2, eighths 20 and edgeShift = 20-16 = 4.
        int segment = cur * 8 / tot;
        int eighths = cur * 64 / tot;
        int edgeShift = eighths - (segment * 8);
        if (edgeShift < 0) edgeShift = 0;
        else if (edgeShift > 8) edgeShift = 8;
        // The clip keeps the triangles inside a 14 px interior, leaving a 1 px margin at each side
        // of the square.
        g.setClipArea(x + 1, baseY + 1, 14, 14);
        g.setColor(14069949);
        int edgeY = baseY;
        int edgeX = x;
        // Only the remaining eighths are drawn. The current one starts edgeShift px along its
        // border edge, and later ones start at their edge start because step is 0.
        for (int seg = segment; seg < 8; ++seg) {
            // End point of this eighth; for example, seg 1 ends at the middle of the right side,
            // (cx+8, cy).
            int pointX = directions[seg * 2] * 8 + cx;
            int pointY = directions[seg * 2 + 1] * 8 + cy;
            int step = seg == segment ? edgeShift : 0;
            // Start point of the eighth on the border. Eighths 0 and 7 run along the top, 1 and 2
            // down the right side, 3 and 4 along the bottom, and 5 and 6 up the left side, each
            // moved step px in the sweep direction. Example: seg 2 with step 4 starts at (x+16,
            // cy+4).
            switch (seg) {
                case 0:
                    edgeY = baseY;
                    edgeX = step + cx;
                    break;
                case 1:
                    edgeY = baseY + step;
                    edgeX = x + 16;
                    break;
                case 2:
                    edgeY = step + cy;
                    edgeX = x + 16;
                    break;
                case 3:
                    edgeY = baseY + 16;
                    edgeX = x + 16 - step;
                    break;
                case 4:
                    edgeY = baseY + 16;
                    edgeX = cx - step;
                    break;
                case 5:
                    edgeY = baseY + 16 - step;
                    edgeX = x;
                    break;
                case 6:
                    edgeY = cy - step;
                    edgeX = x;
                    break;
                case 7:
                    edgeY = baseY;
                    edgeX = x + step;
                    break;
            }
            // The triangle from the centre to the start and end points covers what is left of this
            // eighth. With 5 of 16, the drawn area begins 4 px below the right side's midpoint and
            // runs clockwise back to twelve o'clock.
            g.fillTriangle(cx, cy, pointX, pointY, edgeX, edgeY);
        }
    }

    /**
     * Draws dialogD action 6 mirrored horizontally at (x, y), then advances it.
     */
    public static void drawHeaderIcon(Graphics g, int x, int y, boolean flag) {
        GameCanvas.dialogD.setAction(6, false);
        GameCanvas.dialogD.drawFrame(g, x, y, true, false, GameCanvas.dialogD.frameId, 0);
        GameCanvas.dialogD.advanceFrame();
    }

    /**
     * When active, draws action 8 and passes flipH as the second flip argument of drawFrame; when
     * inactive, draws action 9 with flipH as the first. Both use stored frame 0.
     */
    public static void drawToggleButton(Graphics g, int x, int y, boolean active, boolean flipH, boolean flipV) {
        if (active) {
            GameCanvas.dialogE.setAction(8, false);
            GameCanvas.dialogE.drawFrame(g, x, y, false, flipH, GameCanvas.dialogE.frameValueAt(0), 0);
        } else {
            GameCanvas.dialogE.setAction(9, false);
            GameCanvas.dialogE.drawFrame(g, x, y, flipH, false, GameCanvas.dialogE.frameValueAt(0), 0);
        }
    }

    /**
     * Splits text into chunks of length characters, each centred on cx. The last chunk is placed
     * at cy, and each earlier chunk is raised by a further half of (fontHeight + 6). Example: 7
     * characters with length 3 give chunks of 3, 3 and 1.
     */
    public static void drawWrappedText(Graphics g, String text, int length, int cx, int cy) {
        // A text shorter than 3 characters is drawn as a single chunk.
        if (3 > text.length()) length = text.length();
        // The loop runs text length / length + 1 times; when length divides the text exactly, the
        // last pass has a count of 0.
        for (int j = 0; j < text.length() / length + 1; ++j) {
            int start = j * length;
            int count = j == text.length() / length ? text.length() - j * length : length;
            g.drawStringPart(text, start, count, cx - (GameCanvas.glyphWidth * count >> 1), cy - ((text.length() / length - j) * (GameCanvas.fontHeight + 6) >> 1), 20);
        }
    }

    /**
     * Draws a glyph code sequence left to right from startX, choosing the palette by colorMode: 1
     * default, 2 white, 3 all zero, 4 green, 5 highlight, 6 red, anything else white. A null array
     * draws nothing.
     */
    private void drawShortGlyphs(Graphics g, short[] glyphs, int startX, int startY, int colorMode, boolean highlighted) {
        if (glyphs == null) return;
        int[] glyphData = null;
        if (colorMode == 1) glyphData = paletteDefault;
        else if (colorMode == 4) glyphData = paletteGreen;
        else if (colorMode == 2) glyphData = paletteWhite;
        else if (colorMode == 3) glyphData = paletteBlank;
        else if (colorMode == 5) glyphData = paletteHighlight;
        else if (colorMode == 6) glyphData = paletteRed;
        else glyphData = paletteWhite;
        int index = 0;
        while (index < glyphs.length) {
            int code = glyphs[index];
            // Codes above 97 advance the pen 12 px and the rest 6 px, though both are drawn as the
            // full 12 px glyph. Example: codes {5, 200, 7} start at startX, startX+6 and
            // startX+18.
            if (code > 97) {
                drawGlyphRows(g, startX, startY, code, glyphData, highlighted);
                startX += 12;
            } else {
                drawGlyphRows(g, startX, startY, code, glyphData, highlighted);
                startX += 6;
            }
            ++index;
        }
    }

    /**
     * Opens mode 6: a 220 px pager whose text is centred in the 240 by 300 area, with a fixed
     * frame described by slots 2 to 5.
     */
    public static void openInfoDialog(String text, int width, int height, int duration, boolean closeOnDone) {
        mode = 6;
        panels = new TextPager[1];
        panels[0] = new TextPager(0, 220, 262, 0xff000000, 0xff000000, 1654360, 2, 0);
        panels[0].setText(text, false);
        // Slots 0 and 1 are the text origin, and slots 2 to 5 the frame x, y, width and height,
        // which paint widens by 10 px sideways and 20 px vertically. So 10-10, 19-20, 220+20 and
        // 262+40 give a frame at (0, -1) sized 240 by 302. Every slot is rewritten below.
        layout = new short[]{0, 0x82, 0, 0x12D, 0xDC, 0x106};
        // Shift binds looser than minus, so this is (240 - contentWidth) / 2; a 200 px text gives
        // x 20.
        layout[0] = (short) (240 - panels[0].contentWidth >> 1);
        layout[1] = (short) (300 - panels[0].visibleHeight >> 1);
        layout[2] = 0xA;
        layout[3] = 0x13;
        layout[4] = 0xDC;
        layout[5] = 0x106;
    }

    /**
     * Opens mode 3: a pager of the given size whose two colors are rgbColor made opaque. Slots 0
     * and 1 are the draw origin, and paint draws no frame around it.
     */
    public static void openTitledDialog(String title, String content, int x, int y, int width, int height, int rgbColor, boolean enableScroll) {
        mode = 3;
        panels = new TextPager[1];
        panels[0] = new TextPager(0, width, height, 0xff000000 | rgbColor, 0xff000000 | rgbColor, 16444329, 2);
        // A title goes first on its own line, wrapped in the pager's inline format codes, and is
        // followed by the content.
        if (title != null) panels[0].setText(new StringBuffer().append("`cfffc00`sH").append(title).append("`d\n").append(content).toString(), false);
        else panels[0].setText(content, false);
        // needsScrollbar is cleared only when scrolling is disabled; otherwise the pager's own
        // value stays.
        if (!enableScroll) panels[0].needsScrollbar = false;
        layout = new short[]{(short) x, (short) y};
    }

    /**
     * Opens mode 1 with a fixed 113 by 37 pager at (63, 183), showing message with actionLabel as
     * its placeholder.
     */
    public static void openConfirmDialog(String choices, String message, String actionLabel, int x, int y, int spacing, int viewWidth, int keyBinding, boolean hasIcon) {
        mode = 1;
        labels = new String[]{null};
        panels = new TextPager[1];
        panels[0] = new TextPager(2, 113, 0x25, 0xff000000, 0xff000000, 16444329, 0);
        panels[0].setPlaceholder(actionLabel, false);
        panels[0].setText(message, false);
        panels[0].needsScrollbar = false;
        layout = new short[]{63, 183};
    }

    /**
     * Opens mode 5: a titled list showing up to 4 rows of 28 px, with a scrollbar for longer
     * lists. The 17 layout slots are read by updateInput and paint.
     */
    public static void openListDialog(String title, String[] items, int textWidth, int selectId, boolean closeOnSelect) {
        GameCanvas.closeRequested = true;
        mode = 5;
        listId = (byte) selectId;
        layout = new short[17];
        // Slot 3 collects the row width: the widest label plus 4, at least the title width and at
        // most maxWidth.
        layout[3] = 0;
        labels = items;
        int itemCount = items != null ? labels.length : 0;
        int visibleItems = itemCount;
        boolean showScrollbar = false;
        // With more than 4 items, 4 rows are shown and the scrollbar is enabled; fewer items show
        // every row with no scrollbar.
        if (itemCount > 4) {
            showScrollbar = true;
            visibleItems = 4;
        }
        int scrollbarWidth = (showScrollbar ? 6 : 0);
        // The scrollbar widens the horizontal padding from 8 to 14 px on each side. Example:
        // textWidth 200 with 6 items gives padding 14 and maxWidth 172.
        int padding = scrollbarWidth + 8;
        int maxWidth = textWidth - (padding * 2);
        panels = new TextPager[1];
        panels[0] = new TextPager(0, maxWidth, 0x0, 0xff000000, 0xff000000, -4396560, 4);
        if (title != null) panels[0].setText(title, false);
        else panels[0].setText("", false);
        for (int i = 0; i < itemCount; ++i) {
            int itemWidth = ArrayUtil.textWidth(labels[i]);
            if (layout[3] < itemWidth + 4) layout[3] = (short) (itemWidth + 4);
        }
        if (layout[3] < panels[0].contentWidth) layout[3] = (short) panels[0].contentWidth;
        // Labels wider than this cap are not cut here; paint scrolls them inside the row.
        if (layout[3] > maxWidth) layout[3] = (short) maxWidth;
        short menuWidth = layout[3];
        // Example: 6 items and a 20 px title give 4*28 + 20 = 132, so menuY is (300 - 132) / 2 =
        // 84.
        int menuHeight = visibleItems * 28 + panels[0].visibleHeight;
        int menuX = 240 - layout[3] >> 1;
        int menuY = 300 - menuHeight >> 1;
        layout[0] = (short) 0;
        // Slots 1 and 2 place the title pager, centred by its own width.
        layout[1] = (short) (240 - panels[0].contentWidth >> 1);
        layout[2] = (short) menuY;
        layout[16] = (short) 28; // row height
        layout[4] = (short) (240 - layout[3] >> 1);
        // Rows start one pixel below the title, or at menuY + 1 when there is no title.
        layout[5] = (short) ((title != null ? panels[0].visibleHeight : 0) + layout[2] + 1);
        // frame around the list
        layout[6] = (short) (menuX - padding);
        // The frame reaches padding px past the rows sideways and 8 px above and below them. For
        // example, 4 rows plus a 20 px title make it 132 + 16 = 148 tall.
        layout[7] = (short) (menuY - 8);
        layout[8] = (short) (menuWidth + padding * 2);
        layout[9] = (short) (menuHeight + 16);
        layout[10] = (short) (showScrollbar ? 1 : 0);
        layout[11] = (short) (visibleItems * 28 - 2); // scrollbar height
        layout[12] = (short) (itemCount * 28); // total list height
        layout[13] = (short) 28; // scroll step
        layout[14] = (short) visibleItems; // visible item count
        layout[15] = (short) 0; // first visible item
        pos = 0; // scroll position
    }

    /**
     * Draws a 1-bit bitmap, most significant bit first, starting offset bytes into bitmapData.
     * Each row is a whole number of bytes derived from height; height 9 or 14 gives 2 bytes (16
     * px) per row. Row r takes palette[r], or the last entry when r is past the palette.
     */
    private static void drawBitmap(byte[] bitmapData, Graphics g, int height, int x, int y, int offset, int[] palette) {
        int bytesPerRow = (height - 1) / 8 + 1;
        int row = 0;
        while (row < height) {
            int col = 0;
            while (col < bytesPerRow) {
                for (int bitPos = 0; bitPos < 8; ++bitPos) {
                    // Shift binds tighter than &, so this tests bit 7 - bitPos of the byte.
                    if ((bitmapData[row * bytesPerRow + offset + col] & 128 >> bitPos) == 0) continue;
                    g.setColor(row < palette.length ? palette[row] : palette[palette.length - 1]);
                    g.fillRect(col * 8 + x + bitPos, y + row, 1, 1);
                }
                ++col;
            }
            ++row;
        }
    }

    /**
     * Opens mode 4: a centred column of labels with selected as the starting choice. Layout slot 0
     * is the selection, 1 and 2 the pager origin, 3 the widest label plus 4, 4 the column x and 5
     * the top of the first row.
     */
    public static void openMenu(String[] labelsArray, int selected, int height) {
        mode = 4;
        listId = 0;
        layout = new short[6];
        layout[3] = 0;
        labels = labelsArray;
        int count = labelsArray == null ? 0 : labels.length;
        // Rows are lineHeight + 6 apart, the same step paint uses for mode 4.
        int rowHeight = ArrayUtil.lineHeight + 6;
        for (int i = 0; i < count; i++) {
            int textWidth = ArrayUtil.textWidth(labels[i]);
            if (layout[3] < textWidth + 4) layout[3] = (short) (textWidth + 4);
        }
        panels = new TextPager[1];
        panels[0] = new TextPager(0, 192, 0x0, 16259353, 0xff000000, -12224103, 5);
        if (panels[0] != null) {
            panels[0].setText("", false);
            layout[0] = (short) selected;
            layout[1] = (short) (240 - panels[0].contentWidth >> 1);
            // Centres all rows vertically; with lineHeight 14 and 3 labels, (300 - 60) / 2 = 120.
            layout[2] = (short) (300 - rowHeight * labels.length >> 1);
            layout[4] = (short) (240 - layout[3] >> 1);
            layout[5] = layout[2];
        }
    }

    /**
     * Always draws frame 4 of dialogA action 1 at the fixed point (223, 5).
     */
    public static void drawMiniIcon(Graphics g, int w, int h, int x, int b, boolean c, boolean d) {
        GameCanvas.dialogA.setAction(1, false);
        GameCanvas.dialogA.drawFrame(g, 0xDF, 5, false, false, GameCanvas.dialogA.frameValueAt(4), 0);
    }

    /**
     * Opens mode 2: a full-width box at the bottom of the 300 px area holding a two-line
     * description pager, plus a title tab from imageName when it is non-null. Slots 0-1 are the
     * pager origin, 2-5 the box x, y, width and height, 6 the banner number and 7 the title
     * height.
     */
    public static void openImageDialog(String imageName, String description, int duration) {
        mode = 2;
        labels = new String[]{imageName};
        panels = new TextPager[1];
        int titleHeight = ArrayUtil.lineHeight + 4;
        int textHeight = ArrayUtil.lineHeight * 2 + 4;
        int totalHeight = textHeight + 16;
        // Example: lineHeight 14 gives textHeight 32, totalHeight 48 and startY 252, which puts
        // the pager at (10, 260).
        int startY = 300 - totalHeight;
        panels[0] = new TextPager(1, 220, textHeight, 0, 0xff000000, -332887, 2, 4);
        panels[0].setText(description, false);
        panels[0].enableHighlight(1);
        layout = new short[]{10, (short)(startY + 8), 0, (short)startY, 240, (short)totalHeight, (short)duration, (short)titleHeight};
        // A non-negative duration loads /h/<duration>.png into GameCanvas.banner, and paint then
        // draws the overlay; a negative one skips both.
        if (layout[6] >= 0) GameCanvas.banner = GameCanvas.loadImage(new StringBuffer().append("/h/").append(layout[6]).append(".png").toString());
    }

    /**
     * Opens mode 1 with a pager of the given size and text color at (x, y); the initial slot
     * values are replaced right after.
     */
    public static void openTextPanel(String line1, String text, int x, int y, int width, int height, int color, boolean flag) {
        mode = 1;
        labels = new String[]{null};
        panels = new TextPager[1];
        panels[0] = new TextPager(2, width, height, color, 0xff000000, 16444329, 0);
        panels[0].setText(text, false);
        panels[0].needsScrollbar = false;
        layout = new short[]{0, 0x38};
        layout[0] = (short) x;
        layout[1] = (short) y;
    }

    /**
     * Maps a color, alpha ignored, to the colorMode number that drawShortGlyphs takes. Each listed
     * color maps to 1, 5 or 4; 0 and any unlisted color map to 3, the all-zero palette.
     */
    public static int colorToIndex(int color) {
        color &= 16777215;
        if (color == 0) return 3;
        if (color == 16777159
             || color == 15896064
             || color == 10347310
             || color == 16757032
        ) return 1;
        if (color == 0) return 2;
        if (color == 16259353
             || color == 16711680
             || color == 16711878
        ) return 5;
        if (color == 10104319
             || color == 9699570
        ) return 4;
        return 3;
    }

    /**
     * Opens mode 0: a framed message centred horizontally at y 170 that closes on its own after a
     * countdown.
     */
    public static void openStatusDialog(String text, int duration) {
        mode = 0;
        panels = new TextPager[1];
        panels[0] = new TextPager(1, 230, 200, -16777216, -16777216, -3874, 3);
        panels[0].setText(text, false);
        // Slot 2 is the countdown. updateInput decrements it on each call and closes the dialog
        // when it goes below 0, so 100 closes on the 101st call unless key mask 65568 comes first.
        layout = new short[]{120, 170, 100};
        layout[0] = (short) (240 - panels[0].contentWidth >> 1);
        layout[2] = 100;
    }

    /**
     * Draws 8 bars centred on x 120. Bar i is 2i+2 px tall, and all bottoms sit level at baseY +
     * 2, so the bars rise to the right. Example: style 0 gives 10 px bars, totalWidth 12*8 - 2 =
     * 94 and startX 73.
     */
    public static void drawVolumeBars(Graphics g, int x, int y, int style) {
        int barWidth = (style == 0 ? 10 : 3);
        int barSpacing = 2;
        int totalWidth = (barWidth + barSpacing) * 8 - barSpacing;
        int startX = 120 - (totalWidth >> 1);
        int baseY = y + 2 + 14;
        for (int i = 0; i < 8; ++i) {
            // GameCanvas.musicVolume bars are lit.
            if (i < GameCanvas.musicVolume) g.setColor(13578260);
            else g.setColor(5066057);
            g.fillRect(startX + (barWidth + barSpacing) * i, baseY - i * 2, barWidth, i * 2 + 2);
        }
        // Style 0 adds dialogC action 3 at both ends, mirrored on the right.
        if (style == 0) {
            GameCanvas.dialogC.setAction(3, false);
            GameCanvas.dialogC.drawFrame(g, startX - 2, baseY - 5, false, false, GameCanvas.dialogC.frameId, 0);
            GameCanvas.dialogC.drawFrame(g, startX + totalWidth + 2, baseY - 5, true, false, GameCanvas.dialogC.frameId, 0);
        }
    }

    /**
     * Draws the stored frame value of dialogA action 1 at x, and a mirrored copy at x + w + 2.
     */
    public static void drawCounterBox(Graphics g, int x, int y, int w, int h, int value) {
        GameCanvas.dialogA.setAction(1, false);
        GameCanvas.dialogA.drawFrame(g, x, y, false, false, GameCanvas.dialogA.frameValueAt(value), 0);
        GameCanvas.dialogA.drawFrame(g, x + w + 2, y, true, false, GameCanvas.dialogA.frameValueAt(value), 0);
    }

    /**
     * Sets the clip to the rectangle first. The two stroke rects, offset by one pixel, leave the
     * four corner pixels unpainted, and the fill then covers the inside 1 px in, giving a 1 px
     * border with clipped corners.
     */
    public static void drawOutlinedRect(Graphics g, int x, int y, int w, int h, int strokeColor, int fillColor) {
        Assets.setClip(g, x, y, w, h);
        g.setColor(strokeColor);
        g.fillRect(x, y + 1, w, h - 2);
        g.fillRect(x + 1, y, w - 2, h);
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * Ends any dialog; listId, scrollOffset and pos keep their values until the next open or key.
     */
    public static void reset() {
        mode = -1;
        labels = null;
        panels = null;
        layout = null;
    }

    /**
     * Reads three tables from /fst.hy in a fixed order that must match the file: the group count
     * with each group's size and values, then the ref count and values, then the attr count and
     * values. An IOException propagates to the caller.
     */
    private void loadTileTables() throws IOException {
        InputStream in = MIDPHelper.o("/fst.hy");
        DataInputStream dis = new DataInputStream(in);
        short groupCount = GameCanvas.readCompactShort(dis);
        tileGroups = new short[groupCount][];
        for (int i = 0; i < groupCount; ++i) {
            short groupSize = GameCanvas.readCompactShort(dis);
            // A size of 0 or less leaves that group null and reads no values for it.
            if (groupSize <= 0) continue;
            tileGroups[i] = new short[groupSize];
            for (int j = 0; j < groupSize; ++j) tileGroups[i][j] = GameCanvas.readCompactShort(dis);
        }
        short refCount = GameCanvas.readCompactShort(dis);
        tileRefs = new short[refCount];
        for (int k = 0; k < refCount; ++k) tileRefs[k] = GameCanvas.readCompactShort(dis);
        short attrCount = GameCanvas.readCompactShort(dis);
        tileAttrs = new short[attrCount];
        for (int k = 0; k < attrCount; ++k) tileAttrs[k] = GameCanvas.readCompactShort(dis);
        dis.close();
    }

    /**
     * Places dialogE action 1, stored frame anim, at the four corners of the box, mirrored per
     * corner.
     */
    private void drawCorners(Graphics g, int x, int y, int w, int h, int reserved, int anim) {
        drawItemIcon(g, x, y, 1, anim, false, false);
        drawItemIcon(g, x + w, y, 1, anim, true, false);
        drawItemIcon(g, x, y + h, 1, anim, false, true);
        drawItemIcon(g, x + w, y + h, 1, anim, true, true);
    }

    public static void drawFlagIcon(Graphics g, int x, int y, int frameIdx) {
        GameCanvas.dialogE.setAction(2, false);
        GameCanvas.dialogE.drawFrame(g, x, y, false, false, GameCanvas.dialogE.frameValueAt(frameIdx), 0);
    }

    /**
     * Draws the current dialogE action 5 frame at the four corners of a w by h box, mirrored per
     * corner.
     */
    public static void drawArrowPad(Graphics g, int x, int y, int w, int h) {
        GameCanvas.dialogE.setAction(5, false);
        GameCanvas.dialogE.drawFrame(g, x, y, false, false, GameCanvas.dialogE.frameId, 0);
        GameCanvas.dialogE.drawFrame(g, x + w, y, true, false, GameCanvas.dialogE.frameId, 0);
        GameCanvas.dialogE.drawFrame(g, x, y + h, false, true, GameCanvas.dialogE.frameId, 0);
        GameCanvas.dialogE.drawFrame(g, x + w, y + h, true, true, GameCanvas.dialogE.frameId, 0);
    }

    /**
     * Always draws stored frame 3 of dialogE action 3 at the fixed point (92, 218).
     */
    public static void drawBadge(Graphics g, int x, int y) {
        GameCanvas.dialogE.setAction(3, false);
        GameCanvas.dialogE.drawFrame(g, 92, 218, false, false, GameCanvas.dialogE.frameValueAt(3), 0);
    }

    /**
     * Draws dialogA action frameIdx at the fixed point (120, 150), clears actionDone, then
     * advances; drawSplash sets the same kind of flag instead.
     */
    public static void drawTimer(Graphics g, int x, int y, int frameIdx) {
        GameCanvas.dialogA.setAction(frameIdx, false);
        GameCanvas.dialogA.drawFrame(g, 120, 150, false, false, GameCanvas.dialogA.frameId, 0);
        GameCanvas.dialogA.actionDone = false;
        GameCanvas.dialogA.advanceFrame();
    }

    /**
     * Same corner pattern as drawArrowPad but on dialogD, advanced once after all four corners so
     * that they share one frame.
     */
    public static void drawCheckbox(Graphics g, int x, int y, int w, int h) {
        GameCanvas.dialogD.setAction(5, false);
        GameCanvas.dialogD.drawFrame(g, x, y, false, false, GameCanvas.dialogD.frameId, 0);
        GameCanvas.dialogD.drawFrame(g, x + w, y, true, false, GameCanvas.dialogD.frameId, 0);
        GameCanvas.dialogD.drawFrame(g, x, y + h, false, true, GameCanvas.dialogD.frameId, 0);
        GameCanvas.dialogD.drawFrame(g, x + w, y + h, true, true, GameCanvas.dialogD.frameId, 0);
        GameCanvas.dialogD.advanceFrame();
    }

    /**
     * Draws value from a digit strip by shifting the strip left by cell * cellWidth and clipping
     * to one cell; cells 0 to 9 hold digits and 10 to 13 hold extra symbols. fontSize picks the
     * strip and metrics, and strips 2 and 3 are loaded and cached on first use. Any other
     * fontSize, or a missing strip, draws nothing.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, int fontSize, int align) {
        Bitmap strip;
        int glyphWidth;
        int glyphHeight;
        // width of one digit cell in the font strip
        int cellWidth = 0;
        switch (fontSize) {
            case 0:
                strip = GameCanvas.getInstance().digitImages[fontSize];
                glyphWidth = 5;
                glyphHeight = 7;
                cellWidth = 5;
                break;
            case 1:
                strip = GameCanvas.getInstance().digitImages[fontSize];
                glyphWidth = 10;
                glyphHeight = 17;
                cellWidth = 10;
                break;
            case 2:
                strip = GameCanvas.getInstance().digitImages[fontSize] == null
                     ? (GameCanvas.getInstance().digitImages[fontSize] = GameCanvas.loadImage("/num_mid.png"))
                     : GameCanvas.getInstance().digitImages[fontSize];
                glyphWidth = 5;
                glyphHeight = 8;
                cellWidth = 6;
                break;
            case 3:
                strip = GameCanvas.getInstance().digitImages[fontSize] == null
                     ? (GameCanvas.getInstance().digitImages[fontSize] = GameCanvas.loadImage("/num_big.png"))
                     : GameCanvas.getInstance().digitImages[fontSize];
                glyphWidth = 16;
                glyphHeight = 26;
                cellWidth = 18;
                break;
            case 4:
                strip = GameCanvas.getInstance().digitImages[fontSize];
                glyphWidth = 8;
                glyphHeight = 20;
                cellWidth = 10;
                break;
            default:
                strip = null;
                glyphWidth = 0;
                glyphHeight = 0;
        }
        if (strip == null) return;
        // length is one less than the character count of value; 305 gives 2.
        numberBuilder.append(value);
        int length = numberBuilder.length() - 1;
        numberBuilder.setLength(0);
        // Aligns 0, 2, 5, 7 and 8 draw the digits left to right from x, and align 6 draws one
        // symbol. Every other value right-aligns the digits so that they end at x.
        if (align == 8 ||
            align == 0 ||
            align == 2 ||
            align == 5 ||
            align == 7
        ) {
            // Aligns 2 and 8 put symbol cell 10 or 11 before the digits, 5 puts cell 11 just after
            // them, and 7 shifts x left by half the width counted in cells.
            if (align == 2) {
                g.setClipArea(x, y, cellWidth, glyphHeight);
                g.drawImage(strip, x - cellWidth * 0xA, y, 20);
                x += glyphWidth;
            } else if (align == 5) {
                g.setClipArea(x - 1 + (length + 1) * glyphWidth, y, cellWidth, glyphHeight);
                g.drawImage(strip, x - 1 + (length + 1) * glyphWidth - cellWidth * 0xB, y, 20);
            } else if (align == 7) {
                x -= (length + 1) * cellWidth / 2;
            } else if (align == 8) {
                g.setClipArea(x, y, cellWidth, glyphHeight);
                g.drawImage(strip, x - cellWidth * 0xB, y, 20);
                x += glyphWidth;
            }
            int i = length;
            while (i >= 0) {
                g.setClipArea((length - i) * glyphWidth + x, y, cellWidth, glyphHeight);
                // Digit i, counted from the right, is value % 10^(i+1) / 10^i, placed at (length -
                // i) * glyphWidth. Example: for 305, i = 2 gives 3 at x and i = 0 gives 5 at x + 2
                // * glyphWidth. Digits step by glyphWidth while each clip is cellWidth wide.
                g.drawImage(strip, (length - i) * glyphWidth + x - value % power(10, i + 1) / power(10, i) * cellWidth, y, 20);
                --i;
            }
        } else if (align == 6) {
            g.setClipArea(x, y, cellWidth, glyphHeight);
            // Only 10, 11 and 12 draw anything here, using cells 13, 12 and 11.
            if (value == 11) {
                g.drawImage(strip, x - cellWidth * 12, y, 20);
            } else if (value == 10) {
                g.drawImage(strip, x - cellWidth * 13, y, 20);
            } else if (value == 12) {
                g.drawImage(strip, x - cellWidth * 11, y, 20);
            }
        } else {
            if (align == 3) {
                // Align 3 steps x back by one glyph and draws symbol cell 10 there, so the digits
                // end just before it.
                g.setClipArea(x -= glyphWidth, y, cellWidth, glyphHeight);
                g.drawImage(strip, x - cellWidth * 0xA, y, 20);
            }
            // Example: 42 at fontSize 0 gives length 1 and digitsX = x - 10, drawing 4 at digitsX
            // and 2 at digitsX + 5.
            int digitsX = x - (length + 1) * glyphWidth;
            int i = 0;
            while (i < length + 1) {
                g.setClipArea((length - i) * glyphWidth + digitsX, y, cellWidth, glyphHeight);
                g.drawImage(strip, (length - i) * glyphWidth + digitsX - value % power(10, i + 1) / power(10, i) * cellWidth, y, 20);
                ++i;
            }
            if (align == 4) {
                // Align 4 adds symbol cell 11 one cell to the left of the first digit.
                g.setClipArea(digitsX -= cellWidth, y, cellWidth, glyphHeight);
                g.drawImage(strip, digitsX - cellWidth * 11, y, 20);
            }
        }
    }

    /**
     * Draws dialogB action 4 at the fixed point (120, 150), sets actionDone, then advances.
     */
    public static void drawSplash(Graphics g, int x, int y) {
        GameCanvas.dialogB.setAction(4, false);
        GameCanvas.dialogB.drawFrame(g, 120, 150, false, false, GameCanvas.dialogB.frameId, 0);
        GameCanvas.dialogB.actionDone = true;
        GameCanvas.dialogB.advanceFrame();
    }

    /**
     * Draws stored frame iconType of dialogE action 0.
     */
    public static void drawIconFrame(Graphics g, int x, int y, int iconType) {
        GameCanvas.dialogE.setAction(0, false);
        GameCanvas.dialogE.drawFrame(g, x, y, false, false, GameCanvas.dialogE.frameValueAt(iconType), 0);
    }

    /**
     * Places a glyph string in a box. Bit 4 of textAlign aligns left, else bit 8 aligns right,
     * else it is centred; bit 0x10 aligns top, else 0x20 aligns bottom using the 12 px glyph
     * height, else it is centred. Example: with boxW 100, a 40 px string starts at left + 30.
     */
    public final void drawTextAligned(Graphics g, short[] textData, int colorMode, int left, int top, int boxW, int boxH, int textAlign, boolean highlighted) {
        int x = 0;
        int width = ArrayUtil.glyphsWidth(textData);
        if ((textAlign & 4) != 0) x = left;
        else if ((textAlign & 8) != 0) x = left + boxW - width;
        else x = left + (boxW - width >> 1);
        int baseY = 0;
        if ((textAlign & 0x10) != 0) baseY = top;
        else if ((textAlign & 0x20) != 0) baseY = top + boxH - 12;
        else baseY = top + (boxH - 12 >> 1);
        drawShortGlyphs(g, textData, x, baseY, colorMode, highlighted);
    }

    /**
     * Draws a header of two 9-row, 16 px wide blocks taken from bytes 0 and 18, the second 8 px to
     * the right of the first. Then each full 28-byte block after byte 36 becomes a 14-row line,
     * stacked 14 px apart from y + 9. paletteMode 0 is white, 1 highlight and others default.
     */
    public final void drawTileMap(byte[] tileLayout, Graphics g, int cols, int x, int y, int paletteMode, int tileWidth) {
        int[] currentPalette;
        if (paletteMode == 0) {
            currentPalette = paletteWhite;
        } else if (paletteMode == 1) {
            currentPalette = paletteHighlight;
        } else {
            currentPalette = paletteDefault;
        }
        // two 9-row header blocks side by side
        for (int col = 0; col < 2; col++) {
            drawBitmap(tileLayout, g, 9, x + col * 8, y, col * 18, currentPalette);
        }
        int lineY = y + 9;
        // Leftover bytes short of a full line are not drawn; 92 bytes give (92 - 36) / 28 = 2
        // lines.
        int lineCount = (tileLayout.length - 36) / 28;
        for (int line = 0; line < lineCount; ++line) {
            drawBitmap(tileLayout, g, 14, x, lineY + line * 14, line * 28 + 36, currentPalette);
        }
    }

    /**
     * The same line drawing as drawTileMap without the header: each 28 bytes of rowBytes become
     * one 14-row line.
     */
    public final void drawTileRow(byte[] rowBytes, Graphics g, int index, int startX, int startY, int paletteMode, int bytesPerRow) {
        int[] paletteData = paletteMode == 0 ? paletteWhite : paletteMode == 1 ? paletteHighlight : paletteDefault;
        int lineCount = rowBytes.length / 28;
        int line = 0;
        while (line < lineCount) {
            drawBitmap(rowBytes, g, 14, startX, startY + line * 14, line * 28, paletteData);
            ++line;
        }
    }

    /**
     * Draws a framed panel in one of seven styles after clipping to it. Styles 0 to 3 fill the
     * inside with fillColor made opaque, or with the style's default when fillColor is -1, then
     * draw nested outlines. Style 4 fills with fillColor as given, and styles 5 and 6 build the
     * frame from drawOutlinedRect and sprites.
     */
    public final void drawPanelStyle(Graphics g, int strokeStyle, int x, int y, int width, int height, int fillColor) {
        Assets.setClip(g, x, y, width, height);
        if (strokeStyle == 0) {
            // The outlines at 0 and 2 px in share one color, and the one between them uses
            // another.
            ArrayUtil.fillRect(g, x + 1, y + 1, width - 2, height - 2, 0xff000000 | (fillColor == -1 ? 16444329 : fillColor));
            g.setColor(276534);
            g.drawRect(x, y, width - 1, height - 1);
            g.drawRect(x + 2, y + 2, width - 5, height - 5);
            g.setColor(9756396);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
        } else if (strokeStyle == 1) {
            ArrayUtil.fillRect(g, x + 1, y + 1, width - 2, height - 2, 0xff000000 | (fillColor == -1 ? 16773342 : fillColor));
            g.setColor(1315860);
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(13731859);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
            g.setColor(9124109);
            g.drawRect(x + 2, y + 2, width - 5, height - 5);
            g.drawRect(x + 4, y + 4, width - 9, height - 9);
            g.setColor(15524917);
            g.drawRect(x + 3, y + 3, width - 7, height - 7);
        } else if (strokeStyle == 2) {
            ArrayUtil.fillRect(g, x + 1, y + 1, width - 2, height - 2, 0xff000000 | (fillColor == -1 ? 16444329 : fillColor));
            g.setColor(657930);
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(13855750);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
            g.setColor(8795392);
            g.drawRect(x + 2, y + 2, width - 5, height - 5);
        } else if (strokeStyle == 3) {
            ArrayUtil.fillRect(g, x + 2, y + 2, width - 4, height - 4, 0xff000000 | (fillColor == -1 ? 16444329 : fillColor));
            g.setColor(4784128);
            g.drawRect(x, y, width - 1, height - 1);
            g.drawRect(x + 2, y + 2, width - 5, height - 5);
            g.setColor(10849900);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
        } else if (strokeStyle == 4) {
            ArrayUtil.fillRect(g, x + 2, y + 2, width - 4, height - 4, fillColor | 0xff000000);
            drawOutlinedRect(g, x, y, width, height, 0, 16777215);
            drawOutlinedRect(g, x + 2, y + 2, width - 4, height - 4, 0, 5309955);
        } else if (strokeStyle == 5) {
            drawOutlinedRect(g, x, y, width, height, 0, 12478016);
            drawOutlinedRect(g, x + 2, y + 2, width - 4, height - 4, 8664064, 11901539);
            drawOutlinedRect(g, x + 4, y + 4, width - 8, height - 8, 14602157, 14602157);
            // Style 5 adds dialogE action 1, stored frame 2, at the corners.
            drawCorners(g, x, y, width, height, 1, 2);
        } else if (strokeStyle == 6) {
            // Style 6 draws a box 4 px wider than width, then two 76 by 25 boxes at x 84, each
            // centred vertically in its half of height. Example: height 100 gives (50 - 25) / 2 =
            // 12, so the boxes start at y + 13 and y + 63.
            drawOutlinedRect(g, x, y - 1, width + 4, height + 2, 16768651, 0);
            drawOutlinedRect(g, x, y, width + 4, height, 0, 0);
            drawCounterBox(g, x, y, width + 2, 1, 2);
            drawOutlinedRect(g, 0x54, ((height >> 1) - 25 >> 1) + y + 1, 0x4c, 0x19, 16768651, 0);
            drawOutlinedRect(g, 0x54, (height >> 1) + y + ((height >> 1) - 25 >> 1) + 1, 0x4c, 0x19, 16768651, 0);
        }
    }

    /**
     * Reads /mf.hy: a frame count, then that many sizes, then the frames' bytes back to back. If
     * any read fails, the exception is dropped, and frameData keeps whatever had been read up to
     * that point.
     */
    public final void loadFrameData() {
        try {
            InputStream in = MIDPHelper.o("/mf.hy");
            DataInputStream dis = new DataInputStream(in);
            short frameCount = dis.readShort();
            int[] frameSizes = new int[frameCount];
            frameData = new byte[frameCount][];
            for (int i = 0; i < frameCount; ++i) {
                frameSizes[i] = dis.readShort();
            }
            for (int i = 0; i < frameCount; ++i) {
                frameData[i] = new byte[frameSizes[i]];
                dis.readFully(frameData[i], 0, frameData[i].length);
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    public final void releaseFrameData() {
        frameData = null;
    }

    /**
     * Runs one step of the active dialog. In modes 4 and 5 it returns the selected index as it was
     * before this call's key handling; in every other mode it returns -1. Each branch acts on at
     * most one key action per call.
     */
    public final short updateInput() {
        short selection = -1;
        switch (mode) {
            case 0:
                // Mode 0 counts down once per call and closes on its key mask, or when the count
                // drops below 0, clearing the menu and battle flags.
                layout[2]--;
                if (GameCanvas.consumeKey(65568) || layout[2] < 0) {
                    GameCanvas.resetInputFlags();
                    GameCanvas.inMenuFlag = false;
                    GameCanvas.battleLocked = false;
                    DialogPanel.reset();
                }
                break;
            // Modes 1, 3 and 6 only step the pager; updateInput never ends them.
            case 1:
                panels[0].stepScroll();
                break;
            case 6:
                panels[0].stepScroll();
                break;
            case 2:
                // Mode 2 closes once stepScroll reports true. Slide offsets -300 and -101 clear
                // both flags and, when payFailed is set, clear it and call refreshCanvas; any
                // other offset clears only inMenuFlag.
                if (panels[0].stepScroll()) {
                    GameCanvas.resetInputFlags();
                    DialogPanel.reset();
                    if (GameCanvas.slideOffset == -300 || GameCanvas.slideOffset == -101) {
                        GameCanvas.inMenuFlag = false;
                        GameCanvas.battleLocked = false;
                        if (GameCanvas.payFailed) {
                            GameCanvas.payFailed = false;
                            host.refreshCanvas();
                        }
                    } else {
                        GameCanvas.inMenuFlag = false;
                    }
                }
                break;
            case 3:
                panels[0].stepScroll();
                break;
            case 4:
                selection = layout[0];
                // In mode 4, the first mask moves the selection back and the second moves it
                // forward, each wrapping around the list. A confirm passes the selection to
                // PromoDialog.selectPromo and closes, and 262144 dismisses and closes.
                if (GameCanvas.consumeKey(16388)) {
                    layout[0]--;
                    if (layout[0] < 0) layout[0] = (short) (labels.length - 1);
                    break;
                }
                if (GameCanvas.consumeKey(33024)) {
                    layout[0]++;
                    if (layout[0] >= labels.length) layout[0] = (short) 0;
                    break;
                }
                if (GameCanvas.consumeKey(65568) || GameCanvas.consumeKey(131072)) {
                    GameCanvas.resetInputFlags();
                    PromoDialog.selectPromo(layout[0]);
                    DialogPanel.reset();
                } else if (GameCanvas.consumeKey(262144)) {
                    PromoDialog.dismiss();
                    DialogPanel.reset();
                }
                break;
            case 5:
                selection = layout[0];
                // Moving back keeps pos equal to the selection times the row step. From item 0 in
                // a 6-item list, pos wraps to 168 - 28 = 140, the selection to 5, and the first
                // visible row to 5 - 3 = 2, so the last item sits in the bottom row.
                if (GameCanvas.consumeKey(16388)) {
                    if (labels != null) {
                        pos -= layout[13];
                        if (pos < 0) pos = layout[12] - layout[13];
                        layout[0]--;
                        if (layout[0] < 0) {
                            layout[0] = (short) (labels.length - 1);
                            layout[15] = (short) (layout[0] - (layout[14] - 1));
                        }
                        // If the new selection is above the window, the window is moved to start
                        // at it.
                        if (layout[0] >= 0 && layout[0] < layout[15]) {
                            layout[15] = layout[0];
                            if (layout[15] < 0) layout[15] = 0;
                        }
                        scrollOffset = 0;
                    }
                    break;
                }
                if (GameCanvas.consumeKey(33024)) {
                    if (labels != null) {
                        // When moving forward past the end, pos and the selection return to 0 and
                        // the window goes back to the top. From item 3 with the window at 0,
                        // selection 4 makes 4 - 0 > 3 true, so the window starts at 1.
                        pos += layout[13];
                        if (pos + layout[13] > layout[12]) pos = 0;
                        layout[0]++;
                        if (layout[0] >= labels.length) {
                            layout[0] = (short) 0;
                            layout[15] = (short) 0;
                        }
                        if (layout[0] - layout[15] > layout[14] - 1) layout[15] = (short) (layout[0] - (layout[14] - 1));
                        scrollOffset = 0;
                    }
                    break;
                }
                // Confirm hands listId and the selection to the active scene, and the dialog is
                // not reset here. The last mask calls the scene's cancel.
                if (GameCanvas.consumeKey(65568) || GameCanvas.consumeKey(131072)) {
                    GameCanvas.resetInputFlags();
                    host.activeScene.onMenuSelect(listId, layout[0]);
                } else if (GameCanvas.consumeKey(262144)) {
                    GameCanvas.resetInputFlags();
                    host.activeScene.cancel();
                }
                break;
            default:
                break;
        }
        return selection;
    }

    /**
     * Loads the glyph bitmaps from /fd.hy, an unsigned glyph count followed by 24 bytes per glyph,
     * and then the tile tables. Any exception is dropped, and a failure in the first part skips
     * loadTileTables.
     */
    public final void loadMapData() {
        try {
            InputStream stream = MIDPHelper.o("/fd.hy");
            DataInputStream dis = new DataInputStream(stream);
            int numTiles = GameCanvas.readUnsignedShort(dis);
            tileData = new byte[numTiles * 24];
            dis.readFully(tileData);
            dis.close();
            loadTileTables();
        } catch (Exception e) {
        }
    }

    /**
     * Draws the four quick slots of row rowIndex, 24 px apart, from PlayerState.slotState entries
     * of the form {type, value}. Type 2 is an item and type 1 a skill; other types draw nothing.
     */
    public final void drawMenuItems(Graphics g, int baseX, int baseY, int rowIndex) {
        Assets.clipScreen(g);
        for (int col = 0; col < 4; col++) {
            int[] slotInfo = PlayerState.slotState[rowIndex * 4 + col];
            int type = slotInfo[0];
            int value = slotInfo[1];
            if (type == 2) {
                // A type-2 slot whose item no longer exists is changed to type 0 in the shared
                // state and skipped.
                if (GameCanvas.gameState.getItemSlot(value) == null) {
                    slotInfo[0] = 0;
                    continue;
                }
                host.drawSlot(g, GameCanvas.gameState.getItemSlot(value).iconId, baseX + 12 + col * 24, baseY - 18, GameCanvas.gameState.getItemSlot(value).type);
                // Items show the battle progress ring unless BattleData.hidden is set, in which
                // case they show the item count in digit font 0.
                if (!BattleData.hidden) {
                    drawProgressRing(g, baseX + 12 + col * 24, baseY - 6, BattleData.progress, BattleData.total);
                } else {
                    drawNumber(g, GameCanvas.gameState.getItemSlot(value).count, baseX + 12 + col * 24, baseY - 18, 0, 0);
                }
                continue;
            }
            if (type != 1 || PlayerState.slotState[type][0] == 0) continue;
            host.drawSlot(g, GameCanvas.gameState.skillList[value].iconColumn, baseX + 12 + col * 24, baseY - 18, 5);
            // A skill shows its cooldown ring, elapsed over cooldownLimit, only while it is not
            // ready.
            if (GameCanvas.gameState.skillList[value].ready) continue;
            drawProgressRing(g, baseX + 12 + col * 24, baseY - 6, GameCanvas.gameState.skillList[value].elapsed, GameCanvas.gameState.skillList[value].cooldownLimit);
        }
    }

    /**
     * Draws two nested outlined rectangles, the inner one 2 px in, then dialogE action 1, stored
     * frame 3, at the corners.
     */
    public final void drawBevelBox(Graphics g, int x, int y, int w, int h, int strokeColor) {
        drawOutlinedRect(g, x, y, w, h, 4849664, 12478016);
        drawOutlinedRect(g, x + 2, y + 2, w - 4, h - 4, 4849664, 16772013);
        drawCorners(g, x, y, w, h, 1, 3);
    }

    /**
     * Positions a table row of glyphs assuming 12 px per glyph. alignMode 17 centres on centerX,
     * 24 ends at centerX, 3 centres and raises by 6 (half the glyph height), and others start at
     * centerX. Example: 5 glyphs are 60 px wide, so mode 17 starts 30 px to the left. colorMode 3
     * gives every pixel color 0, and a negative index draws nothing.
     */
    public final void drawGlyphCentered(Graphics g, int index, int centerX, int centerY, int offsetX, int alignMode) {
        if (index < 0) return;
        short[] rowData = GameCanvas.getTableRow(index);
        int rowLength = GameCanvas.getTableRow(index).length;
        int drawX = centerX;
        if (alignMode == 17) {
            drawX = centerX - ((rowLength - 1) * 0 + rowLength * 12 >> 1);
        } else if (alignMode == 24) {
            drawX = centerX - ((rowLength - 1) * 0 + rowLength * 12);
        } else if (alignMode == 3) {
            centerY -= 6;
            drawX = centerX - ((rowLength - 1) * 0 + rowLength * 12 >> 1);
        }
        Assets.clipScreen(g);
        drawShortGlyphs(g, rowData, drawX, centerY, 3, true);
    }

    /**
     * Draws table row index at (x, y) in colorMode 3 with the full screen as clip; a negative
     * index draws nothing.
     */
    public final void drawGlyphStringAt(Graphics g, int index, int baseX, int x, int y, int width, int height) {
        if (index < 0) return;
        short[] glyphs = GameCanvas.getTableRow(index);
        GameCanvas.getTableRow(index);
        Assets.clipScreen(g);
        drawShortGlyphs(g, glyphs, x, y, 3, true);
    }

    /**
     * Input runs before paint, so a dialog closed by updateInput draws nothing in the same call.
     */
    public final void frame(Graphics g) {
        updateInput();
        paint(g);
    }

    /**
     * Draws the active dialog by mode from the slots its open method filled.
     */
    public final void paint(Graphics g) {
        switch (mode) {
            case 0:
                // Mode 0 frames the pager with style 1, reaching 10 px beyond the text on each
                // side.
                drawPanelStyle(g, 1, layout[0] - 10, layout[1] - 10, panels[0].contentWidth + 20, panels[0].visibleHeight + 20, -1);
                Assets.clipScreen(g);
                panels[0].draw(g, layout[0], layout[1]);
                break;
            case 1:
            case 3:
                panels[0].draw(g, layout[0], layout[1]);
                break;
            case 6:
                // With openInfoDialog's slots, this frame covers the area from (0, -1), 240 wide
                // and 302 tall.
                drawPanelStyle(g, 2, layout[2] - 10, layout[3] - 20, layout[4] + 20, layout[5] + 40, 2653542);
                Assets.clipScreen(g);
                panels[0].draw(g, layout[0], layout[1]);
                break;
            case 2:
                if (labels[0] != null) {
                    Assets.clipScreen(g);
                    // The title tab is the title width plus 20, right-aligned to the box's right
                    // edge, and titleHeight + 6 tall with its bottom on the box top. For example,
                    // lineHeight 14 gives an 18 + 6 = 24 px tab at startY - 24.
                    int width = ArrayUtil.textWidth(labels[0]) + 20;
                    int left = layout[2] + layout[4] - width;
                    int top = layout[3] - layout[7] - 6;
                    drawPanelStyle(g, 2, left, top, width, layout[7] + 28 - 12 - 10, -1);
                    g.setClipArea(left, top, width, layout[7] + 28 - 12 - 10);
                    ArrayUtil.drawText(g, labels[0], 0, 0, left, top, width, layout[7] + 28 - 12 - 10, 0, 3);
                    if (layout[6] >= 0) {
                        Assets.clipScreen(g);
                        GameCanvas.drawOverlay(g, 0, layout[3] + 4, 0, 36);
                    }
                }
                drawPanelStyle(g, 2, layout[2], layout[3], layout[4], layout[5], -1);
                panels[0].draw(g, layout[0], layout[1]);
                break;
            case 4:
            case 7:
                // Modes 4 and 7 draw each label in a row of lineHeight + 6. The selected row gets
                // a highlighted box 10 px wider on each side and a different text color.
                Assets.clipScreen(g);
                panels[0].draw(g, layout[1], layout[2]);
                int lineHeight = ArrayUtil.lineHeight + 6;
                for (int i = 0; i < labels.length; ++i) {
                    int lx = layout[4];
                    int ly = layout[5] + lineHeight * i;
                    if (i == layout[0]) {
                        drawBox(g, lx - 10, ly + 1, layout[3] + 20, lineHeight - 2, true);
                    }
                    int color = i == layout[0] ? -65536 : -1;
                    ArrayUtil.drawText(g, labels[i], color, -16777216, lx, ly + 1, layout[3], lineHeight - 2, 0, 3);
                }
                break;
            case 5:
                // Mode 5 draws the frame, the title pager and only slot 14 rows, starting from the
                // row in slot 15.
                drawPanelStyle(g, 5, layout[6], layout[7], layout[8], layout[9], 12380656);
                panels[0].draw(g, layout[1], layout[2]);
                short itemHeight = layout[16];
                for (int i = layout[15]; i < layout[15] + layout[14]; ++i) {
                    int lx = layout[4];
                    int ly = layout[5] + (i - layout[15]) * itemHeight;
                    g.setClipArea(lx, ly, layout[3], itemHeight);
                    boolean needsScroll = layout[3] < ArrayUtil.textWidth(labels[i]);
                    int textOffset = 0;
                    boolean highlighted = false;
                    if (i == layout[0]) {
                        highlighted = true;
                        // A selected label wider than its row scrolls 2 px per paint. After it
                        // passes its full width, the offset jumps to minus the row width, and the
                        // text stays put until the offset exceeds 6. For example, a 100 px row
                        // waits about 53 paints at the start.
                        if (needsScroll) {
                            scrollOffset += 2;
                            if (scrollOffset > ArrayUtil.textWidth(labels[i])) {
                                scrollOffset = -layout[3];
                            }
                            textOffset = scrollOffset > 6 ? scrollOffset : 0;
                        }
                        // With fewer than 3 visible rows, only the selected row gets a box; with 3
                        // or more, every row does, highlighted only for the selection.
                        if (layout[14] < 3) {
                            drawBox(g, lx, ly + 1, layout[3], itemHeight - 2, true);
                        }
                    }
                    if (layout[14] > 2) {
                        drawBox(g, lx, ly + 1, layout[3], itemHeight - 2, highlighted);
                    }
                    g.setClipArea(lx + 4, ly, layout[3] - 8, itemHeight);
                    int color = i == layout[0] ? -881152 : -16777216;
                    ArrayUtil.drawText(g, labels[i], color, -16777216, lx + 4 - textOffset, ly + 1, layout[3] - 8, itemHeight - 2, 0, needsScroll ? 6 : 3);
                }
                // The scrollbar sits 9 px inside the frame's right edge and spans the visible
                // rows. The thumb height is the track's inner height times one row over the whole
                // list, at least 1 px, and its offset is proportional to pos. Example: 6 items
                // give a 106 px track and a 104 * 28 / 168 = 17 px thumb, and at pos 140 an offset
                // of 87 * 140 / 140 + 1 = 88.
                if (layout[10] == 1) {
                    int sx = layout[6] - 6;
                    short sy = layout[5];
                    short scrollWidth = layout[8];
                    short scrollHeight = layout[11];
                    short listHeight = layout[12];
                    short rowStep = layout[13];
                    g.setClipArea(sx, sy, scrollWidth, scrollHeight);
                    int trackX = sx + scrollWidth - 3;
                    int trackY = (sy + 3) - 1;
                    int trackHeight = scrollHeight - 4;
                    ArrayUtil.drawBorderedRect(g, trackX, sy, 3, 3, 1, borderColor);
                    ArrayUtil.drawBorderedRect(g, trackX, sy + scrollHeight - 3, 3, 3, 1, borderColor);
                    ArrayUtil.drawBorderedRect(g, trackX, trackY, 3, trackHeight, 1, borderColor);
                    ArrayUtil.fillRect(g, trackX + 1, trackY + 1, 1, trackHeight - 2, backColor);
                    int thumbHeight = (trackHeight - 2) * rowStep / listHeight;
                    if (thumbHeight <= 0) thumbHeight = 1;
                    int thumbOffset = (trackHeight - 2 - thumbHeight) * pos / (listHeight - rowStep) + 1;
                    // Three pixels at each end form small arrow tips, pointing up at the top and
                    // down at the bottom.
                    ArrayUtil.fillRect(g, trackX + 1, sy + 0, 1, 1, cursorColor);
                    ArrayUtil.fillRect(g, trackX + 0, sy + 1, 1, 1, cursorColor);
                    ArrayUtil.fillRect(g, trackX + 2, sy + 1, 1, 1, cursorColor);
                    ArrayUtil.fillRect(g, trackX + 1, sy + scrollHeight - 1, 1, 1, cursorColor);
                    ArrayUtil.fillRect(g, trackX + 0, sy + scrollHeight - 2, 1, 1, cursorColor);
                    ArrayUtil.fillRect(g, trackX + 2, sy + scrollHeight - 2, 1, 1, cursorColor);
                    ArrayUtil.fillRect(g, trackX + 1, trackY + thumbOffset, 1, thumbHeight, cursorColor);
                }
                break;
            default:
                break;
        }
    }
}
