/*
 * Base for scrolling lists drawn with a bitmap font, keeping the item count, the top row of the
 * visible window and whether rows are hidden above or below. Subclasses supply move(), and
 * moveCursor steps an index while scrolling the window to follow it. pollKeys throttles held keys
 * before calling move. setPosition resolves an alignment into the origin and arrow positions, then
 * calls layout, which sets the scroll flags that paint reads to draw the arrows.
 */
import javax.microedition.lcdui.Graphics;

public abstract class ListBase implements Widget {

	protected final BitmapFont font;

	/**
	 * itemHeight is the height of the whole visible window (the first constructor passes
	 * totalHeight of the rows that fit), and itemWidth is the list width used for alignment.
	 */
	protected final int itemWidth, itemHeight;

	protected final int capacity, visibleRows;

	protected int count;

	protected final boolean wrapAround;

	protected final int spacing;

	protected int firstVisible = 0;

	protected boolean canScrollUp = false, canScrollDown = false;

	protected int anchorX = 0, originX = 0, originY = 0;

	protected int alignFlags = Graphics.LEFT | Graphics.TOP;

	/** horizontal position. */
	protected int textX;

	/** vertical positions of the arrows (relative). */
	protected int upArrowY = 0, downArrowY = 0;

	/** arrow indexes. */
	protected int upGlyph, downGlyph;

	/** arrow key repeat delay. */
	private int repeatCooldown = 0;

	protected Effect cursorEffect = null;

	private static int upShift;

	private static int downShift;

	public static int pagesFor(int areaHeight, int lineHeight, int spacing) {
		return (areaHeight + spacing) / (lineHeight + spacing);
	}

	protected ListBase(BitmapFont font, int size, int width, int pageSize, boolean wrapped, int spacing) {
		// pageSize is a pixel height that becomes a row count and the exact height of those rows,
		// e.g. 50 px becomes 4 rows of 46 px.
		this(font, size, pagesFor(pageSize, font.height, spacing), width,
				totalHeight(pagesFor(pageSize, font.height, spacing), font.height, spacing), wrapped, spacing);
	}

	protected ListBase(BitmapFont font, int size, int pages, int width, int height, boolean wrapped, int spacing) {
		this.font = font;
		this.capacity = size;
		this.visibleRows = pages < size ? pages : size;
		this.itemWidth = width;
		this.itemHeight = height;
		this.wrapAround = wrapped;
		this.spacing = spacing;
		setArrowGlyphs('\u2191', '\u2193');
	}

	public void clearItems() {
		this.count = 0;
	}

	public void reset() {
		this.repeatCooldown = 0;
		this.firstVisible = 0;
		layout();
	}

	public final void setArrowGlyphs(char upArrow, char downArrow) {
		this.upGlyph = this.font.indexOf(upArrow);
		this.downGlyph = this.font.indexOf(downArrow);
	}

	public final void setEffect(Effect effect) {
		this.cursorEffect = effect;
	}

	// Widget
	@Override
	public final int getWidth() {
		return this.itemWidth;
	}

	// Widget
	@Override
	public final Widget setPosition(int x, int y, int alignment) {
		// menu has a fixed width and an alignment
		this.anchorX = x;
		this.alignFlags = alignment;
		// x will be set when alignment is defined
		this.originX = x;
		this.originY = y;
		// has to be resolved
		if ((alignment & Graphics.LEFT) == 0) {
			if ((alignment & Graphics.HCENTER) != 0) {
				this.originX -= this.itemWidth / 2;
			} else if ((alignment & Graphics.RIGHT) != 0) {
				this.originX -= this.itemWidth;
			}
		}
		// has to be resolved
		if ((alignment & Graphics.BASELINE) == 0) {
			if ((alignment & Graphics.TOP) != 0) {
				this.originY -= this.font.topOffset;
			} else if ((alignment & Graphics.BOTTOM) != 0) {
				this.originY -= this.itemHeight - this.font.bottomOffset;
			} else {
				// The 0x8000 branch below centres on the items present at call time: 3 rows of 10
				// px with spacing 2 take 34 px, so y moves up 17 plus topOffset. setPosition must
				// run again after the count changes.
				if ((alignment & Graphics.VCENTER) != 0) {
					this.originY -= this.itemHeight / 2 + this.font.topOffset;
				} else if ((alignment & 0x8000) != 0) {
					// center on the height taken by the current items
					this.originY -= (totalHeight(this.count, this.font.height, this.spacing) / 2) + this.font.topOffset;
				}
			}
		}
		this.textX = this.originX + this.itemWidth / 2;
		this.upArrowY = this.originY + this.font.topOffset - upShift;
		this.downArrowY = this.originY + this.itemHeight + downShift;
		layout();
		return this;
	}

	protected void layout() {
		this.canScrollUp = this.firstVisible > 0;
		this.canScrollDown = this.firstVisible + this.visibleRows < this.count;
	}

	/**
	 * Returns the stepped index and moves firstVisible so that index stays in the window; the
	 * arrow flags are not touched, so layout() has to follow for paint to match.
	 */
	protected final int moveCursor(boolean up, boolean down, int value) {
		if (up) {
			if (value > 0 || this.wrapAround) {
				--value;
				if (value < 0) {
					value = this.count - 1;
				}
			}
			if (this.count > this.visibleRows) {
				// Wrapping to the last item jumps the window to the bottom: count 10 with 4 rows
				// gives firstVisible 6.
				if (value == this.count - 1) {
					this.firstVisible = this.count - this.visibleRows;
				}
				else if (value < this.firstVisible) {
					this.firstVisible = value;
				}
			}
		}
		if (down) {
			if (value < this.count - 1 || this.wrapAround) {
				++value;
				if (value > this.count - 1) {
					value = 0;
				}
			}
			// Moving down past the window drags it along: index 6 with 4 rows gives firstVisible
			// 3, showing rows 3 to 6, and wrapping to 0 resets it to the top.
			if (this.count > this.visibleRows) {
				if (value == 0) {
					this.firstVisible = 0;
				}
				else if (value - this.visibleRows + 1 > this.firstVisible) {
					this.firstVisible = value - this.visibleRows + 1;
				}
			}
		}
		return value;
	}

	/**
	 * Polls keys.
	 *
	 * @return whether selection changed.
	 */
	public final boolean pollKeys(boolean up, boolean down, boolean left, boolean right) {
		// The first poll of a press acts at once, and while the key is held every fourth poll
		// acts. Releasing all keys clears the cooldown, so the next press acts immediately.
		if (up || down || left || right) {
			// wait if active
			if (this.repeatCooldown > 0) {
				--this.repeatCooldown;
			} else {
				// set the initial repeat cooldown
				this.repeatCooldown = 3;
				// react to the key press
				return move(up, down, left, right);
			}
		} else {
			// no key input processing required
			this.repeatCooldown = 0;
		}
		return false;
	}

	protected abstract boolean move(boolean up, boolean down, boolean left, boolean right);

	public void tick() {
		if (this.cursorEffect != null) {
			this.cursorEffect.tick();
		}
	}

	// Widget
	@Override
	public void paint(Graphics g, int x, int y) {
		// draw scroll up/down arrows
		if (this.canScrollUp && this.upGlyph >= 0) {
			if (this.cursorEffect != null) {
				this.cursorEffect.draw(this.font, g, this.upGlyph, x + this.textX, y + this.upArrowY - upShift, Graphics.BASELINE | Graphics.HCENTER);
			} else {
				this.font.drawAnchored(g, this.upGlyph, x + this.textX, y + this.upArrowY - upShift, Graphics.BASELINE | Graphics.HCENTER);
			}
		}
		if (this.canScrollDown && this.downGlyph >= 0) {
			if (this.cursorEffect != null) {
				this.cursorEffect.draw(this.font, g, this.downGlyph, x + this.textX, y + this.downArrowY + downShift, Graphics.BASELINE | Graphics.HCENTER);
			} else {
				this.font.drawAnchored(g, this.downGlyph, x + this.textX, y + this.downArrowY + downShift, Graphics.BASELINE | Graphics.HCENTER);
			}
		}
	}

	public static int totalHeight(int pages, int pageHeight, int spacing) {
		// Rows plus the gaps between them: 4 rows of 10 with spacing 2 give 40 + 3 * 2 = 46, while
		// zero or one row adds no gap.
		int totalHeight = pages * pageHeight;
		if (pages > 1) {
			totalHeight += (pages - 1) * spacing;
		}
		return totalHeight;
	}
}
