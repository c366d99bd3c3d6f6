/*
 * Loads a bitmap font from a binary stream and draws its glyphs out of one shared image. The
 * constructor reads, in a fixed order, the character range, the string of covered characters, top
 * and bottom offsets, one packed region per glyph, x and y offsets, advances, a zero marker byte
 * and a length-prefixed image. indexOf turns a character into a glyph index, and that index then
 * selects the region, offsets and advance used for measuring and drawing.
 */
import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private final int firstChar;
	private final int lastChar;
	private final String chars;
	final int topOffset;
	final int bottomOffset;
	final int height;
	private final int glyphCount;
	private final int[] regions;
	private final byte[] offsetsX;
	private final byte[] offsetsY;
	final byte[] advances;
	private final Image image;
	private final int[] directIndex;
	final int minAdvance;
	private static byte[] buffer;

	public BitmapFont(DataInput input) throws IOException {
		this.firstChar = input.readUnsignedShort();
		this.lastChar = input.readUnsignedShort();
		this.chars = input.readUTF();

		int tableSize;
		// The table covers at most 128 characters from firstChar; a character beyond it falls back
		// to a string search in indexOf.
		if((tableSize = this.lastChar - this.firstChar) > 128) {
			tableSize = 128;
		}

		// Direct lookup table for the first characters of the range
		this.directIndex = new int[tableSize];
		int index = 0;
		int ch = this.firstChar;
		while(index < tableSize) {
			// An entry is -1 for a character the font lacks, because String.indexOf returns -1.
			this.directIndex[index] = this.chars.indexOf((char)ch);
			++index;
			++ch;
		}

		this.topOffset = input.readByte();
		this.bottomOffset = input.readByte();
		// Both offsets are signed bytes, so topOffset -10 and bottomOffset 3 give a height of 13.
		this.height = this.bottomOffset - this.topOffset;
		this.glyphCount = input.readUnsignedShort();
		this.regions = new int[this.glyphCount];

		for(int i = 0; i < this.glyphCount; ++i) {
			this.regions[i] = input.readInt();
		}

		this.offsetsX = new byte[this.glyphCount];
		input.readFully(this.offsetsX);
		this.offsetsY = new byte[this.glyphCount];
		input.readFully(this.offsetsY);
		this.advances = new byte[this.glyphCount];
		input.readFully(this.advances);
		this.minAdvance = minPositive(this.advances, this.glyphCount);
		// The byte before the image must be zero; any other value aborts loading with
		// IllegalArgumentException.
		if(input.readByte() != 0) {
			throw new IllegalArgumentException();
		} else {
			this.image = readImage(input);
		}
	}

	/**
	 * Returns Integer.MAX_VALUE when no advance is positive, which includes a glyph count of zero.
	 */
	private static int minPositive(byte[] values, int length) {
		int min = Integer.MAX_VALUE;

		for(int i = 0; i < length; ++i) {
			if(values[i] > 0 && values[i] < min) {
				min = values[i];
			}
		}

		return min;
	}

	public final int indexOf(char c) {
		int offset;
		// Example: with firstChar 32, 'A' (65) gives offset 33 and a table read. A character below
		// firstChar or past the table uses lastIndexOf, which also yields -1 for an unknown
		// character.
		if((offset = c - this.firstChar) >= 0 && offset < this.directIndex.length) {
			return this.directIndex[offset];
		} else {
			return this.chars.lastIndexOf(c);
		}
	}

	public final boolean hasWidth(int glyph) {
		// The mask equals 127 << 18, the width field of the packed region, so a glyph whose region
		// has zero width reports false.
		if((this.regions[glyph] & 33292288) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A character without a glyph measures 0 instead of failing.
	 */
	public final int charWidth(char c) {
		int glyph;
		return (glyph = this.indexOf(c)) >= 0?this.advances[glyph]:0;
	}

	/**
	 * Sums the advances of text[start] through text[start + length - 1] and skips characters that
	 * have no glyph.
	 */
	public final int stringWidth(char[] text, int start, int length) {
		int width = 0;

		for(int i = 0; i < length; ++i) {
			int glyph;
			if((glyph = this.indexOf(text[start + i])) >= 0) {
				width += this.advances[glyph];
			}
		}

		return width;
	}

	public final void draw(Graphics graphics, int glyph, int x, int y) {
		// Region packed as x (9 bits), y (9 bits), width (7 bits), height (7 bits)
		int region = this.regions[glyph];
		graphics.drawRegion(this.image, region & 511, region >> 9 & 511, region >> 18 & 127, region >> 25 & 127, 0, x + this.offsetsX[glyph], y + this.offsetsY[glyph], Graphics.TOP | Graphics.LEFT);
	}

	public final void drawAnchored(Graphics graphics, int glyph, int x, int y, int anchor) {
		// LEFT takes precedence over HCENTER and RIGHT. With an advance of 9, HCENTER moves x left
		// by 9 >> 1 = 4.
		if((anchor & Graphics.LEFT) == 0) {
			if((anchor & Graphics.HCENTER) != 0) {
				x -= this.advances[glyph] >> 1;
			} else if((anchor & Graphics.RIGHT) != 0) {
				x -= this.advances[glyph];
			}
		}

		// With BASELINE or no vertical flag, y stays the baseline. Otherwise TOP is checked before
		// BOTTOM, and the matching stored offset is subtracted before the plain draw.
		if((anchor & Graphics.BASELINE) == 0) {
			if((anchor & Graphics.TOP) != 0) {
				y -= this.topOffset;
			} else if((anchor & Graphics.BOTTOM) != 0) {
				y -= this.bottomOffset;
			}
		}

		this.draw(graphics, glyph, x, y);
	}

	/**
	 * The static buffer is shared by every call and by every font. It is allocated at no less than
	 * 6144 bytes and replaced only when a longer image arrives.
	 */
	public static final Image readImage(DataInput input) throws IOException {
		int length = input.readUnsignedShort();
		if(buffer == null || buffer.length < length) {
			buffer = new byte[length > 6144?length:6144];
		}

		input.readFully(buffer, 0, length);
		return Image.createImage(buffer, 0, length);
	}
}
