/*
 * Holds child widgets in fixed slots and paints each visible one with the group's offset added to
 * the caller's coordinates. add fills the first freed slot or appends. remove nulls a slot without
 * shifting the others, so the index returned by add stays valid for setVisible. setPosition turns
 * an anchor and alignment into that offset using the group's size.
 */
import javax.microedition.lcdui.Graphics;

public final class WidgetGroup implements Widget {

	protected int width, height;

	private final Widget[] children;

	private int childCount = 0;

	private final boolean[] childVisible;

	protected int offsetX = 0, offsetY = 0;

	public WidgetGroup() {
		this(0, 0, 16);
	}

	public WidgetGroup(int width, int height, int listSize) {
		this.children = new Widget[listSize];
		this.childVisible = new boolean[listSize];
		setSize(width, height);
	}

	/**
	 * Adding a widget that is already present only makes it visible again and returns its slot.
	 * For slots [A, null, C], add(D) lands in slot 1. Appending beyond the array length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final int add(Widget item) {
		int i = 0, free = -1;
		while (i < this.childCount && this.children[i] != item) {
			if (free < 0 && this.children[i] == null) {
				free = i;
			}
			++i;
		}
		// store in a freed slot, else in the next free position
		if (this.childCount == i) {
			if (free >= 0) {
				i = free;
			} else {
				++this.childCount;
			}
			this.children[i] = item;
		}
		// always make visible upon insertion
		this.childVisible[i] = true;
		return i;
	}

	public final boolean contains(Widget item, boolean evenNested) {
		for (int i = 0; i < this.childCount; ++i) {
			if (this.children[i] == item) {
				return true;
			}
		}
		if (evenNested) {
			for (int i = 0; i < this.childCount; ++i) {
				if (this.children[i] instanceof WidgetGroup
						&& ((WidgetGroup) this.children[i]).contains(item, true)) {
					return true;
				}
			}
		}
		return false;
	}

	public final void remove(Widget element) {
		int i = this.childCount - 1;
		// find the item to remove
		while (i >= 0 && this.children[i] != element) {
			--i;
		}
		// remove it if found
		if (i >= 0) {
			removeAt(i);
		}
	}

	private void removeAt(int idx) {
		// Removing B and then C from [A, B, C] leaves childCount at 2 with slot 1 empty until add
		// reuses it.
		this.children[idx] = null;
		// only shrink list count if the last element was removed
		if (idx == this.childCount - 1) {
			--this.childCount;
		}
	}

	public final void clear() {
		for (int i = 0; i < this.childCount; ++i) {
			this.children[i] = null;
		}
		this.childCount = 0;
	}

	public final void setVisible(int idx, boolean visible) {
		this.childVisible[idx] = visible;
	}

	private WidgetGroup setSize(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}

	@Override
	public final int getWidth() {
		return this.width;
	}

	@Override
	public final Widget setPosition(int x, int y, int alignment) {
		// horizontal alignment
		if ((alignment & Graphics.LEFT) == 0) {
			// LEFT, or no horizontal flag, keeps x; a group 100 wide centred at x 120 starts at
			// 70.
			if ((alignment & Graphics.HCENTER) != 0) {
				x -= this.width / 2;
			} else if ((alignment & Graphics.RIGHT) != 0) {
				x -= this.width;
			}
		}
		// vertical alignment
		if ((alignment & Graphics.TOP) == 0) {
			if ((alignment & Graphics.VCENTER) != 0) {
				y -= this.height / 2;
			} else if ((alignment & Graphics.BOTTOM) != 0) {
				y -= this.height;
			}
		}
		// The offset is the group's top-left corner; the no-argument constructor gives size 0, so
		// alignment does not move it.
		this.offsetX = x;
		this.offsetY = y;
		return this;
	}

	@Override
	public final void paint(Graphics g, int x, int y) {
		x += this.offsetX;
		y += this.offsetY;
		for (int i = 0; i < this.childCount; ++i) {
			if (this.childVisible[i] && this.children[i] != null) {
				this.children[i].paint(g, x, y);
			}
		}
	}
}
