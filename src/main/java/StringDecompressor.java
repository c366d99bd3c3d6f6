/*
 * Loads a packed text resource and decodes its entries from a word dictionary, phrases built from
 * words, an escape table and a bit stream holding one length-prefixed record per entry. load or
 * readFrom must run before any decode, since decoding reads only the tables they fill. decodeAt
 * expands one record into bytes, decodeChars maps those bytes to chars through charTable, and
 * getEntry turns the result into a String. The bit reader keeps its position in fields, so decodes
 * cannot overlap.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public class StringDecompressor {
	private char[] charTable;
	private final static Class ownerClass;
	private int wordCount;
	private byte[] wordData;
	private short[] wordOffsets;
	private final short[] shortTable;
	private final short[] escapeTable;
	private int phraseCount;
	private byte[] phraseData;
	private short[] phraseOffsets;
	private int indexBits;
	private int count;
	private byte[] bitStream;
	private int[] streamOffsets;
	private byte[] scratch;
	private char[] charBuffer;
	private int bitBuffer;
	private int bitCount;
	private int bitPos;
	private byte[] tail;

	static {
		// The class found here supplies getResourceAsStream in load; if the lookup fails, Object's
		// class is used instead.
		Class candidate;
		try {
			candidate = Class.forName("StringDecompressor");
		} catch (ClassNotFoundException e) {
			candidate = new Object().getClass();
		}

		ownerClass = candidate;
	}

	/**
	 * The caps fix these array sizes for good; readTables fills them without resizing, so larger
	 * sections in the resource make reading fail with an exception.
	 */
	public StringDecompressor(int wordOffsetCap, int wordDataCap, int phraseOffsetCap, int phraseDataCap,
			 int streamOffsetCap, int bitStreamCap, int tailCap) {
		shortTable = new short[128];
		escapeTable = new short[32];
		charTable = new char[128];
		scratch = new byte[256];
		bitBuffer = 0;
		bitCount = 0;
		bitPos = 0;
		charBuffer = null;

		wordOffsets = new short[wordOffsetCap];
		wordData = new byte[wordDataCap];
		phraseOffsets = new short[phraseOffsetCap];
		phraseData = new byte[phraseDataCap];
		streamOffsets = new int[streamOffsetCap];
		bitStream = new byte[bitStreamCap];
		tail = new byte[tailCap];
	}

	public final void load(String resourceName) throws IOException {
		DataInputStream input = new DataInputStream(ownerClass.getResourceAsStream(resourceName));
		readFrom(input);
		input.close();
	}

	public final void readFrom(DataInput input) throws IOException {
		// The first byte gives the length of a header that is skipped unread.
		input.skipBytes(input.readByte());
		readTables(input);
	}

	private void readTables(DataInput in) throws IOException {
		int i = in.readUnsignedByte();
		int j = 0;
		while (i > 0) {
			charTable[j] = in.readChar();
			i--;
			j++;
		}

		wordCount = in.readUnsignedShort();
		i = in.readInt();
		in.readFully(wordData, 0, i);
		i = in.readUnsignedByte();
		j = 0;
		while (i > 0) {
			shortTable[j] = in.readShort();
			i--;
			j++;
		}

		phraseCount = in.readUnsignedShort();
		i = in.readInt();
		in.readFully(phraseData, 0, i);
		for (int n = 0; n < escapeTable.length; n++) {
			escapeTable[n] = in.readShort();
		}

		indexBits = in.readByte();
		count = in.readUnsignedShort();
		i = in.readInt();
		in.readFully(bitStream, 0, i);
		i = in.readUnsignedShort();
		in.readFully(tail, 0, i);

		// Rebuild the start offsets of each entry from the length stored in its header byte
		for (int m = 1; m < wordCount; m++) {
			// A word header keeps its literal length in the low five bits, and 0x40 adds one
			// back-distance byte: a header of 0x45 at offset 10 puts the next word at 17. Offset 0
			// stays zero from allocation.
			j = (wordOffsets[m - 1] & 0xFFFF) + (wordData[wordOffsets[m - 1] & 0xFFFF] & 31) + 1;
			wordOffsets[m] = (short) j;
			if ((wordData[wordOffsets[m - 1] & 0xFFFF] & 0x40) != 0) {
				wordOffsets[m]++;
			}
		}

		for (int k = 1; k < phraseCount; k++) {
			phraseOffsets[k] = (short) (
					(phraseOffsets[k - 1] & 0xFFFF) + (phraseData[phraseOffsets[k - 1] & 0xFFFF] & 31) + 1);
		}

		for (int k = 1; k < count; k++) {
			streamOffsets[k] = streamOffsets[k - 1] + (bitStream[streamOffsets[k - 1]] & 255) + 1;
		}
	}

	private int expandWord(int key, boolean spacePending, byte[] out, int pos) {
		int ptr = wordOffsets[key] & 0xFFFF;
		int i = wordData[ptr++];
		// Bit 0x20: the word starts with the expansion of an earlier word
		if ((i & 0x20) != 0) {
			// The prefix is the previous word, or with 0x40 the word a stored byte plus one places
			// back; prefixes never add a space, and the outer word adds one only when its 0x80 bit
			// is set.
			if ((i & 0x40) == 0) {
				pos = expandWord(key - 1, false, out, pos);
			} else {
				int j = (wordData[ptr++]) & 255;
				pos = expandWord(key - (j + 1), false, out, pos);
			}
		}

		for (int k = i & 31; k > 0; pos++) {
			out[pos] = wordData[ptr++];
			k--;
		}

		if (spacePending && (i & 0x80) != 0) {
			out[pos++] = 32;
		}

		return pos;
	}

	private int expandPhrase(int key, byte[] out, int pos) {
		int i = phraseOffsets[key] & 0xFFFF;
		int j = phraseData[i++];
		// The top three bits give how many phrases back a prefix phrase lies; it is expanded
		// before this phrase's own words.
		if ((j & 0xE0) != 0) {
			pos = expandPhrase(key - ((j & 0xE0) >> 5), out, pos);
		}

		for (int k = j & 31; k > 0; k--) {
			int l = phraseData[i++] & 255;
			// A set high bit joins the next byte into one value and uses two of the counted bytes:
			// 0x85 then 0x02 gives 5 | 2<<7 = 261, which is word 133. Values under 128 go through
			// shortTable.
			if ((l & 0x80) != 0) {
				l = (l & 0x7F) | (phraseData[i++] & 255) << 7;
				k--;
			}

			if (l < 128) {
				l = shortTable[l];
			} else {
				l -= 128;
			}

			pos = expandWord(l, true, out, pos);
		}

		return pos;
	}

	private int expandToken(int key, byte[] out, int pos) {
		// Escape codes map through escapeTable offset by 255, so a stored 1 becomes 256, which is
		// word 0; results from 32 to 255 throw.
		if (key < 32) {
			return expandToken(escapeTable[key] + 255, out, pos);
		}

		if (key > 255) {
			int i = key - 256;
			return i < wordCount ? expandWord(i, true, out, pos) : expandPhrase(i - wordCount, out, pos);
		}

		throw new IndexOutOfBoundsException();
	}

	private int readBits(int bits) {
		// Capping at 24 bits keeps a request plus up to seven leftover bits inside the 32-bit
		// buffer; bits come most significant first.
		if (bits < 0 || bits > 24) {
			throw new IllegalArgumentException();
		}

		while (bitCount < bits) {
			bitBuffer <<= 8;
			bitBuffer |= bitStream[bitPos++] & 255;
			bitCount += 8;
		}

		bitCount -= bits;
		return bitBuffer >> bitCount & (1 << bits) - 1;
	}

	public final int decodeAt(int streamIndex, byte[] out, int pos) {
		bitPos = streamOffsets[streamIndex];
		bitBuffer = 0;
		bitCount = 0;
		int bitsLeft = readBits(8) * 8;

		int i;
		do {
			i = readBits(8);
			// A set high bit adds indexBits higher bits above the low seven; results 128 to 255
			// are literal bytes, larger ones dictionary tokens. With indexBits 4, a 3-byte record
			// gives 24 bits: one extended token leaves 12, one plain token leaves 4, and the loop
			// ends because fewer than 8 bits are padding.
			if ((i & 0x80) != 0) {
				i = (i & 0x7F) | readBits(indexBits) << 7;
				bitsLeft -= indexBits;
			}

			bitsLeft -= 8;
			if (i < 32 || i > 255) {
				pos = expandToken(i, out, pos);
			} else {
				out[pos++] = (byte) i;
			}
		} while (bitsLeft >= 8);

		return pos;
	}

	public final int decodeChars(int streamIndex, char[] out, int pos) {
		if (scratch == null || scratch.length < out.length - pos) {
			scratch = new byte[out.length - pos];
		}

		int i = decodeAt(streamIndex, scratch, 0);

		for (int j = 0; j < i; pos++) {
			// Negative bytes stand for 128 to 255 and index charTable from zero, so 0x81 reads
			// charTable[1].
			out[pos] = scratch[j] < 0 ? charTable[(scratch[j] & 255) - 128] : (char) scratch[j];
			j++;
		}

		return pos;
	}

	public final String getEntry(int streamIndex) {
		if (charBuffer == null) {
			charBuffer = new char[128];
		}

		int i = 0;

		// Overflowing scratch or charBuffer lands here; 128 chars become 256, and decodeAt starts
		// the record over from its first bit.
		try {
			i = decodeChars(streamIndex, charBuffer, 0);
		} catch (ArrayIndexOutOfBoundsException e) {
			// Buffer too small: grow it and decode again
			charBuffer = new char[charBuffer.length * 2];
			return getEntry(streamIndex);
		}

		return new String(charBuffer, 0, i);
	}

	public final int getCount() {
		return count;
	}

	public final byte[] getTail() {
		return tail;
	}
}
