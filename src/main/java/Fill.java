/*
 * Paints a solid rectangle of one colour as a widget; the offset and anchor are stored, then
 * resolved in paint against the current width and height, so a later setSize keeps the same anchor
 * point.
 */
import javax.microedition.lcdui.Graphics;

public final class Fill implements Widget {
	private final int color;
	private int width, height;
	private int posX, posY, anchor;

	public Fill(int color, int width, int height) {
		this.color = color;
		setSize(width, height);
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	// The anchor is resolved at paint time, on the current size
	public Widget setPosition(int x, int y, int anchor) {
		posX = x;
		posY = y;
		this.anchor = anchor;
		return this;
	}

	public void paint(Graphics g, int x, int y) {
		x += posX;
		y += posY;
		// LEFT wins over HCENTER and RIGHT, and with no horizontal bit x is the left edge; e.g.
		// width 40 with HCENTER at x 100 fills from 80.
		if ((anchor & Graphics.LEFT) == 0) {
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= width / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= width;
			}
		}
		// TOP and BASELINE both leave y as the top edge; BOTTOM is checked before VCENTER.
		if ((anchor & (Graphics.TOP | Graphics.BASELINE)) == 0) {
			if ((anchor & Graphics.BOTTOM) != 0) {
				y -= height;
			} else if ((anchor & Graphics.VCENTER) != 0) {
				y -= height / 2;
			}
		}
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}
}
