import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// One player at a time: effects start at once, music and intro wait for update()
public final class Ui implements PlayerListener {

	private final byte[][] clips;

	private Player player;

	// clip sounding (-1: none), last looped clip, clip waiting for update()
	private volatile int current = -1;

	private int music = -1, next = -1;

	private boolean looping;

	private Ui(byte[][] clips) {
		this.clips = clips;
	}

	// ubyte count, then per clip an int length and the WAV bytes
	public static Ui load(String resource) {
		// Any failure, a missing resource included, gives null, so callers must check.
		DataInputStream in = null;
		try {
			in = new DataInputStream(Ui.class.getResourceAsStream(resource));
			byte[][] clips = new byte[in.readUnsignedByte()][];
			for (int i = 0; i < clips.length; ++i) {
				in.readFully(clips[i] = new byte[in.readInt()]);
			}
			return new Ui(clips);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	// now: cut what sounds (effects); else queue, kept if it already sounds
	public final void play(int clip, boolean now, boolean loop) {
		// Remembered so resume can bring the music back after stop.
		if (loop) {
			music = clip;
		}
		if (now) {
			start(clip, loop);
		} else if (clip != current) {
			next = clip;
		}
	}

	// the callers always stop at once
	public final void stop(boolean now) {
		// The parameter is unused. Any queued clip is dropped too.
		next = -1;
		current = -1;
		Player p = player;
		player = null;
		if (p != null) {
			try {
				p.close();
			} catch (Throwable e) {
			}
		}
	}

	public final void resume() {
		if (music >= 0) {
			play(music, false, true);
		}
	}

	// starts the queued clip once a single clip has ended (music gives way)
	public final void update() {
		// A looping clip gives way to the queued one. start clears next through stop, so it starts
		// only once.
		if (next >= 0 && (current < 0 || looping)) {
			start(next, next == music);
		}
	}

	private void start(int clip, boolean loop) {
		stop(true);
		try {
			Player p = Manager.createPlayer(new ByteArrayInputStream(clips[clip]), "audio/x-wav");
			p.addPlayerListener(this);
			if (loop) {
				// -1 loops without end.
				p.setLoopCount(-1);
			}
			// Set before start so an early END_OF_MEDIA matches p == player.
			player = p;
			current = clip;
			looping = loop;
			p.start();
		} catch (Throwable e) {
			// no sound: play on silently
			current = -1;
		}
	}

	public final void playerUpdate(Player p, String event, Object data) {
		// Events from an earlier, closed player are ignored. current is volatile because this
		// listener can run on another thread.
		if (p == player && !looping && END_OF_MEDIA.equals(event)) {
			current = -1;
		}
	}
}
