/*
 * Animates a glyph by adding a rising offset to its index, so that consecutive glyphs act as
 * frames. tick advances the offset after each delay + 1 ticks.
 */
import javax.microedition.lcdui.Graphics;

// Steps the glyph index through consecutive frames
public final class ScrollEffect implements Effect {
	private final int delay;
	private final int step;
	private final int limit;
	private int offset;
	private int timer;

	public ScrollEffect(int delay, int step, int steps) {
		this.delay = delay;
		this.step = step;
		this.limit = step * steps;
	}

	public final void draw(BitmapFont font, Graphics g, int glyph, int x, int y) {
		font.draw(g, glyph + this.offset, x, y);
	}

	public final void draw(BitmapFont font, Graphics g, int glyph, int x, int y, int anchor) {
		font.drawAnchored(g, glyph + this.offset, x, y, anchor);
	}

	public final void tick() {
		this.timer -= 1;
		if(this.timer < 0) {
			this.timer = this.delay;
			// The offset reaches limit before it resets; step 1 with 3 steps gives offsets 1, 2,
			// 3, 0, which is steps + 1 frames.
			this.offset = this.offset < this.limit?this.offset + this.step:0;
		}

	}
}
