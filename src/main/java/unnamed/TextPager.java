/*
 * Lays out a string as lines that fit a pixel width, then scrolls and draws them with inline
 * styles. setText expands backquote escapes, wraps lines, records style runs by line and character
 * offset, and derives the heights and widths that stepScroll and draw use. stepScroll, called each
 * frame, moves the pixel offset pos by keys (mode 0), by page with a reveal highlight (mode 1) or
 * on its own (mode 2), returning true at the end. draw paints the lines visible at pos, then any
 * highlight and scrollbar. setPlaceholder must come before setText, and setText before draw.
 */
package unnamed;

import java.util.Vector;

public final class TextPager {
	private String[] lines;
	private short[][] glyphLines;
	/**
	 * Scroll offset in pixels from the top of the text; mode 2 lets it go negative so the text
	 * enters from below.
	 */
	private int pos;
	/**
	 * Pixels per line, charHeight plus lineSpacing, set by setText.
	 */
	private int lineStep;
	public int lineSpacing = 2;
	/**
	 * Height of all lines without the gap after the last one: lines * lineStep - lineSpacing.
	 */
	private int totalHeight;
	/**
	 * Height of the whole lines that fit in heightLimit, or totalHeight with layout flag 4; it is
	 * the page step in modes 0 and 1.
	 */
	private int pageHeight;
	public int backgroundColor;
	public int highlightColor;
	public int textColor;
	private int widthLimit;
	private int heightLimit;
	public int textSize = 0;
	public int fontStyle = 6;
	public int scrollMode;
	/**
	 * Set by setText when the text fits heightLimit and flag 2 is clear; it keeps mode 2 from
	 * scrolling.
	 */
	public boolean fitsWithoutScroll = false;
	public int scrollSpeed = 1;
	/**
	 * Reveal state for mode 1: [0] the row being revealed, [1] pixels revealed in that row, [2]
	 * the arrow blink counter, [3] rows per page.
	 */
	private int[] currentHighlightData;
	/**
	 * One entry per style escape: line index, character offset in that line, then text size, text
	 * color, background color and font style in force from that point.
	 */
	private int[][] styleRuns;
	public boolean needsScrollbar;
	/**
	 * Frames a scroll key has stayed down; past 5, a held key repeats every frame.
	 */
	private int holdCount = 0;
	/**
	 * Pixels of a row that the reveal highlight uncovers on each draw.
	 */
	public static final int scrollStep = GameCanvas.glyphWidth;
	public int lineWidthLimit;
	public int contentWidth;
	public int visibleHeight;
	public int scrollbarTrackColor = -10066330;
	public int scrollbarThumbColor = -5592406;
	/**
	 * Bit 0x1 narrows the width to the widest line, bit 0x2 trims visibleHeight to whole lines,
	 * bit 0x4 shows the whole text with no height limit.
	 */
	public int layoutFlags;
	public int fontId = 8;
	private short[] some_shorts;

	public String placeholderText;

	/**
	 * Frames mode 2 waits before it starts to scroll; configure sets it to 20.
	 */
	public int pauseCounter;

	public int charHeight;

	public boolean useShortText = false;
	private int highlightEnabled;
	/**
	 * Entries 0 to 3 are line up, line down, page up and page down in mode 0; entries 4 and 5 both
	 * advance in mode 1.
	 */
	public int[] keyMasks;
	private boolean firstLayout = true;

	/**
	 * Uses a line spacing of 2; no text is laid out until setText is called.
	 */
	public TextPager(int scrollMode, int maxWidth, int maxHeight, int textColor, int backgroundColor, int highlightColor, int layoutFlags) {
		keyMasks = new int[] {16388, 33024, 4112, 8256, 65568, 262144, 131072};
		configure(scrollMode, maxWidth, maxHeight, textColor, backgroundColor, highlightColor, layoutFlags, 2);
	}

	public TextPager(int scrollMode, int maxWidth, int maxHeight, int textColor, int backgroundColor, int highlightColor, int ignoredFlags, int lineSpacing) {
		keyMasks = new int[] {16388, 33024, 4112, 8256, 65568, 262144, 131072};
		// this form always uses layout flags 2
		configure(scrollMode, maxWidth, maxHeight, textColor, backgroundColor, highlightColor, 2, lineSpacing);
	}

	/**
	 * Stores the settings and empties the style runs; the heights and lines come only from
	 * setText.
	 */
	private void configure(int scrollMode, int widthLimit, int heightLimit, int textColor, int backgroundColor, int highlightColor, int layoutFlags, int lineSpacing) {
		this.scrollMode = scrollMode;
		this.widthLimit = widthLimit;
		this.heightLimit = heightLimit;
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;
		this.highlightColor = highlightColor;
		this.layoutFlags = layoutFlags;
		this.lineSpacing = lineSpacing;
		styleRuns = new int[0][];
		firstLayout = true;
		pauseCounter = 20;
	}

	/**
	 * Drops laid-out text and highlight data for the current mode, but only when such text exists;
	 * styleRuns becomes an empty array, not null, because setText and draw read its length.
	 */
	private void clearCache() {
		if (useShortText) {
			if (glyphLines != null) {
				styleRuns = null;
				styleRuns = new int[0][];
				glyphLines = null;
				currentHighlightData = null;
				some_shorts = null;
			}
		} else if (lines != null) {
			styleRuns = null;
			styleRuns = new int[0][];
			lines = null;
			currentHighlightData = null;
		}
	}

	/**
	 * Wraps character by character rather than at word breaks, measuring with fontId, and restores
	 * the previous font size at the end.
	 */
	public final void setText( String text,  boolean necessary) {
		useShortText = false;

		int prevFontId = ArrayUtil.font.getSize();
		ArrayUtil.setFontSize(fontId);

		clearCache();
		// Read after the font switch, so the line height matches fontId.
		charHeight = ArrayUtil.lineHeight;
		lineStep = charHeight + lineSpacing;

		Vector linesVector = new Vector();
		lineWidthLimit = widthLimit;
		needsScrollbar = false;
		char[] chars = text.toCharArray();
		StringBuffer buffer = new StringBuffer();
		int currentTextSize = textSize;
		int currentTextColor = textColor;
		int currentBgColor = backgroundColor;
		int currentFontStyle = fontStyle;
		for ( int i = 0; i < chars.length; ++i) {
			// Code 10, a newline, closes the current line even when it is empty.
			if (chars[i] == 10) {
				linesVector.addElement( buffer.toString());
				buffer.setLength(0);
			} else if (chars[i] == 96) {
				// a backquote starts an escape: `n newline, `t tab, `% placeholder, anything else a style change
				char nextChar = chars[i + 1];
				switch (nextChar) {
				case 'n': {
					// The backquote pair becomes one newline: the n is overwritten, the backquote
					// dropped, and i steps back so the next pass handles the newline itself. For
					// example "a`nb" becomes "a\nb".
					char[] processed = new char[chars.length - 1];
					chars[i + 1] = '\n';
					System.arraycopy( chars, 0, processed, 0, i);
					System.arraycopy( chars, i + 1, processed, i, processed.length - i);
					chars = processed;
					--i;
					continue;
				}
				// Same as `n, leaving a tab that the next pass expands to four spaces.
				case 't': {
					char[] processed = new char[chars.length - 1];
					chars[i + 1] = '\t';
					System.arraycopy( chars, 0, processed, 0, i);
					System.arraycopy( chars, i + 1, processed, i, processed.length - i);
					chars = processed;
					--i;
					continue;
				}
				case '%': {
					// Splices placeholderText over the backquote and %, and steps back so the
					// inserted text is scanned too, escapes included. With placeholder "12", "HP
					// `%!" becomes "HP 12!". placeholderText must already be set.
					char[] processed = new char[chars.length - 2 + placeholderText.length()];
					System.arraycopy( chars, 0, processed, 0, i);
					System.arraycopy( placeholderText.toCharArray(), 0, processed, i, placeholderText.length());
					System.arraycopy( chars, i + 2, processed, i + placeholderText.length(), processed.length - i - placeholderText.length());
					chars = processed;
					--i;
					continue;
				}
				default: {
					// A new run starts at the line being built and at the buffer's length, the
					// offset where the new style begins.
					int runIndex = styleRuns.length;
					int[][] oldRuns = styleRuns;
					styleRuns = new int[runIndex + 1][];
					System.arraycopy( oldRuns, 0, styleRuns, 0, runIndex);
					styleRuns[runIndex] = new int[6];
					styleRuns[runIndex][0] = linesVector.size();
					styleRuns[runIndex][1] = buffer.length();

					switch (nextChar) {
					// `s plus one letter: A, S, C or N pick a text size, L, H or R a font style;
					// all three characters are skipped.
					case 's':
						switch (chars[i + 2]) {
						case 'A':
							currentTextSize = 0x01EF;
							break;
						case 'S':
							currentTextSize = 0x0100;
							break;
						case 'C':
							currentTextSize = 0x00AA;
							break;
						case 'N':
							currentTextSize = 0x0000;
							break;
						default:
							break;
						}
						switch (chars[i + 2]) {
						case 'L':
							currentFontStyle = 6;
							break;
						case 'H':
							currentFontStyle = 3;
							break;
						case 'R':
							currentFontStyle = 10;
							break;
						case 'A':
						default:
						case 'N':
						case 'S':
						case 'C':
							break;
						}
						++i;
						++i;
						break;
					case 'c':
						// `c plus six hex digits sets the text color with full alpha, so
						// "`cFF0000" gives 0xFFFF0000; the eight characters are skipped.
						currentTextColor = Integer.valueOf( new String(chars, i + 2, 6), 16).intValue() | 0xFF000000;
						i += 7;
						break;
					case 'b':
						// `b works like `c for the background color.
						currentBgColor = Integer.valueOf( new String(chars, i + 2, 6), 16).intValue() | 0xFF000000;
						i += 7;
						break;
					case 'd':
						// `d restores all four defaults. Any other letter only records a run with
						// the current styles and is then laid out as ordinary text.
						currentTextSize = textSize;
						currentTextColor = textColor;
						currentBgColor = backgroundColor;
						currentFontStyle = fontStyle;
						++i;
						break;
					}
					styleRuns[runIndex][2] = currentTextSize;
					styleRuns[runIndex][3] = currentTextColor;
					styleRuns[runIndex][4] = currentBgColor;
					styleRuns[runIndex][5] = currentFontStyle;
					break;
				}
				}
			} else {
				// Code 9, a tab, becomes four spaces.
				if (chars[i] == 9) {
					buffer.append("    ");
				} else {
					buffer.append( chars[i]);
				}
				// When the line grows too wide, the last character is taken back and i steps back,
				// so it starts the next line. With a limit of 50, "abc" at 48 px plus "d" at 64 px
				// ends the line at "abc".
				if (ArrayUtil.textWidth( buffer.toString()) > lineWidthLimit) {
					buffer.setLength( buffer.length() - 1);
					--i;
					linesVector.addElement( buffer.toString());
					buffer.setLength(0);
				}
			}
			// text does not fit: restart the layout with room for a scrollbar
			if (scrollMode == 0 && !needsScrollbar && (layoutFlags & 4) == 0) {
				// The finished lines count with the line in the buffer, which is always added, so
				// the text overflows once they pass the limit. For example, 9 finished lines with a
				// step of 16 and spacing 2 give 10*16-2 = 158.
				int projectedHeight = (linesVector.size() + 1) * lineStep - lineSpacing;
				if (projectedHeight > heightLimit) {
					needsScrollbar = true;
					// Setting -1 restarts the loop at 0. The lines are narrowed by 5 px for the
					// bar. needsScrollbar stays true, so this restart happens at most once. The
					// styles start again from the defaults.
					i = -1;
					lineWidthLimit = widthLimit - 5;
					linesVector.removeAllElements();
					styleRuns = new int[0][];
					currentTextSize = textSize;
					currentTextColor = textColor;
					currentBgColor = backgroundColor;
					currentFontStyle = fontStyle;
				}
			}
		}

		// The last buffer is always added, so empty text gives one empty line and a trailing
		// newline gives an empty last line.
		linesVector.addElement( buffer.toString());
		lines = new String[linesVector.size()];
		linesVector.copyInto( lines);
		// For 3 lines with a step of 18 and spacing 2: 3*18-2 = 52.
		totalHeight = lines.length * lineStep - lineSpacing;
		// Flag 1 narrows lineWidthLimit to the widest line, and contentWidth adds back the 5 px
		// scrollbar when there is one.
		if ((layoutFlags & 0x1) != 0) {
			lineWidthLimit = 0;
			for (int i = 0; i < lines.length; ++i) {
				int widthOfLine = ArrayUtil.textWidth( lines[i]);
				if (widthOfLine > lineWidthLimit) {
					lineWidthLimit = widthOfLine;
				}
			}
			contentWidth = lineWidthLimit;
			if (needsScrollbar) {
				contentWidth += 5;
			}
		} else {
			contentWidth = widthLimit;
		}
		// Flag 4 makes the view as tall as the text, so there is nothing to scroll.
		if ((layoutFlags & 0x4) != 0) {
			visibleHeight = totalHeight;
			pageHeight = totalHeight;
		} else {
			// Whole lines that fit; spacing is added because the last line needs no gap.
			// heightLimit 100, spacing 2 and step 18 give 102/18 = 5 lines, 90 px.
			pageHeight = (heightLimit + lineSpacing) / lineStep * lineStep;
			if ((layoutFlags & 0x2) != 0) {
				// With flag 2 the view ends after the last whole line, 88 px in that example, or
				// shrinks to shorter text.
				visibleHeight = (totalHeight <= heightLimit) ? totalHeight : (pageHeight - lineSpacing);
			} else {
				// Without flag 2 the view keeps the full heightLimit.
				visibleHeight = heightLimit;
				if (totalHeight <= heightLimit) {
					fitsWithoutScroll = true;
				}
			}
		}

		// Every new text starts at the top.
		pos = 0;

		ArrayUtil.setFontSize(prevFontId);
	}

	/**
	 * Rows per page uses the same formula as pageHeight, so charHeight must already be set by
	 * setText; the row, width and blink entries start at 0.
	 */
	public final void enableHighlight(int totalRows) {
		highlightEnabled = 1;
		currentHighlightData = new int[4];
		currentHighlightData[3] = (heightLimit + lineSpacing) / (charHeight + lineSpacing);
	}

	/**
	 * Only stores the text; it takes effect at the next setText, where `% escapes are replaced.
	 */
	public final void setPlaceholder( String text,  boolean necessary) {
		placeholderText = text;
	}

	/**
	 * Called once per frame; returns true when there is no text or the end is reached, false
	 * otherwise.
	 */
	public final boolean stepScroll() {
		if (useShortText) {
			if (glyphLines == null || glyphLines.length == 0) {
				return true;
			}
		} else {
			if (lines == null || lines.length == 0) {
				return true;
			}
		}
		switch (scrollMode) {
		case 0:
			// A key acts once per press, or on every frame once it has been held more than 5
			// frames.
			if (holdCount > 5 && GameCanvas.isFlagSet( keyMasks[0]) || GameCanvas.consumeKey( keyMasks[0])) {
				pos -= lineStep;
			} else if (holdCount > 5 && GameCanvas.isFlagSet( keyMasks[1]) || GameCanvas.consumeKey( keyMasks[1])) {
				pos += lineStep;
			} else if (holdCount > 5 && GameCanvas.isFlagSet( keyMasks[2]) || GameCanvas.consumeKey( keyMasks[2])) {
				pos -= pageHeight;
			} else if ((holdCount > 5 && GameCanvas.isFlagSet( keyMasks[3])) || GameCanvas.consumeKey( keyMasks[3])) {
				// Page down at the bottom reports the end instead of moving.
				if (pos == totalHeight - visibleHeight) {
					return true;
				}
				pos += pageHeight;
			}
			if (GameCanvas.isFlagSet( keyMasks[0] | keyMasks[1] | keyMasks[2] | keyMasks[3])) {
				++holdCount;
			} else {
				holdCount = 0;
			}
			// Clamps pos to 0..totalHeight-visibleHeight; the lower clamp runs last, so text
			// shorter than the view stays at 0. For total 200 and visible 88, pos stops at 112.
			if (pos + visibleHeight > totalHeight) {
				pos = totalHeight - visibleHeight;
			}
			if (pos < 0) {
				pos = 0;
			}
			break;
		case 1:
			// Needs enableHighlight first. The first press finishes revealing the page; the next
			// resets the reveal and turns a page or, past the end, undoes the turn and returns
			// true. With pageHeight 90 and totalHeight 160, pos goes 0, 90, then 180 is undone.
			if (GameCanvas.consumeKey( keyMasks[4]) || GameCanvas.consumeKey( keyMasks[5])) {
				if (currentHighlightData[0] < currentHighlightData[3]) {
					currentHighlightData[0] = currentHighlightData[3];
					currentHighlightData[1] = 0;
					break;
				}
				currentHighlightData[0] = 0;
				currentHighlightData[1] = 0;
				pos += pageHeight;
				if (pos >= totalHeight) {
					pos -= pageHeight;
					return true;
				}
				break;
			}
			break;
		case 2:
			// pauseCounter is set only in configure, so the pause happens once; after a wrap the
			// text scrolls on without it.
			if (!fitsWithoutScroll) {
				if (pauseCounter > 0) {
					--pauseCounter;
				} else {
					pos += scrollSpeed;
				}
			}
			// Once the text has scrolled out, pos restarts at -visibleHeight so it enters from the
			// bottom, and the wrap is reported.
			if (pos >= totalHeight) {
				pos = -visibleHeight;
				return true;
			}
			break;
		}
		return false;
	}

	public final void draw( Graphics g, int startX, int startY) {
		int currentClipX = g.getClipX();
		int currentClipY = g.getClipY();
		int currentClipW = g.getClipWidth();
		int currentClipH = g.getClipHeight();
		// Text is clipped to lineWidthLimit, so the scrollbar drawn later lies outside this clip.
		g.setClip( startX, startY, lineWidthLimit, visibleHeight);
		int line;
		int offsetY;
		// A negative pos in mode 2 pushes the first line down by -pos pixels.
		if (scrollMode == 2 && pos < 0) {
			offsetY = -pos;
			line = 0;
		} else {
			line = pos / lineStep;
			offsetY = -pos % lineStep;
		}

		int endY;
		switch (scrollMode) {
		// Mode 1 draws down to pageHeight.
		case 1:
			endY = pageHeight;
			break;
		default:
			endY = visibleHeight;
			break;
		}

		int oldFont = ArrayUtil.font.getSize();
		ArrayUtil.setFontSize(fontId);

		if (useShortText) {
			int currentTextColor = textColor;
			int currentFontStyle = fontStyle;
			// This finds the last run on an earlier line, whose styles apply at the top. idx then
			// points at the first run that may fall on that line.
			int idx = styleRuns.length - 1;
			for (; idx >= 0; --idx) {
				if (styleRuns[idx][0] >= line) {
					continue;
				}
				currentTextColor = styleRuns[idx][3];
				currentFontStyle = styleRuns[idx][5];
				break;
			}
			idx++;

			while (line < glyphLines.length && offsetY < endY) {
				int dx = startX;
				int nextStyleIdx = idx;
				int charStart = 0;
				for (; idx < styleRuns.length; ++idx) {
					if (styleRuns[idx][0] != line) {
						continue;
					}
					short[] segment = ArrayUtil.subGlyphs(glyphLines[line], charStart, styleRuns[idx][1]);
					charStart = styleRuns[idx][1];

					GameCanvas.painter.drawTextAligned(g, segment, DialogPanel.colorToIndex( currentTextColor), dx, startY + offsetY, lineWidthLimit, charHeight, currentFontStyle, firstLayout);

					if (currentFontStyle != styleRuns[idx][5] && styleRuns[idx][5] == 10) {
						dx = startX;
					} else {
						dx += ArrayUtil.glyphsWidth(segment);
					}
					currentTextColor = styleRuns[idx][3];
					currentFontStyle = styleRuns[idx][5];
					nextStyleIdx = idx;
				}
				if (glyphLines[line] != null) {
					GameCanvas.painter.drawTextAligned(g, ArrayUtil.subGlyphs(glyphLines[line], charStart, glyphLines[line].length), DialogPanel.colorToIndex( currentTextColor), dx, startY + offsetY, lineWidthLimit, charHeight, currentFontStyle, firstLayout);
				}
				++line;
				offsetY = lineStep + offsetY;
				idx = nextStyleIdx;
			}
		} else {
			int currentTextSize = textSize;
			int currentTextColor = textColor;
			int currentBgColor = backgroundColor;
			int currentFontStyle = fontStyle;
			// Finds the style in force at the top line: the last run on an earlier line.
			int idx = styleRuns.length - 1;
			for (; idx >= 0; --idx) {
				if (styleRuns[idx][0] >= line) {
					continue;
				}
				currentTextSize = styleRuns[idx][2];
				currentTextColor = styleRuns[idx][3];
				currentBgColor = styleRuns[idx][4];
				currentFontStyle = styleRuns[idx][5];
				break;
			}
			idx++;

			String substring;
			// Runs on this line split it: text before each run's offset is drawn in the styles so
			// far, then those styles change. dx moves right by the drawn width, except that
			// switching into font style 10 returns it to startX. idx is reset to the last run
			// matched here, so the next line's scan starts from there.
			while (line < lines.length && offsetY < endY) {
				int nextStyleIdx = idx;
				int charStart = 0;
				int dx = startX;
				for (; idx < styleRuns.length; ++idx) {
					if (styleRuns[idx][0] != line) {
						continue;
					}
					substring = lines[line].substring(charStart, styleRuns[idx][1]);
					charStart = styleRuns[idx][1];

					ArrayUtil.drawText( g, substring, currentTextColor, currentBgColor, dx, startY + offsetY, lineWidthLimit, charHeight, currentTextSize, currentFontStyle);

					if (currentFontStyle != styleRuns[idx][5] && styleRuns[idx][5] == 10) {
						dx = startX;
					} else {
						dx += ArrayUtil.textWidth( substring);
					}
					currentTextSize = styleRuns[idx][2];
					currentTextColor = styleRuns[idx][3];
					currentBgColor = styleRuns[idx][4];
					currentFontStyle = styleRuns[idx][5];
					nextStyleIdx = idx;
				}
				// The rest of the line after its last run uses the latest styles.
				substring = lines[line].substring(charStart, lines[line].length());
				ArrayUtil.drawText( g, substring, currentTextColor, currentBgColor, dx, startY + offsetY, lineWidthLimit, charHeight, currentTextSize, currentFontStyle);
				offsetY = lineStep + offsetY;
				++line;
				idx = nextStyleIdx;
			}
		}

		// Covers unrevealed text with highlightColor: rows after row [0] fully, row [0] from [1]
		// pixels on, so text appears left to right by scrollStep per draw. skipRows counts the
		// rows above this page: with 5 rows per page and pos equal to one pageHeight it is 5. Rows
		// are placed at lineStep intervals from startY, not from pos.
		if (highlightEnabled == 1) {
			g.setColor(highlightColor);
			int skipRows = currentHighlightData[3] * pos / pageHeight;
			for (int row = 0; row < currentHighlightData[3]; ++row) {
				if (row > currentHighlightData[0]) {
					g.fillRect( startX, lineStep * row + startY, lineWidthLimit, charHeight + 1);
				} else if (row == currentHighlightData[0]) {
					g.fillRect( startX + currentHighlightData[1], lineStep * row + startY, lineWidthLimit - currentHighlightData[1], charHeight + 1);
					// Once the revealed width reaches the line's width, or the row lies past the
					// last line, the reveal moves to the next row.
					if (row + skipRows > lines.length - 1 || currentHighlightData[1] >= (useShortText ? ArrayUtil.glyphsWidth(glyphLines[row + skipRows]) : ArrayUtil.textWidth(lines[row + skipRows]))) {
						++currentHighlightData[0];
						currentHighlightData[1] = 0;
					} else {
						currentHighlightData[1] += scrollStep;
					}
				}
			}
			// blinking "more" arrow once the page is fully revealed
			if (currentHighlightData[0] > currentHighlightData[3] - 1) {
				g.setColor(16711680);
				// [2] counts 0 to 7 and then resets, so the arrow shows for 4 draws and hides for
				// 4.
				if (currentHighlightData[2] < 4) {
					// The arrow sits just below the bottom right corner of the text area.
					int arrowX = widthLimit + startX - 2;
					int arrowY = heightLimit + startY + 5;
					g.setClip( arrowX - 5, arrowY - 5, 10, 10);
					g.setColor(0);
					g.fillTriangle( arrowX, arrowY, arrowX - 5, arrowY - 5, arrowX + 5, arrowY - 5);
					g.setColor(16711680);
					g.fillTriangle( arrowX, arrowY - 1, arrowX - 3, arrowY - 4, arrowX + 3, arrowY - 4);
				}
				if (currentHighlightData[2] > 6) {
					currentHighlightData[2] = 0;
				} else {
					++currentHighlightData[2];
				}
			}
		}

		ArrayUtil.setFontSize(oldFont);
		// The caller's clip and font come back before the scrollbar, which is drawn outside the
		// text clip.
		g.setClip( currentClipX, currentClipY, currentClipW, currentClipH);
		if (needsScrollbar) {
			int barX = contentWidth + startX - 5;
			int barY = startY + 5 - 1;
			int barHeight = visibleHeight - 8;
			ArrayUtil.drawBorderedRect( g, barX, startY, 5, 5, 1, scrollbarTrackColor);
			ArrayUtil.drawBorderedRect( g, barX, visibleHeight + startY - 5, 5, 5, 1, scrollbarTrackColor);
			ArrayUtil.drawBorderedRect( g, barX, barY, 5, barHeight, 1, scrollbarTrackColor);
			int knobAreaH = barHeight - 2;
			// Thumb length is the track's share that is visible, at least 1 px; its offset follows
			// pos over the scrollable range. Visible 88 and total 200 give barHeight 80, knobAreaH
			// 78, thumb 78*88/200 = 34, and pos 56 gives 44*56/112+1 = 23.
			int thumbLength = knobAreaH * visibleHeight / totalHeight;
			if (thumbLength <= 0) {
				thumbLength = 1;
			}
			int thumbOffset = (knobAreaH - thumbLength) * pos / (totalHeight - visibleHeight) + 1;
			// Three pixels in each end box form a small arrow mark, pointing up at the top and
			// down at the bottom.
			ArrayUtil.fillRect( g, barX + 2, startY + 1, 1, 1, scrollbarThumbColor);
			ArrayUtil.fillRect( g, barX + 1, startY + 2, 1, 1, scrollbarThumbColor);
			ArrayUtil.fillRect( g, barX + 3, startY + 2, 1, 1, scrollbarThumbColor);
			ArrayUtil.fillRect( g, barX + 2, visibleHeight + startY - 2, 1, 1, scrollbarThumbColor);
			ArrayUtil.fillRect( g, barX + 1, visibleHeight + startY - 3, 1, 1, scrollbarThumbColor);
			ArrayUtil.fillRect( g, barX + 3, visibleHeight + startY - 3, 1, 1, scrollbarThumbColor);
			ArrayUtil.fillRect( g, barX + 1, barY + thumbOffset, 3, thumbLength, scrollbarThumbColor);
		}
	}
}
