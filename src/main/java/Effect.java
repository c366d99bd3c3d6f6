/*
 * Per-glyph drawing effect: a plain or an anchored draw, plus tick() to advance its animation
 * state.
 */
import javax.microedition.lcdui.Graphics;

public interface Effect {

	void draw(BitmapFont font, Graphics g, int glyphIndex, int x, int y);

	/**
	 * Draw item using alignment.
	 */
	void draw(BitmapFont font, Graphics g, int glyphIndex, int x, int y, int anchor);

	void tick();

}
