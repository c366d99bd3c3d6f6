/*
 * Lays out a line of bitmap-font glyphs when the text is set, storing each glyph's index and its
 * x, so paint only adds position, anchor shift and offset before drawing, through the Effect if
 * one is set. Characters the font lacks are skipped and text past the capacity is cut. Every
 * setter clears first, so width measures only the current text, tab gaps included.
 */
import javax.microedition.lcdui.Graphics;

public final class Item implements Widget {
	private final BitmapFont font;
	// Glyph indices and their x relative to the left edge
	private final int[] glyphs;
	private final int[] glyphX;
	private int count;
	public int width;
	private Effect effect;
	private int posX, posY, anchor;
	private int offsetX, offsetY;

	public Item(BitmapFont font, int capacity) {
		this.font = font;
		this.glyphs = new int[capacity];
		this.glyphX = new int[capacity];
	}

	/**
	 * Capacity is how many glyphs of the narrowest advance fit; e.g. width 100 with minAdvance 4
	 * holds 25 glyphs.
	 */
	public static Item createFixed(BitmapFont font, int width) {
		return new Item(font, width / font.minAdvance);
	}

	public static Item createText(BitmapFont font, char[] chars) {
		return new Item(font, chars.length).setText(chars);
	}

	public static Item[] create(BitmapFont font, int width, int n) {
		Item[] items = new Item[n];
		for (int i = 0; i < n; i++) {
			items[i] = createFixed(font, width);
		}
		return items;
	}

	public Item setChar(char c) {
		return clear().appendChar(c);
	}

	// Adds a glyph, or moves to the next tab stop; cut at the capacity
	public Item appendChar(char c) {
		return add(c, null);
	}

	/**
	 * A tab with stops jumps width to the first stop past it and takes no glyph slot; if no stop
	 * lies beyond, the tab is dropped. Without stops a tab is looked up like any other character.
	 */
	private Item add(char c, int[] tabStops) {
		if (count < glyphs.length) {
			if (c == '\t' && tabStops != null) {
				for (int i = 0; i < tabStops.length; i++) {
					if (tabStops[i] > width) {
						width = tabStops[i];
						break;
					}
				}
			} else {
				int glyph = font.indexOf(c);
				// A negative index means the font has no such glyph; it is skipped and adds no
				// width.
				if (glyph >= 0) {
					glyphs[count] = glyph;
					glyphX[count++] = width;
					width += font.advances[glyph];
				}
			}
		}
		return this;
	}

	public Item setText(char[] chars) {
		return setText(chars, 0, chars.length, null);
	}

	public Item setText(char[] chars, int start, int length, int[] tabStops) {
		clear();
		for (int i = 0; i < length; i++) {
			add(chars[start + i], tabStops);
		}
		return this;
	}

	public Item setRange(char[] chars, int start, int length) {
		return setText(chars, start, length, null);
	}

	public Item setString(String s) {
		return setText(s.toCharArray());
	}

	public Item setNumber(int n) {
		return setString(String.valueOf(n));
	}

	public Item setTabbedText(char[] chars, int[] tabStops) {
		return setText(chars, 0, chars.length, tabStops);
	}

	public Item setEffect(Effect effect) {
		this.effect = effect;
		return this;
	}

	/**
	 * Unlike clear, also drops the offset and the effect, returning the item to a plain state.
	 */
	public Item reset() {
		offsetX = offsetY = 0;
		effect = null;
		return clear();
	}

	public Item clear() {
		count = width = 0;
		return this;
	}

	/**
	 * Added on top of the position at paint time, so it can shift the text without touching its
	 * anchor.
	 */
	public void setOffset(int dx, int dy) {
		offsetX = dx;
		offsetY = dy;
	}

	public int getWidth() {
		return width;
	}

	// The anchor is resolved at paint time, on the current text
	public Widget setPosition(int x, int y, int anchor) {
		posX = x;
		posY = y;
		this.anchor = anchor;
		return this;
	}

	public void paint(Graphics g, int x, int y) {
		x += posX + offsetX;
		y += posY + offsetY;
		if ((anchor & Graphics.LEFT) == 0) {
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= width / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= width;
			}
		}
		// Vertical anchors use the font's top and bottom offsets around the baseline, and BASELINE
		// leaves y on it; e.g. topOffset -10 and bottomOffset 3 with VCENTER give (-10 + 3) / 2 =
		// -3, moving y down 3.
		if ((anchor & Graphics.BASELINE) == 0) {
			if ((anchor & Graphics.TOP) != 0) {
				y -= font.topOffset;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= font.bottomOffset;
			} else if ((anchor & Graphics.VCENTER) != 0) {
				y -= (font.topOffset + font.bottomOffset) / 2;
			}
		}
		for (int i = 0; i < count; i++) {
			if (effect != null) {
				effect.draw(font, g, glyphs[i], x + glyphX[i], y);
			} else {
				font.draw(g, glyphs[i], x + glyphX[i], y);
			}
		}
	}
}
