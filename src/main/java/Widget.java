import javax.microedition.lcdui.Graphics;

public interface Widget {
	int getSize();

	Widget withPosition(int x, int y, int alignment);

	void draw(Graphics graphics, int x, int y);
}
