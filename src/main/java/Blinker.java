/*
 * Blinking glyph effect: tick() flips visibility, and both draw overloads pass the glyph to the
 * font only while it is visible.
 */
import javax.microedition.lcdui.Graphics;

public final class Blinker implements Effect {

	private final int period;

	private int counter = 0;

	private boolean visible = true;

	public Blinker(int period) {
		this.period = period;
	}

	@Override
	public final void draw(BitmapFont font, Graphics g, int glyph, int x, int y) {
		if (this.visible) {
			font.draw(g, glyph, x, y);
		}
	}

	@Override
	public final void draw(BitmapFont font, Graphics g, int glyph, int x,
			int y, int anchor) {
		if (this.visible) {
			font.drawAnchored(g, glyph, x, y, anchor);
		}
	}

	@Override
	public final void tick() {
		// The counter starts at 0, so the first tick hides the glyph; each state then lasts period
		// + 1 ticks, e.g. three ticks for period 2.
		if (this.counter > 0) {
			--this.counter;
		} else {
			this.counter = this.period;
			this.visible = !this.visible;
		}
	}
}
