/*
 * Draws glyphs through a font with a small offset that swings between -1, 0 and +1. Within one
 * tick, successive draw calls alternate between -shift and +shift. Mode 0 moves glyphs vertically,
 * mode 1 moves them horizontally, and any other mode draws nothing. tick resets the alternation
 * and advances the swing once every delay + 1 ticks.
 */
import javax.microedition.lcdui.Graphics;

public final class OscillateEffect implements Effect {
	private int drawCount = 0;
	private int shift = 0;
	private boolean rising = false;
	private final int mode;
	private final int delay;
	private int timer = 0;

	public OscillateEffect() {
		this(0, 0);
	}

	public OscillateEffect(int mode, int delay) {
		this.mode = mode;
		this.delay = delay;
	}

	public final void draw(BitmapFont font, Graphics g, int glyph, int x, int y) {
		switch(this.mode) {
		case 0:
			font.draw(g, glyph, x, y + ((this.drawCount & 1) == 0?-this.shift:this.shift));
			break;
		case 1:
			font.draw(g, glyph, x + ((this.drawCount & 1) == 0?-this.shift:this.shift), y);
		}

		++this.drawCount;
	}

	public final void draw(BitmapFont font, Graphics g, int glyph, int x, int y, int anchor) {
		switch(this.mode) {
		case 0:
			font.drawAnchored(g, glyph, x, y + ((this.drawCount & 1) == 0?-this.shift:this.shift), anchor);
			break;
		case 1:
			font.drawAnchored(g, glyph, x + ((this.drawCount & 1) == 0?-this.shift:this.shift), y, anchor);
		}

		++this.drawCount;
	}

	/**
	 * Starting from shift 0 falling, the shift runs 0, -1, 0, 1, 0, -1; the direction flips only
	 * when it passes zero.
	 */
	public final void tick() {
		this.drawCount = 0;
		if(this.timer > 0) {
			--this.timer;
			return;
		}

		this.timer = this.delay;
		if(this.rising) {
			++this.shift;
			if(this.shift > 0) {
				this.rising = !this.rising;
				return;
			}
		} else {
			--this.shift;
			if(this.shift < 0) {
				this.rising = !this.rising;
			}
		}
	}
}
