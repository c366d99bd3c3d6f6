/*
 * Plays animated scenes: a cover tile layer drawn at the widget's position with palette-indexed
 * sprites over it. The constructor reads a 256-colour palette and the sprites and builds images
 * from them; load reads a scene's sequences, rewinds the cover and starts sequence 0; update steps
 * frames once per call and paint draws the current frame. load must run before update or paint,
 * since both read the sequences.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Scenes of sprites over the cover picture. */
public final class Pager implements Widget {

	private final int width, height;

	private final TileLayerBase cover;

	// 256 ARGB colours, 0 transparent
	private final int[] palette = new int[256];

	// sprites: palette indices, row by row
	private final byte[][] pixels;

	private final int[] widths;

	private final Image[] images;

	// scene: per sequence its frames (ticks, n, n x (sprite, x, y))
	private byte[][] sequences;

	/**
	 * frame is the byte offset of the current frame in its sequence, ticks the update calls spent
	 * on it.
	 */
	private int sequence, frame, ticks, x, y;

	public Pager(int width, int height, TileLayerBase cover, DataInput in) throws IOException {
		this.width = width;
		this.height = height;
		this.cover = cover;
		for (int i = 0; i < 256; i++) {
			palette[i] = in.readInt();
		}
		int count = in.readUnsignedByte();
		pixels = new byte[count][];
		widths = new int[count];
		images = new Image[count];
		for (int i = 0; i < count; i++) {
			widths[i] = in.readUnsignedByte();
			// Each sprite is a width byte, a height byte, then width times height palette indices;
			// the height is recovered later from the array length.
			pixels[i] = new byte[widths[i] * in.readUnsignedByte()];
			in.readFully(pixels[i]);
		}
		setPalette(palette);
	}

	public final int[] getPalette(int[] dest) {
		if (dest == null) {
			dest = new int[256];
		}
		System.arraycopy(palette, 0, dest, 0, 256);
		return dest;
	}

	/**
	 * Rebuilds every sprite image from the given colours, with alpha kept, so index 0 mapped to 0
	 * comes out transparent.
	 */
	public final void setPalette(int[] colors) {
		for (int i = 0; i < images.length; i++) {
			byte[] src = pixels[i];
			int[] rgb = new int[src.length];
			for (int k = 0; k < src.length; k++) {
				rgb[k] = colors[src[k] & 0xff];
			}
			images[i] = Image.createRGBImage(rgb, widths[i], src.length / widths[i], true);
		}
	}

	public final void load(String resource) throws IOException {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
		sequences = new byte[in.readUnsignedByte()][];
		for (int i = 0; i < sequences.length; i++) {
			sequences[i] = new byte[in.readUnsignedShort()];
			in.readFully(sequences[i]);
		}
		in.close();
		cover.rewind();
		playSequence(0);
	}

	public final void playSequence(int n) {
		sequence = n;
		frame = 0;
		ticks = 0;
	}

	// steps a frame; true when the sequence has ended (loop: it starts again)
	public final boolean update(boolean loop) {
		byte[] s = sequences[sequence];
		// A frame lasts as many calls as its first byte; e.g. a byte of 3 returns false on the
		// first two calls and moves on at the third.
		if (++ticks < (s[frame] & 0xff)) {
			return false;
		}
		// Skips the two header bytes and three bytes per sprite; e.g. a frame at offset 0 with 2
		// sprites puts the next one at 8.
		int next = frame + 2 + 3 * s[frame + 1];
		if (next < s.length) {
			frame = next;
			ticks = 0;
			return false;
		}
		if (loop) {
			playSequence(sequence);
		}
		return true;
	}

	@Override
	public final int getWidth() {
		return width;
	}

	@Override
	public final Widget setPosition(int x, int y, int anchor) {
		// Stored as the top-left corner; the anchor is resolved here, once, on the fixed size.
		this.x = (anchor & Graphics.HCENTER) != 0 ? x - width / 2 : (anchor & Graphics.RIGHT) != 0 ? x - width : x;
		this.y = (anchor & Graphics.VCENTER) != 0 ? y - height / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - height : y;
		return this;
	}

	@Override
	public final void paint(Graphics g, int x, int y) {
		x += this.x;
		y += this.y;
		cover.paint(g, x, y);
		byte[] s = sequences[sequence];
		// Sprite coordinates are read unsigned, 0 to 255 from the scene's top-left.
		for (int i = frame + 2, end = i + 3 * s[frame + 1]; i < end; i += 3) {
			g.drawImage(images[s[i] & 0xff], x + (s[i + 1] & 0xff), y + (s[i + 2] & 0xff), Graphics.TOP | Graphics.LEFT);
		}
	}
}
