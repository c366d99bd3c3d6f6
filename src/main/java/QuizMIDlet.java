/*
 * Starts the quiz on a LayoutCanvas and drives it from its own thread at about 15 frames a second,
 * until the canvas stops running.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// The start: shows LayoutCanvas and runs it 15 times a second
public final class QuizMIDlet extends MIDlet implements Runnable {
	private LayoutCanvas canvas;

	private Thread loop;

	private boolean paused;

	protected final void startApp() throws MIDletStateChangeException {
		if (this.canvas == null) {
			try {
				this.canvas = new LayoutCanvas(this, 0, 0);
			} catch (IOException e) {
				throw new MIDletStateChangeException(e.toString());
			}
		}
		Display.getDisplay(this).setCurrent(this.canvas);
		this.paused = false;
		this.canvas.resumeGame();
		// A thread is started only when none is alive, so resuming never runs two loops.
		if (this.loop == null || !this.loop.isAlive()) {
			this.loop = new Thread(this);
			this.loop.start();
		}
	}

	protected final void pauseApp() {
		// This is set before pausing, so that a loop which ends during the pause does not destroy
		// the MIDlet.
		this.paused = true;
		this.canvas.pauseGame();
	}

	protected final void destroyApp(boolean unconditional) {
		if (this.canvas != null) {
			this.canvas.pauseGame();
		}
	}

	public final void run() {
		while (this.canvas.isRunning()) {
			long next = System.currentTimeMillis() + 1000 / 15;
			this.canvas.run();
			// A frame that takes more than 66 ms gets no sleep, so the loop simply runs slower.
			long wait = next - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
			}
		}
		// stopped by the main menu's Exit, not by a pause
		if (!this.paused) {
			notifyDestroyed();
		}
	}
}
