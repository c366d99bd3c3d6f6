/*
 * Declares what a placeable part offers: its width, anchored positioning and painting at an
 * offset.
 */
import javax.microedition.lcdui.Graphics;

public interface Widget {
	int getWidth();

	Widget setPosition(int x, int y, int alignment);

	void paint(Graphics graphics, int x, int y);
}
