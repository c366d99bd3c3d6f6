/*
 * Loads localized character strings from a resource file. The constructor reads only the header:
 * the string slot count and each language's name and code. selectLanguage reopens the resource and
 * fills the slots with the common strings and then the chosen language's strings, so a string read
 * through getChars, getString or getLines reflects the last language loaded.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class LocalizedText {
	public static final char[] EMPTY_CHARS = {};
	private final String resourcePath;
	private final char[][] strings;
	private final int languageCount;
	private final char[][] languageNames;
	private final char[][] languageCodes;
	private int currentLanguage = -1;

	public LocalizedText(String path) throws IOException {
		this.resourcePath = path;
		DataInputStream stream;
		(stream = new DataInputStream(this.getClass().getResourceAsStream(path))).skipBytes(2);
		this.strings = new char[stream.readUnsignedByte()][];
		this.languageCount = stream.readUnsignedByte();
		this.languageNames = new char[this.languageCount][];
		this.languageCodes = new char[this.languageCount][];
		for(int i = 0; i < this.languageCount; ++i) {
			this.languageNames[i] = stream.readUTF().toCharArray();
			this.languageCodes[i] = stream.readUTF().toCharArray();
		}

		stream.close();
	}

	public final int size() {
		return this.languageCount;
	}

	public final char[] getName(int index) {
		// Negative indexes wrap, so -1 names the last language.
		while(index < 0) {
			index += this.languageCount;
		}

		return this.languageNames[index % this.languageCount];
	}

	public final int getCurrentIndex() {
		return this.currentLanguage;
	}

	// '_' and '-' in the requested code match any character
	private int findLanguage(char[] code, int len) {
		int found = -1;
		for(int i = 0; i < this.languageCount; ++i) {
			// When several codes match, the last one in the file wins. For example, requested
			// "de-AT" fails the 5-character test against "de_DE" at 'A' but matches its first 2
			// characters.
			if(this.languageCodes[i].length >= len && code.length >= len) {
				boolean matches = true;
				for(int j = 0; j < len; ++j) {
					if(this.languageCodes[i][j] != code[j] && code[j] != '_' && code[j] != '-') {
						matches = false;
						break;
					}
				}

				if(matches) {
					found = i;
				}
			}
		}

		return found;
	}

	private int selectLanguage(char[] code) {
		int index;
		// Tries a full 5-character code, then the 2-character language prefix, then falls back to
		// language 0.
		if((index = this.findLanguage(code, 5)) < 0 && (index = this.findLanguage(code, 2)) < 0) {
			index = 0;
		}

		return this.selectLanguage(index);
	}

	public final int selectLanguage(String locale) {
		return locale != null?this.selectLanguage(locale.toCharArray()):this.selectLanguage(0);
	}

	public final int selectLanguage(int index) {
		while(index < 0) {
			index += this.languageCount;
		}

		index %= this.languageCount;
		if(this.currentLanguage != index) {
			// The index is stored before loading, so a repeat call with the same index does not
			// reread the file.
			this.currentLanguage = index;

			try {
				// Common strings first, then the strings of the selected language
				DataInputStream stream;
				(stream = new DataInputStream(this.getClass().getResourceAsStream(this.resourcePath))).skipBytes(stream.readUnsignedShort());

				int remaining;
				for(remaining = stream.readUnsignedByte(); remaining > 0; --remaining) {
					this.strings[stream.readUnsignedByte()] = stream.readUTF().toCharArray();
				}

				// Moves to this language's 2-byte entry in a table, reads that value, and skips
				// that many bytes plus 2 to reach the language's strings.
				stream.skipBytes(this.currentLanguage * 2);
				stream.skipBytes(stream.readUnsignedShort() + 2);

				for(remaining = stream.readUnsignedByte(); remaining > 0; --remaining) {
					this.strings[stream.readUnsignedByte()] = stream.readUTF().toCharArray();
				}

				stream.close();
			} catch (IOException ignored) {
			}
		}

		return this.currentLanguage;
	}

	public final char[] getChars(int index) {
		return this.strings[index];
	}

	public final String getString(int index) {
		return new String(this.getChars(index));
	}

	public final String[] getLines(int index) {
		// Splits on '\n'. For example, "ab\n" gives two lines, "ab" and an empty string.
		int length = this.strings[index].length;
		int lineCount = 1;

		int position;
		for(position = 0; position < length; ++position) {
			if(this.strings[index][position] == '\n') {
				++lineCount;
			}
		}

		String[] lines = new String[lineCount];
		position = 0;

		for(int line = 0; line < lineCount; ++line) {
			int lineLength;
			for(lineLength = 0; position + lineLength < length && this.strings[index][position + lineLength] != '\n'; ++lineLength) {
			}

			lines[line] = new String(this.strings[index], position, lineLength);
			position += lineLength + 1;
		}

		return lines;
	}
}
