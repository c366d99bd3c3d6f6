/*
 * Draws a tile map through a MIDP TiledLayer, clipped to a view rectangle and shifted by a wrapped
 * scroll position. setTile writes 1-based indexes into the cells grid. refresh copies that grid
 * into the TiledLayer, repeating it by the inherited pattern size, so changes appear only after
 * refresh.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class TileMapLayer extends TileLayerBase {

	protected final TiledLayer layer;

	protected final int cols, rows;

	// tile indexes, 1-based
	protected final short cells[][];

	protected TileMapLayer(int cols, int rows, int width, int height, Image img, int scroll) {
		super(cols, rows, width, height);
		this.cells = new short[rows][cols];

		int actualCols, actualRows;
		switch (scroll) {
		case 0:
			actualCols = cols + extraCols;
			actualRows = rows + extraRows;
			break;
		case 1:
			actualCols = extraCols + 1;
			actualRows = extraRows + 1;
			break;
		default:
			actualCols = cols;
			actualRows = rows;
			break;
		}
		// cols and rows hold the TiledLayer's size, which differs from the cells grid size for
		// scroll modes 0 and 1.
		this.cols = actualCols;
		this.rows = actualRows;

		this.layer = obtainLayer(actualCols, actualRows, img, true);
	}

	/**
	 * Index -1 is stored as 0, which TiledLayer treats as an empty cell.
	 */
	public final void setTile(int col, int row, int idx) {
		// our array is 1-based
		this.cells[row][col] = (short) (idx + 1);
	}

	public final void refresh() {
		super.refresh();
		for (int y = 0; y < rows; ++y) {
			for (int x = 0; x < cols; ++x) {
				// repeat the pattern, if necessary
				int idx = this.cells[y % patternRows][x % patternCols];
				this.layer.setCell(x, y, idx);
			}
		}
	}

	@Override
	public final void setScroll(int x, int y) {
		rawX = x;
		rawY = y;
		scrollX = wrap(x, wrapWidth);
		scrollY = wrap(y, wrapHeight);
	}

	@Override
	public final void paint(Graphics g, int x, int y) {
		// save all changed attributes
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// set clip
		x += viewX;
		y += viewY;
		// clipRect intersects with the caller's clip, and the saved clip is restored afterwards so
		// later drawing is not confined to this view.
		g.clipRect(x, y, viewWidth, viewHeight);
		// set the clipped scroll offset
		this.layer.setPosition(x - scrollX, y - scrollY);
		this.layer.paint(g);
		// restore affected attributes
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Java's % keeps the dividend's sign, so negatives are shifted up: -5 with max 64 gives 59.
	 */
	private static int wrap(int value, int max) {
		int mod = value % max;
		return (mod < 0) ? max + mod : mod;
	}

	private static TiledLayer sharedLayer = null;

	// returns a new layer when forced, else a shared one grown as needed
	private static TiledLayer obtainLayer(int cols, int rows, Image img, boolean forceNew) {
		if (forceNew) {
			return new TiledLayer(cols, rows, img, TileLayerBase.tileWidth, TileLayerBase.tileHeight);
		}
		// The shared layer keeps the image it was built with and is rebuilt only when it is too
		// small.
		if (sharedLayer == null
				|| sharedLayer.getColumns() < cols
				|| sharedLayer.getRows() < rows) {
			sharedLayer = new TiledLayer(cols, rows, img, TileLayerBase.tileWidth, TileLayerBase.tileHeight);
		}
		return sharedLayer;
	}
}
