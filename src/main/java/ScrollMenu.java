/*
 * Shows a scrolling list of text entries, each with an integer id, through a window of visibleRows
 * row items starting at firstVisible. layout copies the visible labels into the rows and places
 * two marker glyphs around the selected row. Every selection change clears the old row's effect,
 * recomputes layout and then gives leftCommand to the new row, so selectedIndex minus firstVisible
 * has to stay a valid row index. paint draws the rows first and the markers on top.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollMenu extends ListBase {
	private final Item[] items;
	/**
	 * Label arrays are kept by reference together with a start and length, so changing an array
	 * after adding it changes what its row shows.
	 */
	private final char[][] labels;
	private final int[] labelOffsets;
	private final int[] labelLengths;
	private final int[] itemIds;
	private int selectedIndex;
	private int iconOffsetX;
	private int textOffsetX;
	private int rowOffsetY;
	private int leftKeyCode;
	private int rightKeyCode;
	private Effect leftCommand = null;
	private Effect rightCommand = null;

	public ScrollMenu(BitmapFont font, int capacity, int width, int height, boolean wrap,
					  int spacing) {
		super(font, capacity, width, height, wrap, spacing);
		// There is one row item per visible line, not per entry; layout refills them whenever the
		// window moves.
		items = Item.create(font, width, visibleRows);
		labels = new char[capacity][];
		labelOffsets = new int[capacity];
		labelLengths = new int[capacity];
		itemIds = new int[capacity];
		setSoftKeys('↑', '↓', '↠', '↞');
	}

	public final void reset() {
		for (int i = 0; i < count; i++) {
			labels[i] = null;
		}

		clearItems();
		rewind();
		super.reset();
	}

	public final void rewind() {
		selectedIndex = 0;

		for (int i = 0; i < visibleRows; i++) {
			items[i].setEffect(null);
		}

		items[0].setEffect(leftCommand);
		firstVisible = 0;
		layout();
	}

	public final ScrollMenu addItem(char[] entryChars) {
		return addEntry(entryChars, 0, entryChars.length, count);
	}

	public final ScrollMenu setItem(char[] entryChars, int entryValue) {
		return addEntry(entryChars, 0, entryChars.length, entryValue);
	}

	/**
	 * Entries past capacity are dropped without error, and this is returned either way so calls
	 * can be chained.
	 */
	private ScrollMenu addEntry(char[] entryChars, int entryStart, int entryLength, int entryValue) {
		if (count < capacity) {
			labels[count] = entryChars;
			labelOffsets[count] = entryStart;
			labelLengths[count] = entryLength;
			itemIds[count] = entryValue;
			count++;
		}

		return this;
	}

	public final int getSelected() {
		return itemIds[selectedIndex];
	}

	protected final void select(int targetId) {
		selectIndex(targetId, true);
	}

	/**
	 * If several entries share targetId the last one wins; if none matches, selectedIndex is kept.
	 * With keepVisible, firstVisible climbs until it reaches the selection or the window's end
	 * meets count: with 10 entries, 4 rows and selection 8 it stops at 6, so the entry shows on
	 * row 2.
	 */
	private void selectIndex(int targetId, boolean keepVisible) {
		items[selectedIndex - firstVisible].setEffect(null);

		for (int i = 0; i < count; i++) {
			if (itemIds[i] == targetId) {
				selectedIndex = i;
			}
		}

		if (keepVisible) {
			for (firstVisible = 0; selectedIndex > firstVisible && firstVisible + visibleRows < count; firstVisible++) {
			}
		}

		layout();
		items[selectedIndex - firstVisible].setEffect(leftCommand);
	}

	private void setSoftKeys(char enterKey, char exitKey, char leftKey, char rightKey) {
		super.setArrowGlyphs(enterKey, exitKey);
		leftKeyCode = font.indexOf(leftKey);
		rightKeyCode = font.indexOf(rightKey);
	}

	public final void setCommands(Effect leftAction, Effect rightAction, Effect centerAction) {
		super.setEffect(centerAction);
		leftCommand = leftAction;
		rightCommand = rightAction;
	}

	protected final void layout() {
		super.layout();
		int i = 0;

		for (int j = firstVisible; i < visibleRows; j++) {
			if (labels[j] != null) {
				items[i].setRange(labels[j], labelOffsets[j], labelLengths[j]);
				items[i].setPosition(anchorX, originY + i * (font.height + spacing),
						alignFlags | Graphics.BASELINE);
			}

			i++;
		}

		// Places the two markers either side of the selected label with a 4-pixel gap, on that
		// row's baseline; for a centered label 40 wide they land at anchorX-24 and anchorX+24.
		int k = selectedIndex - firstVisible;
		iconOffsetX = 0;
		textOffsetX = items[k].width;
		if ((alignFlags & Graphics.LEFT) == 0) {
			if ((alignFlags & Graphics.HCENTER) != 0) {
				textOffsetX /= 2;
				iconOffsetX = -textOffsetX;
			} else if ((alignFlags & Graphics.RIGHT) != 0) {
				iconOffsetX = -textOffsetX;
				textOffsetX = 0;
			}
		}

		iconOffsetX += anchorX - 4;
		textOffsetX += anchorX + 4;
		rowOffsetY = originY + k * (font.height + spacing);
	}

	protected final boolean move(boolean moveUp, boolean moveDown, boolean leftHeld, boolean rightHeld) {
		if (moveUp || moveDown) {
			// The old row is cleared before selectedIndex changes, because the row is found from
			// the old index.
			items[selectedIndex - firstVisible].setEffect(null);
			selectedIndex = moveCursor(moveUp, moveDown, selectedIndex);
			layout();
			items[selectedIndex - firstVisible].setEffect(leftCommand);
			return true;
		}

		return false;
	}

	public final void tick() {
		super.tick();
		if (leftCommand != null) {
			leftCommand.tick();
		}

		if (rightCommand != null) {
			rightCommand.tick();
		}
	}

	public final void paint(Graphics graphics, int x, int y) {
		super.paint(graphics, x, y);
		int i = count < visibleRows ? count : visibleRows;

		for (int j = i - 1; j >= 0; j--) {
			items[j].paint(graphics, x, y);
		}

		// Neither marker is drawn unless both glyph lookups made in setSoftKeys gave a
		// non-negative index.
		if (leftKeyCode >= 0 && rightKeyCode >= 0) {
			if (rightCommand != null) {
				rightCommand.draw(font, graphics, leftKeyCode, x + iconOffsetX, y + rowOffsetY, Graphics.BASELINE | Graphics.RIGHT);
				rightCommand.draw(font, graphics, rightKeyCode, x + textOffsetX, y + rowOffsetY, Graphics.BASELINE | Graphics.LEFT);
			} else {
				font.drawAnchored(graphics, leftKeyCode, x + iconOffsetX, y + rowOffsetY, Graphics.BASELINE | Graphics.RIGHT);
				font.drawAnchored(graphics, rightKeyCode, x + textOffsetX, y + rowOffsetY, Graphics.BASELINE | Graphics.LEFT);
			}
		}
	}
}
