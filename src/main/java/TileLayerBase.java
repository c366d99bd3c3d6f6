/*
 * Holds the shared geometry of a wrapping tile map seen through a fixed-size view: the pattern in
 * tiles and pixels, the view size, and how many extra tiles cover the view at any scroll.
 * Subclasses place tiles and apply scrolling; load fills the map through setTile, while scroll,
 * rewind and refresh all pass rawX and rawY, offset, zeroed or unchanged, to setScroll.
 */
import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class TileLayerBase implements Widget {

	static final int tileWidth = LayoutCanvas.layoutValue(2), tileHeight = LayoutCanvas.layoutValue(3);

	// tiles past the map that cover the view at any scroll
	protected final int extraCols, extraRows;

	protected final int patternCols, patternRows, wrapWidth, wrapHeight, viewWidth, viewHeight;

	protected int rawX, rawY, scrollX, scrollY, viewX, viewY;

	protected TileLayerBase(int cols, int rows, int viewWidth, int viewHeight) {
		this.patternCols = cols;
		this.patternRows = rows;
		this.wrapWidth = cols * tileWidth;
		this.wrapHeight = rows * tileHeight;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		// Ceiling division: e.g. a 176 px view over 16 px tiles needs 11 extra columns, a 180 px
		// view 12.
		this.extraCols = (viewWidth + tileWidth - 1) / tileWidth;
		this.extraRows = (viewHeight + tileHeight - 1) / tileHeight;
	}

	public abstract void setScroll(int x, int y);

	abstract void setTile(int col, int row, int idx);

	public void refresh() {
		setScroll(rawX, rawY);
	}

	// the map: cols*rows tile indexes, row by row
	public final void load(DataInput in) throws IOException {
		// Reads exactly cols times rows unsigned bytes, row by row, so the stream must hold the
		// map in that order.
		for (int row = 0; row < patternRows; ++row) {
			for (int col = 0; col < patternCols; ++col) {
				setTile(col, row, in.readUnsignedByte());
			}
		}
	}

	// back to the map's origin, its cells in its layer
	public final void rewind() {
		rawX = rawY = 0;
		refresh();
	}

	public final void scroll(int dx, int dy) {
		setScroll(rawX + dx, rawY + dy);
	}

	@Override
	public final int getWidth() {
		return this.viewWidth;
	}

	public final int getHeight() {
		return this.viewHeight;
	}

	@Override
	public final Widget setPosition(int x, int y, int anchor) {
		// Resolved at once on the fixed view size; viewX and viewY keep the top-left corner.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= this.viewWidth / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= this.viewWidth;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= this.viewHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= this.viewHeight;
		}
		this.viewX = x;
		this.viewY = y;
		return this;
	}
}
