/*
 * Scrolling panel of text lines on ListBase. Each line is stored as a reference to a caller's char
 * array with a start and length, so the array must stay unchanged while it is shown. appendText
 * word-wraps text into lines and addLine stores them. layout copies the visible window of lines
 * into Item objects, and paint draws those items. setText clears, wraps and rewinds in one call.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPanel extends ListBase {
	private final Item[] lines;
	private final char[][] texts;
	private final int[] starts;
	private final int[] lengths;
	private final Effect[] effects;
	private int[] tabStops = null;

	public TextPanel(BitmapFont font, int capacity, int width, int height, boolean wrap, int spacing) {
		super(font, capacity, width, height, wrap, spacing);
		this.lines = Item.create(font, width, super.visibleRows);
		this.texts = new char[capacity][];
		this.starts = new int[capacity];
		this.lengths = new int[capacity];
		this.effects = new Effect[capacity];
	}

	public TextPanel(BitmapFont font, int capacity, int width, boolean wrap, int spacing) {
		// The height fits all capacity lines at the font height plus spacing.
		this(font, capacity, width, ListBase.totalHeight(capacity, font.height, spacing), wrap, spacing);
	}

	public final void clear() {
		// Dropping the array references lets discarded text be garbage collected.
		for(int i = 0; i < super.count; ++i) {
			this.texts[i] = null;
			this.effects[i] = null;
		}

		super.clearItems();
	}

	// Empties the panel for the next screen
	public final void reset() {
		this.clear();
		super.reset();
	}

	public final void setColumns(int[] tabStops) {
		this.tabStops = tabStops;
	}

	public final int addLine(char[] text) {
		return this.addLine(text, 0, text.length);
	}

	public final int addLine(char[] text, int start, int length) {
		// When the panel is full the line is dropped and -1 is returned, so appendText loses any
		// overflow.
		if(super.count < super.capacity) {
			this.texts[super.count] = text;
			this.starts[super.count] = start;
			this.lengths[super.count] = length;
			return ++super.count - 1;
		} else {
			return -1;
		}
	}

	public final void appendText(char[] text) {
		this.appendText(text, 0, text.length);
	}

	// Word-wraps the text into lines that fit the panel width
	public final void appendText(char[] text, int start, int end) {
		int position = start;

		int trimmedEnd;
		// Trailing spaces and zero-width spaces are trimmed, so they never create an empty final
		// line.
		for(trimmedEnd = end; trimmedEnd > 0 && (text[trimmedEnd - 1] == ' ' || text[trimmedEnd - 1] == '\u200b'); --trimmedEnd) {
		}

		int wordEnd = position;
		int lineStart = start;
		int previousWordEnd = start;

		while(position < trimmedEnd) {
			char c;
			for(wordEnd = position; wordEnd < trimmedEnd && (c = text[wordEnd]) != ' ' && c != '\u200b' && c != '\n'; ++wordEnd) {
			}

			// A word that pushes the line to itemWidth or beyond ends the line at the previous
			// word. Example: "hello world" that is too wide emits "hello" and starts the next line
			// at "world". A single word wider than the panel stays whole, because lineStart <
			// position fails.
			if(super.font.stringWidth(text, lineStart, wordEnd - lineStart) >= super.itemWidth && lineStart < position) {
				this.addLine(text, lineStart, previousWordEnd - lineStart);
				lineStart = position;
			}

			// A newline ends the line at once, even if it would fit the width.
			if(wordEnd < trimmedEnd && text[wordEnd] == '\n') {
				this.addLine(text, lineStart, wordEnd - lineStart);
				lineStart = wordEnd + 1;
			}

			position = wordEnd + 1;
			previousWordEnd = wordEnd;
		}

		// Adds whatever text is left after the last break.
		if(wordEnd == trimmedEnd && wordEnd - lineStart > 0) {
			this.addLine(text, lineStart, wordEnd - lineStart);
		}

	}

	public final int setText(String text) {
		return this.setText(text.toCharArray());
	}

	public final int setText(char[] text) {
		return this.setText(text, 0, text.length);
	}

	private int setText(char[] text, int start, int end) {
		this.clear();
		this.appendText(text, start, end);
		// Scrolling returns to the top; the result is the number of stored lines.
		super.reset();
		return super.count;
	}

	protected final void layout() {
		super.layout();
		int line = 0;

		// Visible slot n shows line firstVisible + n, and slots past count are cleared. With font
		// height 12 and spacing 2, slot 2 sits at originY + 28.
		for(int index = super.firstVisible; line < super.visibleRows; ++index) {
			if(index < super.count) {
				this.lines[line].setText(this.texts[index], this.starts[index], this.lengths[index], this.tabStops);
				this.lines[line].setEffect(this.effects[index]).setPosition(super.anchorX, super.originY + line * (super.font.height + super.spacing), super.alignFlags | Graphics.BASELINE);
			} else {
				this.lines[line].clear();
			}

			++line;
		}

	}

	protected final boolean move(boolean up, boolean down, boolean left, boolean right) {
		if(up && (super.firstVisible > 0 || super.wrapAround)) {
			--super.firstVisible;
			if(super.firstVisible < 0) {
				super.firstVisible = super.count - 1;
			}
		}

		if(down && (super.firstVisible + super.visibleRows < super.count || super.wrapAround)) {
			++super.firstVisible;
			if(super.firstVisible >= super.count) {
				super.firstVisible = 0;
			}
		}

		this.layout();
		return up || down;
	}

	public final void paint(Graphics graphics, int x, int y) {
		super.paint(graphics, x, y);

		// Only min(count, visibleRows) items are painted, from the last to the first.
		for(int i = (super.count < super.visibleRows?super.count:super.visibleRows) - 1; i >= 0; --i) {
			this.lines[i].paint(graphics, x, y);
		}

	}
}
