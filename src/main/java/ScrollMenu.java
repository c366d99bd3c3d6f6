import javax.microedition.lcdui.Graphics;

public final class ScrollMenu extends ListBase {
	private final Item[] items;
	private final int visibleCount;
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

	public ScrollMenu(BitmapFont scrollFont, int pageStyle, int rows, int availableHeight, boolean unused,
					  int itemWidth) {
		super(scrollFont, pageStyle, rows, availableHeight, unused, itemWidth);
		visibleCount = itemWidth;
		items = Item.create(scrollFont, rows, visibleRows);
		labels = new char[pageStyle][];
		labelOffsets = new int[pageStyle];
		labelLengths = new int[pageStyle];
		itemIds = new int[pageStyle];
		setSoftKeys('↑', '↓', '↠', '↞');
	}

	public final void reset() {
		for (int i = 0; i < count; i++) {
			labels[i] = null;
		}

		super.reset();
	}

	public final void rewind() {
		selectedIndex = 0;

		for (int i = 0; i < visibleRows; i++) {
			items[i].setCommand((Effect) null);
		}

		items[0].setCommand(leftCommand);
		topIndex = 0;
		layout();
	}

	public final ScrollMenu add(char[] entryChars) {
		return addEntry(entryChars, 0, entryChars.length, count);
	}

	public final ScrollMenu add(char[] entryChars, int entryValue) {
		return addEntry(entryChars, 0, entryChars.length, entryValue);
	}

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

	public final int getCurrentId() {
		return itemIds[selectedIndex];
	}

	protected final void select(int targetId) {
		selectIndex(targetId, true);
	}

	private void selectIndex(int targetId, boolean keepVisible) {
		items[selectedIndex - topIndex].setCommand((Effect) null);

		for (int i = 0; i < count; i++) {
			if (itemIds[i] == targetId) {
				selectedIndex = i;
			}
		}

		if (keepVisible) {
			for (topIndex = 0; selectedIndex > topIndex && topIndex + visibleRows < count; topIndex++) {
			}
		}

		layout();
		items[selectedIndex - topIndex].setCommand(leftCommand);
	}

	private void setSoftKeys(char enterKey, char exitKey, char leftKey, char rightKey) {
		super.setSoftKeys(enterKey, exitKey);
		leftKeyCode = font.indexOf(leftKey);
		rightKeyCode = font.indexOf(rightKey);
	}

	public final void setCommands(Effect leftAction, Effect rightAction, Effect centerAction) {
		super.setCommand(centerAction);
		leftCommand = leftAction;
		rightCommand = rightAction;
	}

	protected final void layout() {
		super.layout();
		int i = 0;

		for (int j = topIndex; i < visibleRows; j++) {
			if (labels[j] != null) {
				items[i].setLabel(labels[j], labelOffsets[j], labelLengths[j]);
				items[i].withPosition(originX, originY + i * (font.offsetSpan + visibleCount),
						alignFlags | 64);
			}

			i++;
		}

		int k = selectedIndex - topIndex;
		iconOffsetX = 0;
		textOffsetX = items[k].width;
		if ((alignFlags & 4) == 0) {
			if ((alignFlags & 1) != 0) {
				textOffsetX /= 2;
				iconOffsetX = -textOffsetX;
			} else if ((alignFlags & 8) != 0) {
				iconOffsetX = -textOffsetX;
				textOffsetX = 0;
			}
		}

		iconOffsetX += originX - 4;
		textOffsetX += originX + 4;
		rowOffsetY = originY + k * (font.offsetSpan + visibleCount);
	}

	protected final boolean handleScroll(boolean moveUp, boolean moveDown, boolean leftHeld, boolean rightHeld) {
		if (moveUp || moveDown) {
			items[selectedIndex - topIndex].setCommand((Effect) null);
			selectedIndex = navigate(moveUp, moveDown, selectedIndex);
			layout();
			items[selectedIndex - topIndex].setCommand(leftCommand);
			return true;
		}

		return false;
	}

	public final void dispose() {
		super.dispose();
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
			items[j].draw(graphics, x, y);
		}

		if (leftKeyCode >= 0 && rightKeyCode >= 0) {
			if (rightCommand != null) {
				rightCommand.drawAligned(font, graphics, leftKeyCode, x + iconOffsetX, y + rowOffsetY + 0, 72);
				rightCommand.drawAligned(font, graphics, rightKeyCode, x + textOffsetX, y + rowOffsetY + 0, 68);
			} else {
				font.drawAligned(graphics, leftKeyCode, x + iconOffsetX, y + rowOffsetY + 0, 72);
				font.drawAligned(graphics, rightKeyCode, x + textOffsetX, y + rowOffsetY + 0, 68);
			}
		}
	}
}
