import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: frames, animations, palettes and frame pieces. The same class is the tileset
 * (frame i is tile i) and the bitmap font.
 *
 * Sheet format (a pack entry, big-endian):
 *   byte  kind            0 = sheet, 1 = font
 *   short frameCount      per frame: short offsetX, short offsetY, short width, short height,
 *                         int argb (the box colour; alpha 0 draws nothing),
 *                         byte pieceCount, pieceCount x short piece value
 *   short animationCount  per animation: short frames, frames x (short frameId, short ms)
 *   byte  paletteCount    paletteCount x int rgb (a palette recolours boxes, or gives a font
 *                         its text colour)
 *   font only: short lineHeight, short spacing, short paragraphSpacing
 * There is no image data: a frame is drawn as a plain box of its size and colour, and a font draws
 * its characters with the device font so that every text can be read.
 */
final class Sprite2
{
	static int measuredWidth;
	/** Size in percent at which draw paints a box frame (Sprite.size, for the call). */
	static int drawSize = 100;
	private static int measuredHeight;
	static short[] wrapLines = new short[] { 0 };
	static int currentLineHeight;
	static short[][] paletteRefs;
	static Sprite2[][] loadedSprites;
	static int[] scratchPixels = new int[1];
	/**
	 * charWidth measures whichever font the latest deviceFont call chose.
	 */
	private static Font lastFont = Font.getDefaultFont();

	int frameTotal;
	int[][] framePixels;
	private short[] offsetX;
	private short[] offsetY;
	private short[] widths;
	private short[] heights;
	private int[] colors;
	private short[][] pieces;
	private short[][] animFrames;
	private short[][] animTimes;
	private int[] palettes;
	private int palette = -1;
	private int defaultPalette = -1;
	private boolean font;
	private int lineHeight;
	private int spacing;
	private int paragraphSpacing;
	private Image[] images;

	void load(final byte[] data, final int offset)
	{
		try
		{
			// DataInputStream reads big-endian, starting at offset.
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
			font = in.readByte() == 1;
			// Counts are signed shorts; a negative count fails the array allocation and ends in
			// the exception below.
			frameTotal = in.readShort();
			offsetX = new short[frameTotal];
			offsetY = new short[frameTotal];
			widths = new short[frameTotal];
			heights = new short[frameTotal];
			colors = new int[frameTotal];
			pieces = new short[frameTotal][];
			images = new Image[frameTotal];
			for (int f = 0; f < frameTotal; ++f)
			{
				offsetX[f] = in.readShort();
				offsetY[f] = in.readShort();
				widths[f] = in.readShort();
				heights[f] = in.readShort();
				colors[f] = in.readInt();
				pieces[f] = new short[in.readUnsignedByte()];
				for (int p = 0; p < pieces[f].length; ++p)
				{
					pieces[f][p] = in.readShort();
				}
			}
			final int anims = in.readShort();
			animFrames = new short[anims][];
			animTimes = new short[anims][];
			for (int a = 0; a < anims; ++a)
			{
				animFrames[a] = new short[in.readShort()];
				animTimes[a] = new short[animFrames[a].length];
				for (int i = 0; i < animFrames[a].length; ++i)
				{
					animFrames[a][i] = in.readShort();
					animTimes[a][i] = in.readShort();
				}
			}
			palettes = new int[in.readUnsignedByte()];
			for (int p = 0; p < palettes.length; ++p)
			{
				palettes[p] = in.readInt();
			}
			if (font)
			{
				lineHeight = in.readShort();
				spacing = in.readShort();
				paragraphSpacing = in.readShort();
			}
		}
		catch (final Exception e)
		{
			// Every read or size failure becomes one unchecked exception; the fields read so far
			// stay set.
			throw new RuntimeException("bad sheet " + e);
		}
	}

	void release()
	{
		// Cached images are dropped first; frame sizes and animations remain.
		flush();
		framePixels = null;
	}

	// ---------------------------------------------------------------- frames

	int getFrameCount()
	{
		return frameTotal;
	}

	int getFrameWidth(final int frame)
	{
		return valid(frame) ? widths[frame] : 0;
	}

	int frameHeight(final int frame)
	{
		return valid(frame) ? heights[frame] : 0;
	}

	int offsetX(final int frame)
	{
		return valid(frame) ? offsetX[frame] : 0;
	}

	int offsetY(final int frame)
	{
		return valid(frame) ? offsetY[frame] : 0;
	}

	int getPieceCount(final int frame)
	{
		return valid(frame) ? pieces[frame].length : 0;
	}

	int getPieceValue(final int frame, final int i)
	{
		// Unchecked: i must lie below getPieceCount(frame).
		return pieces[frame][i];
	}

	int frameIndex(final int anim, final int i)
	{
		// An unknown animation or index gives frame 0, not nothing.
		return anim >= 0 && anim < animFrames.length && i >= 0 && i < animFrames[anim].length ? animFrames[anim][i] : 0;
	}

	int animationLength(final int anim)
	{
		return anim >= 0 && anim < animFrames.length ? animFrames[anim].length : 0;
	}

	int frameTime(final int anim, final int i)
	{
		// Unchecked; Sprite.update only asks for an index below animationLength.
		return animTimes[anim][i];
	}

	private boolean valid(final int frame)
	{
		return frame >= 0 && frame < frameTotal;
	}

	/** The selected palette, else the default one (-1: none). */
	private int currentPalette()
	{
		return palette >= 0 ? palette : defaultPalette;
	}

	/** The colour a frame is drawn in: its own, or the current palette's. */
	private int colorOf(final int frame)
	{
		final int argb = colors[frame];
		final int p = currentPalette();
		// A palette swaps the RGB and keeps the alpha: 0x80112233 in palette 0x00FF00 gives
		// 0x8000FF00. Alpha 0 stays invisible.
		if (p >= 0 && p < palettes.length && (argb >>> 24) != 0)
		{
			return argb & 0xFF000000 | palettes[p] & 0xFFFFFF;
		}
		return argb;
	}

	/** out = {left, top, right, bottom} of frame drawn at (x, y); bit 0 of flags mirrors x. */
	void getBounds(final int[] out, final int frame, final int x, final int y, final int flags)
	{
		final int w = getFrameWidth(frame);
		final int h = frameHeight(frame);
		// Mirroring puts the box on the other side of the anchor: x 50, offset 4, width 10 spans
		// 54..64, mirrored 36..46. Bit 1 does the same for y.
		final int left = (flags & 1) != 0 ? x - offsetX(frame) - w : x + offsetX(frame);
		final int top = (flags & 2) != 0 ? y - offsetY(frame) - h : y + offsetY(frame);
		out[0] = left;
		out[1] = top;
		out[2] = left + w;
		out[3] = top + h;
	}

	/** out = {x, y, width, height} of frame relative to its anchor. */
	void getFrameBounds(final int frame, final int unused, final int[] out, final int flags)
	{
		// At anchor (0, 0), left and top are the offsets; the subtractions turn right and bottom
		// into width and height.
		getBounds(out, frame, 0, 0, flags);
		out[2] -= out[0];
		out[3] -= out[1];
	}

	/** The same for frame i of animation anim when inAnimation, else for frame anim itself. */
	void getFrameBounds(final int anim, final int i, final int unused, final int[] out, final int flags, final boolean inAnimation)
	{
		getFrameBounds(inAnimation ? frameIndex(anim, i) : anim, unused, out, flags);
	}

	void draw(final Graphics g, final int frame, final int x, final int y, final int flags)
	{
		if (!valid(frame))
		{
			return;
		}
		final int argb = colorOf(frame);
		final int alpha = argb >>> 24;
		if (alpha == 0)
		{
			return;
		}
		final int[] box = new int[4];
		getBounds(box, frame, x, y, flags);
		// Scaled about the anchor, truncating: a box from -6 to 6 at drawSize 200 spans -12 to 12.
		if (drawSize != 100 && (framePixels == null || framePixels[frame] == null))
		{
			// a box frame grows about the anchor (x, y); images keep their size
			box[0] = x + (box[0] - x) * drawSize / 100;
			box[1] = y + (box[1] - y) * drawSize / 100;
			box[2] = x + (box[2] - x) * drawSize / 100;
			box[3] = y + (box[3] - y) * drawSize / 100;
		}
		if (framePixels != null && framePixels[frame] != null)
		{
			// Images are cached per frame, not per palette, so a later palette change shows only
			// after flush or setColor. Flags move the image but do not mirror its pixels.
			g.drawImage(getImage(frame, palette), box[0], box[1], Graphics.TOP | Graphics.LEFT);
		}
		else if (alpha == 0xFF)
		{
			// Opaque boxes take the plain fill, and setColor ignores the alpha byte; partial alpha
			// goes through GameUtils.
			g.setColor(argb);
			g.fillRect(box[0], box[1], box[2] - box[0], box[3] - box[1]);
		}
		else
		{
			GameUtils.setAlphaColor(argb);
			GameUtils.fillAlphaRect(g, box[0], box[1], box[2] - box[0], box[3] - box[1]);
		}
	}

	/** The frame drawn with palette and extra flags: the same box, palette applied for the call. */
	void draw(final Graphics g, final int frame, final int x, final int y, final int flags, final int pal, final int extraFlags)
	{
		// The palette is swapped only for this call and then restored, so the sheet's selection is
		// unchanged.
		final int old = palette;
		palette = pal;
		draw(g, frame, x, y, flags | extraFlags);
		palette = old;
	}

	/** The frame drawn with palette pal. */
	void drawFrame(final Graphics g, final int frame, final int pal, final int x, final int y, final int flags)
	{
		draw(g, frame, x, y, flags, pal, 0);
	}

	// ---------------------------------------------------------------- palettes and pixels

	void setPalette(final int p)
	{
		palette = p;
	}

	void loadPalette(final int set, final int p)
	{
		setPalette(p);
	}

	/** The palette used while none is selected with setPalette (-1: the frames' own colours). */
	void setDefaultPalette(final int p)
	{
		defaultPalette = p;
	}

	void setColor(final int frame, final int argb)
	{
		colors[frame] = argb;
		// The cached image is dropped so the next getImage rebuilds it.
		images[frame] = null;
	}

	/** Builds the pixel array of frame in palette p; a and b are unused sub-box bounds (-1). */
	void applyPalette(final int frame, final int p, final int a, final int b)
	{
		if (!valid(frame))
		{
			return;
		}
		if (framePixels == null)
		{
			// Allocated on first use, one slot per frame; from then on a frame with pixels draws
			// as an unscaled image.
			framePixels = new int[frameTotal][];
		}
		final int old = palette;
		palette = p;
		final int argb = colorOf(frame);
		palette = old;
		final int[] pixels = new int[widths[frame] * heights[frame]];
		for (int i = 0; i < pixels.length; ++i)
		{
			pixels[i] = argb;
		}
		framePixels[frame] = pixels;
	}

	/** Drops the cached images, so that the next getImage follows the pixel arrays. */
	void flush()
	{
		for (int f = 0; f < frameTotal; ++f)
		{
			images[f] = null;
		}
	}

	/** Builds and caches the image of frame. */
	void cacheImage(final int frame)
	{
		getImage(frame, palette);
	}

	Object getPixels(final int frame)
	{
		return framePixels == null ? null : framePixels[frame];
	}

	Image getImage(final int frame, final int p)
	{
		if (images[frame] == null)
		{
			// createRGBImage needs a positive size, so an empty frame becomes a 1x1 image.
			final int w = Math.max(1, widths[frame]);
			final int h = Math.max(1, heights[frame]);
			int[] pixels = framePixels != null ? framePixels[frame] : null;
			if (pixels == null)
			{
				final int old = palette;
				palette = p;
				final int argb = colorOf(frame);
				palette = old;
				pixels = new int[w * h];
				for (int i = 0; i < pixels.length; ++i)
				{
					pixels[i] = argb;
				}
			}
			// processAlpha is true, so translucent frames stay translucent.
			images[frame] = Image.createRGBImage(pixels, w, h, true);
		}
		return images[frame];
	}

	static void allocateSlots(final int sets)
	{
		paletteRefs = new short[sets][];
		loadedSprites = new Sprite2[sets][];
	}

	static void setSlot(final int set, final int size)
	{
		paletteRefs[set] = new short[size];
		loadedSprites[set] = new Sprite2[size];
		// A fresh slot holds no sheets and -1 in every palette reference.
		clearPalettes(set);
	}

	static void clearPalettes(final int set)
	{
		for (int i = 0; i < paletteRefs[set].length; ++i)
		{
			paletteRefs[set][i] = -1;
		}
	}

	/** Selects palette id of set for every sheet registered in set. */
	static void selectPalette(final int set, final int id)
	{
		for (int i = 0; i < loadedSprites[set].length; ++i)
		{
			if (loadedSprites[set][i] != null)
			{
				loadedSprites[set][i].setPalette(id);
			}
		}
	}

	// ---------------------------------------------------------------- font

	private Font deviceFont()
	{
		// A line height of 14 or more picks the medium system font, otherwise the small one; the
		// choice is remembered for charWidth.
		return lastFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, lineHeight >= 14 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
	}

	private int textColor()
	{
		final int p = currentPalette();
		// Without palettes text is white; with none selected, or an index out of range, palette 0
		// is used.
		return palettes.length == 0 ? 0xFFFFFF : palettes[p >= 0 && p < palettes.length ? p : 0];
	}

	/**
	 * Character widths come from the device font, so the table is not kept.
	 */
	void setCharWidths(final short[] widthsOfChars)
	{
	}

	static int charWidth()
	{
		return lastFont.charWidth('W');
	}

	int getHeight()
	{
		// A font line is never shorter than the device font's, so rows cannot overlap.
		return font ? Math.max(lineHeight, deviceFont().getHeight()) : lineHeight;
	}

	void setLineHeight(final int height)
	{
		lineHeight = height;
	}

	int getSpacing()
	{
		return spacing;
	}

	int getParagraphSpacing()
	{
		return paragraphSpacing;
	}

	/** Text as drawn: a '%' before punctuation only keeps it on the line of the word before. */
	private static String visible(final String s)
	{
		if (s.indexOf('%') < 0)
		{
			return s;
		}
		final StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); ++i)
		{
			final char c = s.charAt(i);
			// A '%' is dropped only before '.', '!', '?', ',' or ':', so "Go%!" draws "Go!"; a
			// last or other '%' stays.
			if (c != '%' || i + 1 >= s.length() || ".!?,:".indexOf(s.charAt(i + 1)) < 0)
			{
				b.append(c);
			}
		}
		return b.toString();
	}

	private int widthOf(final String s)
	{
		return deviceFont().stringWidth(visible(s));
	}

	/** Measures s (lines split at '\n'): measuredWidth and measuredTextHeight() answer for it. */
	void measureText(final String s)
	{
		int width = 0;
		int lines = 1;
		int start = 0;
		// Every '\n' starts a line, even a trailing one, so "a\n" counts 2. Three lines of height
		// 14 with spacing 2 measure 3 * 16 = 48.
		for (int i = 0; i <= s.length(); ++i)
		{
			if (i == s.length() || s.charAt(i) == '\n')
			{
				width = Math.max(width, widthOf(s.substring(start, i)));
				if (i < s.length())
				{
					++lines;
				}
				start = i + 1;
			}
		}
		measuredWidth = width;
		measuredHeight = lines * (getHeight() + spacing);
	}

	static int measuredTextHeight()
	{
		return measuredHeight;
	}

	void drawString(final Graphics g, final String s, final int x, int y, int anchor)
	{
		final Font f = deviceFont();
		if (s.indexOf('\n') >= 0)
		{
			// the lines as one block: centred on y, or ending on it, as the anchor asks
			int rows = 0;
			// rows counts the '\n's, one less than the lines: "a\nb\nc" gives a block of 2 * 16 =
			// 32, so VCENTER moves up 16 and the middle line sits on y.
			for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1))
			{
				++rows;
			}
			final int block = rows * (getHeight() + spacing);
			drawMultiline(g, s, x, y - ((anchor & Graphics.VCENTER) != 0 ? block >> 1 : (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? block : 0), anchor);
			return;
		}
		// Graphics.drawString rejects VCENTER, so it becomes TOP raised by half the font height.
		if ((anchor & Graphics.VCENTER) != 0)
		{
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
			y -= f.getHeight() >> 1;
		}
		// Graphics.drawString rejects an anchor that names only one axis, so the missing axis gets
		// TOP or LEFT.
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
		{
			anchor |= Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0)
		{
			anchor |= Graphics.LEFT;
		}
		g.setFont(f);
		g.setColor(textColor());
		g.drawString(visible(s), x, y, anchor);
	}

	/** Draws s; n > 0 keeps its first n characters only. */
	void drawStringClipped(final Graphics g, final String s, final int x, final int y, final int anchor, final int n)
	{
		// n from 0 to length - 1 cuts the text (0 draws nothing); a negative or larger n draws all
		// of it.
		drawString(g, n >= 0 && n < s.length() ? s.substring(0, n) : s, x, y, anchor);
	}

	void drawMultiline(final Graphics g, final String s, final int x, final int y, final int anchor)
	{
		int start = 0;
		int row = 0;
		for (int i = 0; i <= s.length(); ++i)
		{
			if (i == s.length() || s.charAt(i) == '\n')
			{
				drawString(g, s.substring(start, i), x, y + row * (getHeight() + spacing), anchor);
				++row;
				start = i + 1;
			}
		}
	}

	/**
	 * Line-break table of s for width, from character start on: [0] = line count, then the end
	 * (exclusive) of each line, in a table of at least Config.mapSize entries. Also left in
	 * wrapLines, with the line height in currentLineHeight.
	 */
	short[] wrap(final String s, final int width, final int start)
	{
		final short[] ends = new short[s.length() + 2];
		int count = 0;
		int lineStart = start;
		while (lineStart < s.length())
		{
			int end = lineStart;
			int lastBreak = -1;
			while (end < s.length() && s.charAt(end) != '\n')
			{
				if (s.charAt(end) == ' ')
				{
					lastBreak = end;
				}
				// end > lineStart keeps at least one character on a line, so a character wider
				// than width cannot stall the loop.
				if (widthOf(s.substring(lineStart, end + 1)) > width && end > lineStart)
				{
					break;
				}
				++end;
			}
			// Only a line cut for width goes back to its last space; lastBreak > lineStart avoids
			// an empty line from a leading space.
			if (end < s.length() && s.charAt(end) != '\n' && lastBreak > lineStart)
			{
				end = lastBreak;
			}
			ends[++count] = (short) end;
			// The space or '\n' at a break belongs to neither line. "ab\ncd", if it fits, gives
			// {2, 2, 5}; a trailing '\n' adds no line, and empty text gives 0 lines.
			lineStart = end < s.length() && (s.charAt(end) == '\n' || s.charAt(end) == ' ') ? end + 1 : end;
		}
		ends[0] = (short) count;
		final short[] lines = new short[Math.max(count + 1, Config.mapSize)];
		System.arraycopy(ends, 0, lines, 0, count + 1);
		wrapLines = lines;
		currentLineHeight = getHeight() + spacing;
		return lines;
	}

	String wrapText(final String s, final int width)
	{
		final short[] lines = wrap(s, width, 0);
		final StringBuffer b = new StringBuffer();
		int start = 0;
		for (int i = 1; i <= lines[0]; ++i)
		{
			if (i > 1)
			{
				b.append('\n');
			}
			b.append(s.substring(start, lines[i]));
			// Same skip rule as wrap, so the pieces match the table.
			start = lines[i] < s.length() && (s.charAt(lines[i]) == '\n' || s.charAt(lines[i]) == ' ') ? lines[i] + 1 : lines[i];
		}
		return b.toString();
	}

	/**
	 * Draws the lines of a wrap table: lineCount lines (-1 all) from firstLine, at most maxChars
	 * characters in all (-1 all).
	 */
	void drawWrapped(final Graphics g, final String s, final short[] lines, final int x, final int y, final int firstLine, final int lineCount, final int anchor, final int maxChars)
	{
		// Only drawn characters count against maxChars; skipped separators do not.
		int charsLeft = maxChars < 0 ? Integer.MAX_VALUE : maxChars;
		final int last = lineCount < 0 ? lines[0] : Math.min(lines[0], firstLine + lineCount);
		int start = 0;
		for (int i = 1; i <= last && charsLeft > 0; ++i)
		{
			final int end = lines[i];
			if (i > firstLine)
			{
				final String line = s.substring(start, start + Math.min(end - start, charsLeft));
				drawString(g, line, x, y + (i - 1 - firstLine) * (getHeight() + spacing), anchor);
				charsLeft -= line.length();
			}
			start = end < s.length() && (s.charAt(end) == '\n' || s.charAt(end) == ' ') ? end + 1 : end;
		}
	}
}
