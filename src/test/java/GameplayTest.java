import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

/** One test for each thing a player does with the game, played with the phone's keys. */
public class GameplayTest extends Phone {
	@Before
	public void start() throws Exception {
		phone();
	}

	/** The panel of the answer on key 1-3. */
	static String answer(int key) throws Exception {
		// Keys 1 to 3 map to panels B, C and D.
		return text(get(c, "tokenPanel" + "BCD".charAt(key - 1)));
	}

	/** An entry of the question list: four a question (the question, the right answer, two wrong). */
	static String entry(int index) throws Exception {
		// Four entries per question: question q at 4q, its right answer at 4q+1.
		return ((StringDecompressor) get(c, "decompressor")).getEntry(index);
	}

	static int right() throws Exception {
		return get(c, "focusCol");
	}

	static int wrong() throws Exception {
		// Moves one key on, 1 to 2, 2 to 3, 3 to 1, so it is never the right key.
		return right() % 3 + 1;
	}

	@Test
	public void startShowsSplashesAndTheMenu() throws Exception {
		// Without saved records this is a first start.
		for (String name : new String[] { "prefs", "state-0", "state-1" })
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception none) {
			}
		LayoutCanvas main = c;
		System.setProperty("Default-Locale", "de-AT");
		try {
			c = new LayoutCanvas(m, 0, 0);
			// the loading text until the graphics are read
			assertNull(get(c, "screen"));
			assertArrayEquals(new String[] { "Fußball-Quiz", "Lädt..." }, get(c, "introLines"));
			frames(3);
			assertEquals("FUSSBALL QUIZ|", shown());
			frames(2);
			assertEquals(5, state()); // about two seconds each
			set(c, "lastTickTime", 0L);
			// Zeroing lastTickTime makes this frame act as if the splash time ran out.
			frame();
			assertEquals("DER BALL IST RUND|", shown());
			set(c, "lastTickTime", 0L);
			frame();
			assertEquals("ANSTOSS|", shown());
			set(c, "lastTickTime", 0L);
			frame();
			assertTrue(shown().startsWith("MIT TON SPIELEN|"));
			key(SEL);
			// the language: the locale's first guess is already chosen
			assertEquals(17, state());
			see("|English|Deutsch|");
			// The de-AT locale preselects Deutsch, at index 1.
			assertEquals(1, ((ScrollMenu) get(c, "menu")).getSelected());
			key(SEL);
			assertEquals(8, state());
			see("|Spielen|Einstellungen|Hilfe|Info|Beenden|");
			// the background scrolls and the balls cross it
			TileLayerBase bg = get(c, "bgPicture");
			int y = get(bg, "rawY"), x = ((int[]) get(c, "ballX"))[0];
			frame();
			assertEquals(y - 1, (int) get(bg, "rawY"));
			assertTrue(((int[]) get(c, "ballX"))[0] != x);
			assertTrue(shown().startsWith("w|w|w|w|w|"));
		} finally {
			System.clearProperty("Default-Locale");
			c = main;
		}
	}

	@Test
	public void friendlyMatch() throws Exception {
		play(0);
		assertEquals(24, state());
		key(RIGHT);
		see("|BLACKMOOR|");
		key(SEL);
		// kick-off: both teams, both teams' colours
		assertEquals(25, state());
		int opponent = get(c, "opponentIndex");
		assertEquals(1, (int) get(c, "playerIndex"));
		assertNotEquals(1, opponent);
		see("|Blackmoor|" + string(67 + opponent) + "|vs|");
		int[] palette = get(c, "palette");
		boolean sameSide = get(c, "sameSide");
		// A colour letter picks palette entry 169 + (letter - 'a'), so 'c' gives 171, made opaque.
		assertEquals(0xff000000 | palette[169 + string(93).charAt(0) - 'a'], palette[192]);
		// With sameSide set, the opponent's colour comes from its seventh letter instead of its
		// first.
		assertEquals(0xff000000 | palette[169 + string(92 + opponent).charAt(sameSide ? 6 : 0) - 'a'], palette[200]);
		key(SEL);
		// the board: the moves of keys 1 and 2 with their categories, the clock at 3:00
		assertEquals(26, state());
		String[] categories = get(c, "categoryNames");
		byte[] category = get(c, "questionCategories");
		int[] picks = get(c, "picks");
		see("|1|2|·|·|" + categories[category[picks[0]]].toUpperCase() + "|");
		see("|＠3:00|");
		key(num(1));
		// the question of that category, its right answer on the key of focusCol
		assertEquals(27, state());
		int question = get(c, "lastPick");
		assertEquals(category[picks[0]], category[question]);
		assertTrue(shown().startsWith(entry(4 * question).substring(0, 12)));
		assertEquals(entry(4 * question + 1) + "|", answer(right()));
		key(num(0)); // a hint: another question
		assertEquals(2, (int) get(c, "hintsLeft"));
		assertNotEquals(question, (int) get(c, "lastPick"));
		key(num(right()));
		until(26, 20);
		assertEquals(1, (int) get(c, "ballPosition")); // the ball moved on
		key(num(1));
		key(num(wrong())); // a first wrong answer may be changed
		assertEquals(2, (int) get(c, "changesLeft"));
		key(num(right()));
		// at the goal: the shot, a corner chosen with 2
		until(29, 20);
		// Waits up to 200 frames for phase 1 before choosing a corner.
		for (int i = 0; i < 200 && (int) get(c, "roundPhase") != 1; i++)
			frame();
		key(num(2));
		until(26, 200);
		// The parity of roundResult tells whether the shot scored.
		int score = (int) get(c, "roundResult") % 2;
		assertEquals(score, (int) get(c, "scoreA"));
		// The team letter shown is fullwidth: 'C' becomes U+FF23.
		see("|Ｂ " + score + ":0 " + (char) (0xff21 - 'A' + string(sameSide ? 65 : 64).charAt(opponent)) + "|");
		set(c, "timeLeft", (short) (61 * 15 + 1));
		// 61*15+1 = 916; one frame leaves 915, which is 61 seconds at 15 per second, shown as
		// 1:01.
		frame();
		see("|＠1:01|");
		set(c, "timeLeft", (short) 1);
		until(30, 5);
		see("|" + score + ":0|");
		see("|Right answers 2|Hints 1|Changes 1|");
		key(SEL);
		assertEquals(8, state());
	}

	@Test
	public void league() throws Exception {
		play(1);
		see("|New league|Statistics|");
		choose(1);
		assertEquals(24, state());
		int me = ((GridPanel) get(c, "gridPanel")).getSelected();
		key(SEL);
		see("|(1/7)|");
		Sortable[] teams = get(c, "players");
		int[] order = get(c, "order");
		for (int round = 1; round <= 7; round++) {
			if (round > 1) {
				assertEquals(21, state()); // the standings, leader first
				String[] rows = shown().split("\\|");
				assertEquals("# TEAM W D L P", rows[0]);
				for (int row = 2; row <= 8; row++)
					assertTrue(rows[row - 1] + " > " + rows[row], points(rows[row - 1]) >= points(rows[row]));
				assertTrue(rows[1].matches("[＝＞＜]1 .*"));
				key(SEL);
			}
			key(SEL);
			assertEquals(26, state());
			set(c, "scoreA", 2);
			set(c, "timeLeft", (short) 1);
			// A 2:0 lead with one tick left ends each match as a win worth 3 points.
			until(30, 5);
			key(SEL);
			int played = 0;
			for (int team = 0; team < 8; team++)
				played += teams[team].wins + teams[team].draws + teams[team].losses;
			// Eight teams each get one result per round.
			assertEquals(8 * round, played); // every team plays each round
			assertEquals(round * 3, teams[me].points);
			if (round == 7) break;
			assertEquals(31, state());
			see("Rounds " + round + "|Won " + round + "|Lost 0|Drawn 0|");
			key(SEL);
			see("|Continue league|New league|Statistics|");
			if (round == 1) { // a new league asks first; No keeps this one
				choose(1);
				assertEquals(23, state());
				choose(0);
				assertEquals(20, state());
			}
			choose(0);
		}
		// all seven opponents met once: the champion, then the final table
		assertEquals(33, state());
		java.util.Set<Integer> met = new java.util.HashSet<>();
		for (int round = 0; round < 7; round++)
			met.add(order[round]);
		assertEquals(7, met.size());
		assertFalse(met.contains(me));
		key(SEL);
		assertEquals(21, state());
		// Seven wins, no draws or losses, 21 points.
		see("1 " + string(67 + me) + " 7 0 0 21|");
	}

	static int points(String row) {
		// The points are the last space-separated column.
		return Integer.parseInt(row.substring(row.lastIndexOf(' ') + 1));
	}

	@Test
	public void quiz() throws Exception {
		play(2);
		assertEquals(27, state());
		see("|＠3:00|");
		int question = get(c, "lastPick");
		key(num(right()));
		assertTrue(shown().endsWith("|1|c|"));
		// The next question must come within 12 frames.
		for (int i = 0; i < 12 && question == (int) get(c, "lastPick"); i++)
			frame();
		assertNotEquals(question, (int) get(c, "lastPick"));
		set(c, "timeLeft", (short) 1);
		until(30, 5);
		see("Questions 1|Right answers 1|Hints 0|Changes 0|a|");
	}

	@Test
	public void practice() throws Exception {
		play(3);
		assertEquals(27, state());
		assertFalse(shown().contains("＠"));
		int question = get(c, "lastPick"), right = right(), wrong = wrong();
		key(num(0)); // no hints
		assertEquals(question, (int) get(c, "lastPick"));
		key(num(wrong)); // no changes: wrong at once, and the right one shows
		assertEquals("e|", text(get(c, "label" + "ABC".charAt(wrong - 1))));
		assertEquals("d|", text(get(c, "label" + "ABC".charAt(right - 1))));
		assertTrue(shown().endsWith("|0|c|"));
		short time = get(c, "timeLeft");
		// No clock in practice: 1000 frames leave timeLeft unchanged.
		frames(1000); // no clock
		assertEquals(27, state());
		assertEquals(time, (short) get(c, "timeLeft"));
	}

	@Test
	public void settings() throws Exception {
		play(2); // a saved quiz in English
		key(BACK);
		choose(1);
		choose(1);
		assertEquals(8, state());
		choose(1);
		choose(0);
		assertEquals(14, state());
		choose(2); // hard: a shot ends in a goal one time in four
		((java.util.Random) get(c, "random")).setSeed(3);
		// A fixed seed makes the count repeatable.
		int goals = 0;
		for (int shot = 0; shot < 1000; shot++)
			goals += (boolean) call(c, "randomFlag") ? 1 : 0;
		// One goal in four: 250 of 1000, give or take 40.
		assertEquals(250, goals, 40);
		choose(1);
		assertEquals(15, state());
		choose(0); // sound off
		choose(3);
		see("|English|Deutsch|");
		choose(1);
		assertEquals(10, state());
		see("|Schwierigkeit|Ton|Sprache|");
		assertEquals("/qde.dat", get(c, "questionFile"));
		RecordStore store = RecordStore.openRecordStore("prefs", false);
		byte[] prefs = store.getRecord(1);
		store.closeRecordStore();
		// Sound off 0, German 1 and hard 2, at prefs bytes 1, 3 and 4.
		assertArrayEquals(new byte[] { 0, 1, 2 }, new byte[] { prefs[1], prefs[3], prefs[4] });
		// German has no saved match, English still has its own
		key(BACK);
		choose(0);
		assertEquals(9, state());
		key(BACK);
		choose(1);
		choose(3);
		choose(0);
		assertEquals("/qen.dat", get(c, "questionFile"));
		key(BACK);
		choose(0);
		assertEquals(34, state());
	}

	@Test
	public void helpAndAbout() throws Exception {
		choose(2);
		assertEquals(11, state());
		assertTrue(shown().startsWith("Answer football questions to|"));
		for (int i = 0; i < 30; i++)
			key(DOWN);
		see("|pauses the match.|");
		key(BACK);
		choose(3);
		assertEquals(12, state());
		// The about screen must count the file's non-empty lines.
		long questions = Files.lines(Paths.get("src/data/questions-en.txt")).filter(l -> !l.isEmpty()).count();
		see("|Version 1.0.0|" + questions + " questions|");
		key(BACK);
		assertEquals(8, state());
	}

	@Test
	public void pauseAndResume() throws Exception {
		choose(1); // difficulty easy, to be kept
		choose(0);
		choose(0);
		key(BACK);
		play(0);
		key(SEL);
		key(SEL);
		key(num(1));
		assertEquals(27, state());
		String question = text(get(c, "tokenPanel"));
		key(BACK);
		assertEquals(18, state());
		int time = (short) get(c, "timeLeft") - 1; // a frame after the return
		see("|Pause|");
		see("|Continue|Quit|");
		choose(0);
		assertEquals(27, state());
		assertEquals(question, text(get(c, "tokenPanel")));
		assertEquals(time, (short) get(c, "timeLeft"));
		key(BACK);
		choose(1);
		assertEquals(19, state());
		choose(1);
		assertEquals(8, state());
		byte[] prefs = get(c, "prefsData");
		assertEquals(0, prefs[4]);
		int player = get(c, "playerIndex");
		// the MIDlet closed and started again: the settings and the match are kept
		LayoutCanvas main = c;
		try {
			// A fresh instance must read the settings and the match back from the record stores.
			c = new LayoutCanvas(m, 0, 0);
			toMenu(); // the start asks again, the saved choices preselected
			byte[] kept = get(c, "prefsData");
			assertArrayEquals(new byte[] { prefs[3], 0 }, new byte[] { kept[3], kept[4] }); // language, difficulty
			choose(0);
			assertEquals(34, state());
			see(string(8));
			choose(0);
			assertEquals(27, state());
			assertEquals(question, text(get(c, "tokenPanel")));
			assertEquals(time, (short) get(c, "timeLeft"));
			assertEquals(player, (int) get(c, "playerIndex"));
		} finally {
			c = main;
		}
	}

	@Test
	public void exit() throws Exception {
		// hiding the game in a match pauses it
		play(0);
		key(SEL);
		key(SEL);
		assertEquals(26, state());
		c.hideNotify();
		assertEquals(18, state());
		call(c, "enterState", 8);
		choose(4);
		see("|Are you sure?|No|Yes|");
		choose(0);
		assertEquals(8, state());
		choose(4);
		key(DOWN);
		// the MIDlet's own loop takes the confirmation and ends the MIDlet
		m.startApp();
		Thread loop = get(m, "loop");
		// Each round presses, waits at most 100 ms and releases, so the wait is at most about 5 s.
		for (int i = 0; i < 50 && loop.isAlive(); i++) { // the phone's own key events come in between
			c.keyPressed(SEL);
			loop.join(100);
			c.keyReleased(SEL);
		}
		assertFalse(loop.isAlive());
		assertFalse(c.isRunning());
		assertNotSame(m, org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void errorScreen() throws Exception {
		play(0);
		int[] palette = get(c, "palette");
		set(c, "palette", new int[100]); // a broken picture: the kick-off fails
		try {
			// A 100-entry palette makes the kick-off index out of range, so state 1 is the error
			// screen.
			key(SEL);
		} finally {
			set(c, "palette", palette);
		}
		assertEquals(1, state());
		assertTrue(shown(), shown().startsWith("An error occurred:|ArrayIndexOutOfBoundsException:"));
		key(SEL);
		assertEquals(8, state());
	}

	@Test
	public void sound() throws Exception {
		Object audio = get(c, "audio");
		assertNotNull(audio);
		choose(1);
		choose(1);
		set(audio, "music", -1);
		// music was set to -1 beforehand, so this shows that off leaves it unset.
		choose(0); // off: no menu music
		call(c, "enterState", 8);
		assertEquals(-1, (int) get(audio, "music"));
		choose(1);
		choose(1);
		choose(3); // all: menu music and effects, silent here
		assertEquals(2, (int) get(audio, "music"));
		play(0);
		key(SEL);
		key(SEL);
		key(num(1));
		key(num(right()));
		until(26, 20);
		assertSame(audio, get(c, "audio"));
	}

	@Test
	public void screenFit() throws Exception {
		c.sizeChanged(240, 320);
		try {
			Image image = Image.createImage(240, 320);
			c.paint(image.getGraphics());
			int[] rgb = new int[240 * 320];
			image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
			int inside = 0;
			// At 240x320 the 176x220 layout is centred, (240-176)/2 = 32 and (320-220)/2 = 50, and
			// everything outside must stay black.
			for (int y = 0; y < 320; y++)
				for (int x = 0; x < 240; x++)
					if (x < 32 || x >= 208 || y < 50 || y >= 270) assertEquals(x + "," + y, 0, rgb[y * 240 + x] & 0xffffff);
					else if ((rgb[y * 240 + x] & 0xffffff) != 0) inside++;
			// More than half of the 176x220 area must be drawn.
			assertTrue(inside > 176 * 220 / 2);
		} finally {
			c.sizeChanged(176, 220);
		}
		// the soft keys as LSK-Override / RSK-Override name them: not the default -22
		choose(2);
		key(-22);
		assertEquals(11, state());
		key(BACK);
		assertEquals(8, state());
	}
}
