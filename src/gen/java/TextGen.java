/*
 * Turns texts.txt into the string file st.dat, and each language's questions file into a
 * table-coded text file. Texts are grouped by language code, with "*" for strings shared by every
 * language. A language's text 37 names its questions file, so texts.txt is read first.
 */
import java.io.*;
import java.nio.file.Files;
import java.util.*;

/** Writes /st.dat (LocalizedText) and each language's question list (StringDecompressor). */
public final class TextGen {
	public static void write(File data, File out) throws IOException {
		List<String> codes = new ArrayList<>(), names = new ArrayList<>();
		Map<String, TreeMap<Integer, String>> texts = new HashMap<>();
		texts.put("*", new TreeMap<>());
		int count = 0;
		for (String line : Files.readAllLines(new File(data, "texts.txt").toPath())) {
			if (line.isEmpty()) continue;
			String[] f = line.split(" ", 3);
			// A line "@ code name" declares a language. It has to come before that language's
			// texts, because texts.get looks up the map entry that the declaration creates.
			if (f[0].equals("@")) {
				codes.add(f[1]);
				names.add(f[2]);
				texts.put(f[1], new TreeMap<>());
				continue;
			}
			int index = Integer.parseInt(f[1]);
			texts.get(f[0]).put(index, f[2].replace("\\n", "\n").replace("\\t", "\t"));
			// count is one past the highest index in any language, so any gaps in the numbering
			// still count.
			count = Math.max(count, index + 1);
		}
		out.mkdirs();

		// Header after its own length: string count, language count, name and code of each
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(head);
		h.writeByte(count);
		h.writeByte(codes.size());
		for (int i = 0; i < codes.size(); i++) {
			h.writeUTF(names.get(i));
			h.writeUTF(codes.get(i));
		}
		try (DataOutputStream st = new DataOutputStream(new FileOutputStream(new File(out, "st.dat")))) {
			st.writeShort(head.size());
			head.writeTo(st);
			st.write(section(texts.get("*")));
			// loadEntry skips lang*2, reads T, skips T+2: T is counted from the end of the next entry
			int n = codes.size(), offset = 0;
			byte[][] sections = new byte[n][];
			for (int i = 0; i < n; i++) {
				sections[i] = section(texts.get(codes.get(i)));
				// Entry i is 2(n-1-i) plus the length of the sections before it. With n = 2, entry
				// 0 is 2, so skipping 2 + 2 passes entry 1 and the total to reach section 0. Entry
				// 1 is the length of section 0, so skipping that plus 2 lands on section 1.
				st.writeShort(2 * (n - 1 - i) + offset);
				offset += sections[i].length;
			}
			st.writeShort(offset);
			for (byte[] s : sections) st.write(s);
		}

		for (String code : codes) {
			String path = texts.get(code).get(37);
			List<String> categories = new ArrayList<>();
			List<Character> chars = new ArrayList<>();
			ByteArrayOutputStream bits = new ByteArrayOutputStream(), tail = new ByteArrayOutputStream();
			int entries = 0;
			for (String line : Files.readAllLines(new File(data, "questions-" + code + ".txt").toPath())) {
				if (line.isEmpty()) continue;
				String[] f = line.split("\\|");
				if (f.length != 5) throw new IOException("question needs 4 texts: " + line);
				if (!categories.contains(f[0])) categories.add(f[0]);
				// tail holds one category index byte per question, followed by the category count
				// and the category names.
				tail.write(categories.indexOf(f[0]));
				for (int k = 1; k < 5; k++, entries++) bits.write(entry(f[k], chars));
			}
			DataOutputStream t = new DataOutputStream(tail);
			t.writeByte(categories.size());
			for (String c : categories) t.writeUTF(c);
			// The first character of the path is dropped to make it relative to out.
			try (DataOutputStream q = new DataOutputStream(new FileOutputStream(new File(out, path.substring(1))))) {
				q.writeByte(0);
				// entry() fills chars across all of this language's questions, so every token
				// indexes this one table.
				q.writeByte(chars.size());
				for (char c : chars) q.writeChar(c);
				q.writeShort(0); // no words
				q.writeInt(0);
				q.writeByte(0); // no short table
				q.writeShort(0); // no phrases
				q.writeInt(0);
				for (int i = 0; i < 32; i++) q.writeShort(0); // escape table
				q.writeByte(8); // index bits
				q.writeShort(entries);
				q.writeInt(bits.size());
				bits.writeTo(q);
				q.writeShort(tail.size());
				tail.writeTo(q);
			}
		}
	}

	/** ubyte count, then (ubyte index, UTF) pairs. */
	private static byte[] section(Map<Integer, String> strings) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeByte(strings.size());
		for (Map.Entry<Integer, String> e : strings.entrySet()) {
			d.writeByte(e.getKey());
			d.writeUTF(e.getValue());
		}
		return bytes.toByteArray();
	}

	/** Length byte, then ASCII 32-126 as bytes and other chars as char table tokens 0x80|k, 1. */
	private static byte[] entry(String text, List<Character> chars) throws IOException {
		ByteArrayOutputStream e = new ByteArrayOutputStream();
		e.write(0);
		for (char c : text.toCharArray()) {
			if (c >= 32 && c < 127) e.write(c);
			else {
				if (!chars.contains(c)) chars.add(c);
				int value = 128 + chars.indexOf(c);
				e.write(0x80 | value & 0x7F);
				e.write(value >> 7);
			}
		}
		byte[] b = e.toByteArray();
		// At most 128 table chars keep value in 128..255, so the second token byte is always 1;
		// for example, k = 5 gives 0x85, 1. More chars, an empty text or a body over 255 bytes is
		// rejected.
		if (text.isEmpty() || b.length > 256 || chars.size() > 128) throw new IOException("bad entry: " + text);
		b[0] = (byte) (b.length - 1);
		return b;
	}
}
