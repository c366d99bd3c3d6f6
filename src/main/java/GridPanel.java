/*
 * Scrolling grid of glyph cells with a movable cursor, built on ListBase for row count, capacity,
 * scroll position and origin. Each cell holds a glyph index, an optional overlay glyph and an id;
 * -1 marks an empty cell. setCells fills cells in row-major order, move and select place the
 * cursor on a non-empty cell, getSelected reports that cell's id, and paint draws the visible rows
 * and then the cursor glyph over the selected cell.
 */
import javax.microedition.lcdui.Graphics;

public final class GridPanel extends ListBase {
	private final int columns;
	private final int cellWidth;
	private final int cellHeight;
	private final int columnGap;
	private final boolean wrapColumns;
	private final int[][] glyphs;
	private final int[][] overlays;
	private final int[][] ids;
	private int cursorColumn = 0;
	private int cursorRow = 0;
	private int cursorGlyph;

	public GridPanel(BitmapFont font, int columns, int rows, int cellWidth, int cellHeight, int columnGap, int spacing, int visibleRows, boolean wrapColumns, boolean wrap) {
		// Width and height both come from ListBase.totalHeight: the columns with their gaps, and
		// the visible rows with their spacing.
		super(font, rows, visibleRows, ListBase.totalHeight(columns, cellWidth, columnGap), ListBase.totalHeight(visibleRows, cellHeight, spacing), wrap, spacing);
		this.columns = columns;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.columnGap = columnGap;
		this.wrapColumns = wrapColumns;
		this.glyphs = new int[rows][columns];
		this.overlays = new int[rows][columns];
		this.ids = new int[rows][columns];
		this.cursorGlyph = 0;
		this.clear();
	}

	public final void clear() {
		// Clears the entire capacity, not only the used rows, so every cell reads -1 until it is
		// set.
		for(int row = 0; row < super.capacity; ++row) {
			for(int column = 0; column < this.columns; ++column) {
				this.glyphs[row][column] = -1;
				this.overlays[row][column] = -1;
				this.ids[row][column] = -1;
			}
		}

		super.count = 0;
	}

	public final void reset() {
		this.cursorColumn = 0;
		this.cursorRow = 0;

		// Starts the cursor on the first non-empty column of row 0, or column 0 if that row is
		// empty.
		for(int column = 0; column < this.columns; ++column) {
			if(this.glyphs[0][column] >= 0) {
				this.cursorColumn = column;
				break;
			}
		}

		super.reset();
	}

	public final void setCursorGlyph(char glyph) {
		this.cursorGlyph = super.font.indexOf(glyph);
	}

	/**
	 * Cell i gets id i; with 4 columns, i = 6 lands in column 2 of row 1.
	 */
	public final void setCells(char[] chars, int start, int length) {
		for(int i = 0; i < length; ++i) {
			this.setCell(i, chars[start + i], i);
		}
	}

	private void setCell(int index, char glyph, int id) {
		this.setCell(index % this.columns, index / this.columns, glyph, id);
	}

	private void setCell(int column, int row, char glyph, int id) {
		this.glyphs[row][column] = super.font.indexOf(glyph);
		// The row count grows to the highest row written plus one.
		if(row >= super.count) {
			super.count = row + 1;
		}

		this.ids[row][column] = id;
	}

	public final int getSelected() {
		return this.ids[this.cursorRow][this.cursorColumn];
	}

	private GridPanel moveCursorTo(int index) {
		this.cursorColumn = index % this.columns;
		this.cursorRow = index / this.columns;
		return this;
	}

	private int indexOfId(int id) {
		// Scans row by row, so the first cell carrying the id wins.
		for(int row = 0; row < super.capacity; ++row) {
			for(int column = 0; column < this.columns; ++column) {
				if(this.ids[row][column] == id) {
					return row * this.columns + column;
				}
			}
		}

		return -1;
	}

	public final GridPanel select(int id) {
		int index;
		if((index = indexOfId(id)) > -1) {
			moveCursorTo(index);
			// Scrolls only forward, making the cursor row the last visible one. Example:
			// visibleRows 3, cursorRow 5 and firstVisible 0 give firstVisible 3.
			if(super.count > super.visibleRows && this.cursorRow - super.visibleRows + 1 > super.firstVisible) {
				super.firstVisible = this.cursorRow - super.visibleRows + 1;
			}

			this.layout();
		}

		return this;
	}

	protected final boolean move(boolean up, boolean down, boolean left, boolean right) {
		if(up || down) {
			// After the row changes, the column is searched left from the current one and then
			// right for a non-empty cell.
			this.cursorRow = moveCursor(up, down, this.cursorRow);
			int[] rowGlyphs = this.glyphs[this.cursorRow];
			int column;
			for(column = this.cursorColumn; column > 0 && rowGlyphs[column] < 0; --column) {
			}

			for(; column < this.columns - 1 && rowGlyphs[column] < 0; ++column) {
			}

			// An empty row calls move again with the same flags, so the cursor steps on to the
			// next row in the same direction.
			if(rowGlyphs[column] < 0) {
				this.move(up, down, left, right);
			} else {
				this.cursorColumn = column;
			}
		}

		if(left) {
			int column;
			// Without column wrap, the cursor in column 0 does not step left.
			if((column = this.cursorColumn) > 0 || this.wrapColumns) {
				--column;
				if(column < 0) {
					column = this.columns - 1;
				}
			}

			// Empty cells are skipped for at most columns + 1 tries. Without wrap, running past
			// column 0 returns to the starting column, so a cursor in column 0 of a 5-column grid
			// stays there.
			for(int tries = 0; tries <= this.columns && this.glyphs[this.cursorRow][column] < 0; ++tries) {
				--column;
				if(column < 0) {
					column = this.wrapColumns?this.columns - 1:this.cursorColumn;
				}
			}

			this.cursorColumn = column;
		}

		if(right) {
			int column;
			if((column = this.cursorColumn) < this.columns - 1 || this.wrapColumns) {
				column += 1;
				if(column >= this.columns) {
					column = 0;
				}
			}

			// Mirrors the left search: without wrap, running past the last column returns to the
			// starting column.
			for(int tries = 0; tries <= this.columns && this.glyphs[this.cursorRow][column] < 0; ++tries) {
				column += 1;
				if(column >= this.columns) {
					column = this.wrapColumns?0:this.cursorColumn;
				}
			}

			this.cursorColumn = column;
		}

		this.layout();
		return left || right || up || down;
	}

	public final boolean attach(Widget widget, int index, int anchor) {
		int row;
		// Only cells in visible rows are positioned. The y value sits one cellHeight above the
		// row's draw line, offset by the row's place in the window.
		if((row = index / this.columns) >= super.firstVisible && row < super.firstVisible + super.visibleRows) {
			int column = index % this.columns;
			widget.setPosition(super.originX + column * (this.cellWidth + this.columnGap), super.originY - this.cellHeight + (row - super.firstVisible) * (this.cellHeight + super.spacing), anchor);
			return true;
		} else {
			return false;
		}
	}

	public final void paint(Graphics graphics, int x, int y) {
		int cursorX = 0;
		int cursorY = 0;
		int rowY = y + super.originY;

		for(int row = super.firstVisible; row < super.firstVisible + super.visibleRows; ++row) {
			int cellX = x;
			int column = 0;

			// The first step is originX and each later step is cellWidth + columnGap. With originX
			// 10, cellWidth 12 and gap 2, the cells sit at x + 10, x + 24 and x + 38.
			for(int step = super.originX; column < this.columns; step = this.cellWidth + this.columnGap) {
				cellX += step;
				if(this.glyphs[row][column] >= 0) {
					super.font.draw(graphics, this.glyphs[row][column], cellX, rowY);
				}

				if(this.overlays[row][column] >= 0) {
					super.font.draw(graphics, this.overlays[row][column], cellX, rowY);
				}

				if(this.cursorRow == row && this.cursorColumn == column) {
					cursorX = cellX;
					cursorY = rowY;
				}

				++column;
			}

			rowY += this.cellHeight + super.spacing;
		}

		// The base paint runs after the cells and before the cursor, so the cursor glyph is drawn
		// on top of both.
		super.paint(graphics, x, y);
		if(this.cursorEffect != null) {
			this.cursorEffect.draw(super.font, graphics, this.cursorGlyph, cursorX, cursorY);
		} else {
			super.font.draw(graphics, this.cursorGlyph, cursorX, cursorY);
		}

	}
}
