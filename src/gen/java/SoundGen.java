import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes /au.dat: ubyte count, then per clip an int length and a WAV (8 kHz, 8-bit mono PCM). */
public final class SoundGen {
	private static final int RATE = 8000;

	// per clip: pairs of (semitones from A4, length in 1/100 s)
	private static final int[][] CLIPS = {
		{ 10, 8, 15, 16 }, // 0 right answer
		{ -14, 12, -17, 20 }, // 1 wrong answer
		{ 3, 12, 7, 12, 10, 12, 15, 12, 10, 12, 7, 12, 8, 12, 5, 12 }, // 2 menu music (looped)
		{ 27, 4, 25, 4, 27, 4, 25, 4, 27, 16 }, // 3 kick-off whistle
		{ 3, 8, 7, 8, 10, 8, 15, 20 }, // 4 intro
		{ 12, 8 }, // 5 changed answer
	};

	public static void write(File data, File out) throws IOException {
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(out, "au.dat")))) {
			o.writeByte(CLIPS.length);
			for (int[] notes : CLIPS) {
				byte[] wav = wav(notes);
				o.writeInt(wav.length);
				o.write(wav);
			}
		}
	}

	private static byte[] wav(int[] notes) {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		double phase = 0;
		for (int i = 0; i < notes.length; i += 2) {
			double step = 2 * Math.PI * 440 * Math.pow(2, notes[i] / 12.0) / RATE;
			int n = notes[i + 1] * RATE / 100;
			for (int s = 0; s < n; s++, phase += step) {
				double env = Math.min(1, Math.min(s / 80.0, (n - s) / 160.0)); // no clicks, loops cleanly
				pcm.write(128 + (int) Math.round(90 * env * Math.sin(phase)));
			}
		}
		int n = pcm.size();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes("RIFF".getBytes());
		le(b, 36 + n, 4);
		b.writeBytes("WAVEfmt ".getBytes());
		le(b, 16, 4); le(b, 1, 2); le(b, 1, 2); le(b, RATE, 4); le(b, RATE, 4); le(b, 1, 2); le(b, 8, 2);
		b.writeBytes("data".getBytes());
		le(b, n, 4);
		b.writeBytes(pcm.toByteArray());
		return b.toByteArray();
	}

	private static void le(ByteArrayOutputStream b, int v, int bytes) {
		for (int i = 0; i < bytes; i++) b.write(v >> 8 * i);
	}
}
