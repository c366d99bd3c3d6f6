/*
 * Canvas base that can switch to full-screen mode when constructed and looks up the Display of the
 * given MIDlet without keeping it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class FullScreenCanvas extends Canvas {
	public FullScreenCanvas(MIDlet midlet, boolean fullScreen) {
		if(fullScreen) {
			this.setFullScreenMode(true);
		}

		Display.getDisplay(midlet);
	}
}
