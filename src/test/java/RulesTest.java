/*
 * Checks the game's rules by calling its classes directly instead of pressing keys. The phone is
 * started once for the class; its running canvas supplies the fonts, and a second, never-run
 * canvas `game` is changed through reflection for the league and save tests. Each test builds its
 * own widgets, panels or buffers and compares them with the source text files, with drawn pixels,
 * or with values traced by hand. Tests share `game` and `small`, so every test sets the fields it
 * reads and does not depend on the order in which tests run.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game rests on, called on the game's own classes and data. */
public class RulesTest extends Phone {
	/**
	 * Built but never run, so its private fields can be set and its private methods called without
	 * the frame loop changing them in between.
	 */
	static LayoutCanvas game;
	static BitmapFont small;

	@BeforeClass
	public static void load() throws Exception {
		// Ensures `m` and `c` exist before the fonts are read from the running canvas.
		phone();
		small = get(c, "smallFont");
		game = new LayoutCanvas(m, 0, 0); // not started: its rules only
	}

	@Test
	public void decoderGivesEveryQuestionOfTheSource() throws Exception {
		for (String language : new String[] { "en", "de" }) {
			StringDecompressor words = new StringDecompressor(LayoutCanvas.layoutValue(144), LayoutCanvas.layoutValue(145),
					LayoutCanvas.layoutValue(146), LayoutCanvas.layoutValue(147), LayoutCanvas.layoutValue(148),
					LayoutCanvas.layoutValue(149) * 1024, LayoutCanvas.layoutValue(150));
			// Entries come in fours per question, matching fields 1 to 4 of each source line: the
			// question, the right answer, then two wrong answers.
			words.load("/q" + language + ".dat");
			List<String> categories = new ArrayList<>();
			int question = 0;
			// The tail holds one category byte per question, then a count byte and the category
			// names as UTF strings.
			byte[] tail = words.getTail();
			for (String line : Files.readAllLines(Paths.get("src/data/questions-" + language + ".txt"))) {
				if (line.isEmpty()) continue;
				String[] texts = line.split("\\|");
				if (!categories.contains(texts[0])) categories.add(texts[0]);
				// Categories are numbered by first appearance: source categories X, Y, X give the
				// bytes 0, 1, 0.
				assertEquals(categories.indexOf(texts[0]), tail[question]);
				for (int k = 1; k < 5; k++) {
					assertEquals(texts[k], words.getEntry(4 * question + k - 1));
					// and it fits its panel on the question screen, no line lost
					int row = k == 1 ? 20 : 23;
					TextPanel panel = new TextPanel(small, LayoutCanvas.layoutValue(row), LayoutCanvas.layoutValue(row + 1), false, 0);
					panel.setText(texts[k]);
					// Joining the wrapped lines with spaces gives back the text only if the panel
					// dropped no word and broke only at spaces.
					assertEquals(texts[k], String.join(" ", lines(panel)));
				}
				question++;
			}
			assertEquals(4 * question, words.getCount());
			// after the category bytes: their names
			java.io.DataInputStream names = new java.io.DataInputStream(new java.io.ByteArrayInputStream(tail, question, tail.length - question));
			assertEquals(categories.size(), names.readUnsignedByte());
			for (String name : categories)
				assertEquals(name, names.readUTF());
		}
	}

	@Test
	public void languageFollowsTheLocaleAndHasEveryText() throws Exception {
		LocalizedText texts = new LocalizedText("/st.dat");
		String[] locales = { "de", "de-at", "de_ch", "en_gb", "en", "fr_fr", "d", null, "de-de" };
		// Only the "de" locales pick German (1); a bare "d", null, French and English all fall
		// back to 0.
		int[] chosen = { 1, 1, 1, 0, 0, 0, 0, 0, 1 };
		for (int i = 0; i < locales.length; i++) {
			assertEquals(locales[i], chosen[i], texts.selectLanguage(locales[i]));
			assertEquals(chosen[i] == 1 ? "Spielen" : "Play", texts.getString(3));
			assertEquals("Pause", texts.getString(23)); // common to both
			// Indices 13, 18, 41, 90 and 75 to 86 are skipped; every other text must have a glyph
			// for each printable character, and text 56 is checked against the grid font.
			for (int index = 0; index < 100; index++)
				if (!Arrays.asList(13, 18, 41, 90).contains(index) && (index < 75 || index > 86))
					for (char ch : texts.getChars(index)) // each text there, and drawable
						assertTrue(locales[i] + " " + index, ch < ' ' || (index == 56 ? (BitmapFont) get(c, "gridFont") : small).indexOf(ch) >= 0);
		}
		// The last locale tried, "de-de", leaves German selected, so the German loading lines are
		// expected here.
		assertArrayEquals(new String[] { "Fußball-Quiz", "Lädt..." }, texts.getLines(26));
		assertEquals("Deutsch", new String(texts.getName(1)));
	}

	/** The ink of an Item drawn at (50, 50): left, top, right, bottom. */
	static int[] ink(Item item, int anchor) {
		// The box starts inverted (100, 100, -1, -1), so an item that draws nothing leaves it
		// empty; right and bottom are exclusive, with x = i % 100 and y = i / 100.
		Image image = Image.createImage(100, 100);
		item.setPosition(50, 50, anchor);
		item.paint(image.getGraphics(), 0, 0);
		int[] rgb = new int[100 * 100], box = { 100, 100, -1, -1 };
		image.getRGB(rgb, 0, 100, 0, 0, 100, 100);
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xffffff) != 0xffffff) {
				box[0] = Math.min(box[0], i % 100);
				box[1] = Math.min(box[1], i / 100);
				box[2] = Math.max(box[2], i % 100 + 1);
				box[3] = Math.max(box[3], i / 100 + 1);
			}
		return box;
	}

	@Test
	public void textIsAnchoredOnItsWidthAndTheFont() throws Exception {
		for (BitmapFont font : new BitmapFont[] { small, get(c, "bigFont"), get(c, "gridFont") }) {
			Item item = Item.createText(font, "ABC".toCharArray());
			int[] base = ink(item, Graphics.LEFT | Graphics.BASELINE);
			assertTrue(base[2] > base[0]);
			// Each anchor should move the baseline-left ink by a fixed offset: for an item 20
			// wide, HCENTER moves it 10 pixels left, and TOP moves it by `topOffset`.
			int[] dx = { 0, item.width / 2, item.width }, dy = { 0, font.topOffset, font.bottomOffset, (font.topOffset + font.bottomOffset) / 2 };
			int[] h = { Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT }, v = { Graphics.BASELINE, Graphics.TOP, Graphics.BOTTOM, Graphics.VCENTER };
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 4; j++) {
					int[] box = ink(item, h[i] | v[j]);
					assertArrayEquals(i + " " + j, new int[] { base[0] - dx[i], base[1] - dy[j], base[2] - dx[i], base[3] - dy[j] }, box);
				}
			// the ink stays between the anchor lines
			assertTrue(ink(item, Graphics.LEFT | Graphics.TOP)[1] >= 50);
			assertTrue(ink(item, Graphics.LEFT | Graphics.BOTTOM)[3] <= 50);
			assertTrue(ink(item, Graphics.RIGHT | Graphics.TOP)[2] <= 50);
		}
	}

	/** The lines of a panel as the game wraps them. */
	static List<String> lines(TextPanel panel) throws Exception {
		List<String> lines = new ArrayList<>();
		// Each wrapped line is a slice `starts[i]` to `starts[i] + lengths[i]` of its own char
		// array.
		char[][] texts = get(panel, "texts");
		int[] starts = get(panel, "starts"), lengths = get(panel, "lengths");
		for (int i = 0; i < (int) get(panel, "count"); i++)
			lines.add(new String(texts[i], starts[i], lengths[i]));
		return lines;
	}

	static int width(String s) {
		return small.stringWidth(s.toCharArray(), 0, s.length());
	}

	@Test
	public void wordWrapFillsEachLine() throws Exception {
		LocalizedText texts = new LocalizedText("/st.dat");
		for (int language = 0; language < 2; language++) {
			texts.selectLanguage(language);
			for (int index : new int[] { 22, 38, 39, 8 }) {
				// 168 is the width limit that the checks below compare each line against.
				TextPanel panel = new TextPanel(small, 24, 168, 144, false, 0); // the message panel
				String text = texts.getString(index);
				panel.setText(text);
				List<String> lines = lines(panel);
				// no word lost, each line fits, and the next word would not
				assertEquals(text.replace('\n', ' '), String.join(" ", lines));
				// `end` points just past each line and its separator in the original text. Where
				// that separator is a space, the wrap was chosen by width, so the line plus the
				// next word must not fit. Example: a 15-character line gives `end` 16, and
				// `text.charAt(15)` is the space.
				for (int i = 0, end = 0; i < lines.size(); i++) {
					end += lines.get(i).length() + 1;
					assertTrue(lines.get(i), width(lines.get(i)) <= 168);
					if (end < text.length() && text.charAt(end - 1) != '\n')
						assertTrue(lines.get(i), width(lines.get(i) + " " + lines.get(i + 1).split(" ")[0]) >= 168);
				}
			}
		}
		// The panel is one pixel wider than the phrase, so the phrase takes one line; the added
		// newline then forces a second line.
		TextPanel panel = new TextPanel(small, 4, width("Right answers") + 1, false, 0);
		assertEquals(1, panel.setText("Right answers"));
		assertEquals(2, panel.setText("Right answers\nmove"));
	}

	/** Polls the cursor keys once, then once without: one step. */
	static void step(ListBase list, boolean up, boolean down, boolean left, boolean right) {
		// The release poll makes each call a fresh press; without it, the next call would count as
		// a held key.
		list.pollKeys(up, down, left, right);
		list.pollKeys(false, false, false, false);
	}

	@Test
	public void cursorsStopAtTheEdgesAndKeepInView() throws Exception {
		BitmapFont grid = get(c, "gridFont");
		GridPanel teams = new GridPanel(grid, 4, 5, 30, 28, 8, 16, 3, false, false);
		teams.setCells("ABCDEFG".toCharArray(), 0, 7);
		teams.reset();
		// The moves trace as follows: right moves 0 to 1, 2, 3 and stops at the edge. Down from 3
		// has no cell 7 and lands on the last cell, 6. Up goes to 2, and left goes to 1, then 0,
		// and stops there.
		String moves = "RRRRDDULLL"; // 7 teams on 4 columns: 4 above, 3 below
		int[] expected = { 1, 2, 3, 3, 6, 6, 2, 1, 0, 0 };
		for (int i = 0; i < moves.length(); i++) {
			char k = moves.charAt(i);
			step(teams, k == 'U', k == 'D', k == 'L', k == 'R');
			assertEquals(moves.substring(0, i + 1), expected[i], teams.getSelected());
		}
		// Starting from 0, the first poll of the press moves at once, polls 2 to 4 hold, and the
		// fifth poll repeats the move.
		for (int poll = 1; poll <= 5; poll++) { // a held key moves again on the fifth frame
			teams.pollKeys(false, false, false, true);
			assertEquals(poll < 5 ? 1 : 2, teams.getSelected());
		}

		// The height fits three rows, so six entries need scrolling. Seven presses of down end on
		// the last entry, 15, because the two extra presses stop at the bottom. Four presses of up
		// then reach 11 and scroll it to the top.
		ScrollMenu menu = new ScrollMenu(small, 8, 176, 3 * small.height + 12, false, 6);
		for (int id = 10; id < 16; id++)
			menu.setItem(("Entry " + id).toCharArray(), id);
		menu.layout();
		for (int i = 0; i < 7; i++)
			step(menu, false, true, false, false);
		assertEquals(15, menu.getSelected());
		assertEquals("Entry 13|Entry 14|Entry 15|", text(menu));
		assertTrue((boolean) get(menu, "canScrollUp") && !(boolean) get(menu, "canScrollDown"));
		for (int i = 0; i < 4; i++)
			step(menu, true, false, false, false);
		assertEquals(11, menu.getSelected());
		assertEquals("Entry 11|Entry 12|Entry 13|", text(menu));
		// Selecting an entry that is out of view scrolls the menu to show it.
		menu.select(14);
		assertTrue(text(menu).contains("Entry 14"));
		menu.reset(); // emptied for the next screen, also after a scroll
		assertEquals(0, (int) get(menu, "count"));
	}

	@Test
	public void leagueSortsByPointsAndSimulatesRoundsByStrength() throws Exception {
		Random random = new Random(7);
		// Ids (i * 7) % 20 are distinct for up to 20 teams, and points stay under 22, so ties are
		// frequent. The expected order is points descending, then id ascending on ties.
		// `Sorter.sort` takes an inclusive range.
		for (int trial = 0; trial < 2000; trial++) {
			Sortable[] teams = new Sortable[1 + random.nextInt(20)];
			for (int i = 0; i < teams.length; i++)
				(teams[i] = new Sortable((i * 7) % 20)).points = random.nextInt(1 + random.nextInt(22));
			Sortable[] expected = teams.clone();
			Arrays.sort(expected, (a, b) -> a.points != b.points ? b.points - a.points : a.id - b.id);
			Sorter.sort(teams, 0, teams.length - 1);
			assertArrayEquals(expected, teams);
		}
		((Random) get(game, "random")).setSeed(7);
		Sortable[] players = get(game, "players");
		for (Sortable team : players)
			team.reset();
		set(game, "playerIndex", 6); // the weakest team beats the strongest each round
		set(game, "opponentIndex", 3);
		set(game, "scoreA", 1);
		set(game, "scoreB", 0);
		// Each simulated round must give each of the 8 teams one result, award 3 points for a win
		// and 1 for a draw, and pair every win with a loss.
		for (int round = 1; round <= 300; round++) {
			call(game, "assignOpponents", false);
			int wins = 0, losses = 0;
			for (int team = 0; team < 8; team++) {
				Sortable t = players[team];
				assertEquals(round, t.wins + t.draws + t.losses);
				assertEquals(3 * t.wins + t.draws, t.points);
				wins += t.wins;
				losses += t.losses;
			}
			assertEquals(wins, losses);
		}
		// The fixed scores of 1 to 0 decide the player's own match, so team 6 wins and team 3
		// loses all 300 rounds.
		assertEquals(300, players[6].wins);
		assertEquals(300, players[3].losses);
		// strengths "43352214": the others by their strength
		assertTrue(players[0].points + players[7].points > players[4].points + players[5].points + 200);
	}

	@Test
	public void stateBufferKeepsTheMatchAndTheLeague() throws Exception {
		// Several values do not fit a single byte (300) or are negative (-151), so the buffer must
		// keep wider, signed values.
		Object[] fields = { "resumeAllowed", true, "returnState", 29, "gameMode", 1, "lastPick", 300, "turnTimer", (short) -151,
				"timeLeft", (short) 2699, "scoreA", 300, "scoreB", 12, "hintsLeft", 2, "changesLeft", 1, "playerIndex", 7,
				"opponentIndex", 2, "nextPlayer", 7, "sameSide", true, "ballPosition", 11, "moveTarget", 9, "opponentHasBall", true,
				"roundCount", 6, "goal", true, "roundSeed", 11, "roundPhase", 9, "roundResult", 5 };
		for (int i = 0; i < fields.length; i += 2)
			set(game, (String) fields[i], fields[i + 1]);
		int[] stats = { 5, 4, 3, 2, 1, 200 };
		set(game, "stats", stats.clone());
		int[] order = new int[20];
		Sortable[] players = get(game, "players");
		// Twenty teams get distinct values, team 0 has rank -1, and the order runs backwards, so a
		// value restored into the wrong slot or the wrong field fails the test.
		for (int i = 0; i < 20; i++) {
			order[i] = 19 - i;
			players[i].reset();
			players[i].rank = i == 0 ? -1 : i;
			players[i].trend = 64;
			players[i].wins = i;
			players[i].draws = i % 4;
			players[i].losses = 20 - i;
		}
		set(game, "order", order.clone());
		byte[] buffer = new byte[153];
		// Writing from offset 1 returns 153, the buffer's length, and reading returns the same
		// offset.
		assertEquals(153, (int) call(game, "writeState", buffer, 1));
		// Every field is cleared first, so only `readState` can bring the values back.
		for (int i = 0; i < fields.length; i += 2)
			set(game, (String) fields[i], fields[i + 1] instanceof Boolean ? (Object) false
					: fields[i + 1] instanceof Short ? (Object) (short) 0 : (Object) 0);
		set(game, "stats", new int[6]);
		set(game, "order", new int[20]);
		for (Sortable team : players)
			team.reset();
		assertEquals(153, (int) call(game, "readState", buffer, 1));
		for (int i = 0; i < fields.length; i += 2)
			assertEquals((String) fields[i], fields[i + 1], get(game, (String) fields[i]));
		assertArrayEquals(stats, get(game, "stats"));
		assertArrayEquals(order, get(game, "order"));
		for (int i = 0; i < 20; i++)
			assertArrayEquals(new int[] { i == 0 ? -1 : i, 64, i, i % 4, 20 - i, 3 * i + i % 4 },
					new int[] { players[i].rank, players[i].trend, players[i].wins, players[i].draws, players[i].losses, players[i].points });
	}

	/** The colour that a widget paints at the top left corner. */
	static int corner(Widget widget) {
		// The image is 8 by 8, and only pixel (0, 0) is read, with alpha masked off.
		Image image = Image.createImage(8, 8);
		widget.paint(image.getGraphics(), 0, 0);
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void picturesScenesAndScreensKeepWhatEachHolds() throws Exception {
		// two pictures with their own tiles: red and blue
		Image tiles = Image.createImage(16, 8);
		Graphics g = tiles.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(0, 0, 8, 8);
		g.setColor(0x0000ff);
		g.fillRect(8, 0, 8, 8);
		// Both layers share one image with red tile 0 and blue tile 1; each must keep its own
		// tile.
		TileMapLayer red = new TileMapLayer(1, 1, 8, 8, tiles, 0), blue = new TileMapLayer(1, 1, 8, 8, tiles, 0);
		red.setTile(0, 0, 0);
		blue.setTile(0, 0, 1);
		red.rewind();
		blue.rewind();
		assertEquals(0xff0000, corner(red));
		assertEquals(0x0000ff, corner(blue));
		// a scene draws any of up to 255 sprites: sprite 150 is green
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		for (int i = 0; i < 256; i++)
			out.writeInt(i == 1 ? 0xff00ff00 : 0);
		out.writeByte(200);
		for (int i = 0; i < 200; i++)
			out.write(new byte[] { 1, 1, (byte) (i == 150 ? 1 : 0) });
		// As a Java byte, 150 is negative, so the sequence index must be read unsigned to reach
		// sprite 150.
		Pager scene = new Pager(8, 8, red, new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
		set(scene, "sequences", new byte[][] { { 1, 1, (byte) 150, 0, 0 } });
		assertEquals(0x00ff00, corner(scene));
		// a screen reuses the slot of a widget taken off it
		WidgetGroup screen = new WidgetGroup(0, 0, 2);
		Item a = new Item(small, 1), b = new Item(small, 1);
		screen.add(a);
		screen.add(b);
		// Removing `a` frees slot 0, and each re-add must reuse it rather than grow the group; `b`
		// stays throughout.
		for (int i = 0; i < 3; i++) {
			screen.remove(a);
			assertEquals(0, screen.add(a));
		}
		assertTrue(screen.contains(b, false));
	}

	@Test
	public void clockShowsMinutesAndSecondsOfFrames() throws Exception {
		// The clock counts 15 frames per second and rounds down: 2699 / 15 = 179.9 gives 2:59, 916
		// gives 61 s, shown as 1:01, and 14 gives 0:00.
		int[] frames = { 2700, 2699, 916, 900, 899, 15, 14, 0 };
		String[] shown = { "3:00", "2:59", "1:01", "1:00", "0:59", "0:01", "0:00", "0:00" };
		for (int i = 0; i < frames.length; i++) {
			char[] clock = { '＠', ' ', ':', ' ', ' ' };
			// Passing the class calls the static method with no receiver; it fills index 1 and
			// indices 3 to 4 and keeps the colon at index 2.
			call(LayoutCanvas.class, "formatTime", clock, 1, frames[i], (int) '0');
			assertEquals("＠" + shown[i], new String(clock));
		}
	}
}
