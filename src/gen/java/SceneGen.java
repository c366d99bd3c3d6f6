/*
 * Converts the sprite text art and the scene script into binary data. sprites() writes a
 * 256-colour palette and the pixel rows of every sprite, and scenes() writes one N.dat file of
 * frame sequences per scene number. Both call art(), whose insertion order fixes each sprite's
 * index, so a sprite number in a scene frame is its position in the sprites block.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Build time: the Pager's sprites (its block of /fe.dat) and its scenes (/0.dat../11.dat). */
public final class SceneGen {

	// palette 1..5: skin, hair, white, black, net; 169..180: the team colours a..l
	private static final int[] FIXED = {0xE8B080, 0x503018, 0xF8F8F8, 0x181818, 0xC8C8C8};
	private static final int[] TEAM = {0xE02020, 0x2040E0, 0xF0F0F0, 0x202020, 0xF0E020, 0x20A040,
			0xF08020, 0x60B0F0, 0x8030A0, 0x800020, 0x102060, 0x909090};

	/** 256 ARGB colours, then ubyte count and per sprite ubyte width, ubyte height, the palette indices. */
	static byte[] sprites(File data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < 256; i++) {
			// Index 0 is fully transparent. Indices 1..5 and 169..180 take the fixed and team
			// colours, 192..255 take grey, and every other index is opaque black.
			out.writeInt(i == 0 ? 0 : 0xff000000 | (i <= 5 ? FIXED[i - 1]
					: i >= 169 && i < 181 ? TEAM[i - 169] : i >= 192 ? 0x909090 : 0));
		}
		Map<String, byte[][]> sprites = art(data);
		out.writeByte(sprites.size());
		for (byte[][] rows : sprites.values()) {
			out.writeByte(rows[0].length);
			out.writeByte(rows.length);
			for (byte[] row : rows) {
				out.write(row);
			}
		}
		return bytes.toByteArray();
	}

	/** N.dat: ubyte sequences; each: ushort length, its frames: ubyte ticks, ubyte n, n x ubyte sprite, x, y. */
	static void scenes(File data, File out) throws IOException {
		// This is the same order sprites() writes, so indexOf gives the sprite number the sprites
		// block uses.
		List<String> names = new ArrayList<>(art(data).keySet());
		Map<String, ByteArrayOutputStream> defs = new HashMap<>();
		Map<Integer, List<ByteArrayOutputStream>> scenes = new TreeMap<>();
		List<ByteArrayOutputStream> scene = null;
		ByteArrayOutputStream seq = null;
		for (String line : lines(data, "scenes.txt")) {
			String[] t = line.split("\\s+");
			switch (t[0]) {
			// scene starts a new list and seq adds a sequence to it. def makes a named sequence
			// outside any scene, and use appends that same buffer, so one def can go into several
			// scene files.
			case "scene" -> scenes.put(Integer.parseInt(t[1]), scene = new ArrayList<>());
			case "seq" -> scene.add(seq = new ByteArrayOutputStream());
			case "def" -> defs.put(t[1], seq = new ByteArrayOutputStream());
			case "use" -> scene.add(defs.get(t[1]));
			default -> {
				seq.write(check(t[0], 127));
				// The frame header is ticks (0..127), then the placement count: "4 a 10 20 b 30
				// 40" has 7 tokens, and 7 / 3 = 2.
				seq.write(t.length / 3);
				for (int i = 1; i < t.length; i += 3) {
					int sprite = names.indexOf(t[i]);
					// An unknown sprite name, or a triple cut short by the end of the line,
					// rejects the whole line.
					if (sprite < 0 || i + 2 >= t.length) {
						throw new IOException("scenes.txt: " + line);
					}
					seq.write(sprite);
					seq.write(check(t[i + 1], 255));
					seq.write(check(t[i + 2], 255));
				}
			}
			}
		}
		// The TreeMap writes scenes in ascending number order.
		for (Map.Entry<Integer, List<ByteArrayOutputStream>> e : scenes.entrySet()) {
			try (DataOutputStream file = new DataOutputStream(new FileOutputStream(new File(out, e.getKey() + ".dat")))) {
				file.writeByte(e.getValue().size());
				for (ByteArrayOutputStream s : e.getValue()) {
					file.writeShort(s.size());
					s.writeTo(file);
				}
			}
		}
	}

	private static int check(String number, int max) throws IOException {
		int value = Integer.parseInt(number);
		if (value < 0 || value > max) {
			throw new IOException("scenes.txt: " + number + " out of range");
		}
		return value;
	}

	/** The sprites by name in file order, rows of palette indices, then the goal. */
	private static Map<String, byte[][]> art(File data) throws IOException {
		Map<String, byte[][]> sprites = new LinkedHashMap<>();
		List<String> lines = lines(data, "scene-sprites.txt");
		// A final "=" flushes the last group of rows. The first "=" flushes nothing because names
		// is still empty.
		lines.add("=");
		String[] names = {};
		List<String> rows = new ArrayList<>();
		for (String line : lines) {
			if (!line.startsWith("=")) {
				rows.add(line);
				continue;
			}
			for (int m = 0; m < names.length; m++) {
				byte[][] pixels = new byte[rows.size()][rows.get(0).length()];
				for (int y = 0; y < pixels.length; y++) {
					for (int x = 0; x < pixels[0].length; x++) {
						// The first two names of a group use the rows as drawn; later names mirror
						// them left to right.
						char c = rows.get(y).charAt(m < 2 ? x : pixels[0].length - 1 - x);
						int index = ".shwkn".indexOf(c);
						// The letters in .shwkn map to indices 0..5. A digit d gives 176 + 16d,
						// plus 8 for odd-numbered names; for example, '1' under the second name
						// gives 176 + 16 + 8 = 200.
						pixels[y][x] = (byte) (index >= 0 ? index : 176 + 16 * (c - '0') + (m & 1) * 8);
					}
				}
				sprites.put(names[m], pixels);
			}
			names = line.substring(1).trim().split("\\s+");
			rows.clear();
		}
		// goal: white frame, net lines every 6 pixels
		byte[][] goal = new byte[40][100];
		for (int y = 0; y < 40; y++) {
			for (int x = 0; x < 100; x++) {
				// Rows 0..2 and columns 0..2 and 97..99 are index 3. Other pixels on every sixth
				// row or column are index 5, and the rest are 0, so the bottom edge stays open.
				goal[y][x] = (byte) (y < 3 || x < 3 || x > 96 ? 3 : x % 6 == 0 || y % 6 == 0 ? 5 : 0);
			}
		}
		sprites.put("net", goal);
		return sprites;
	}

	private static List<String> lines(File data, String name) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(new File(data, name).toPath())) {
			// The list is mutable, so art can append its "=" sentinel.
			if (!line.isBlank() && !line.startsWith("#")) {
				lines.add(line.trim());
			}
		}
		return lines;
	}
}
