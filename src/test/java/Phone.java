import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.microemu.MIDletBridge;

/** The one emulated phone of the JVM: MicroEmulator runs QuizMIDlet, the test drives its canvas frame by frame. */
class Phone {
	static final int SEL = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static QuizMIDlet m;
	static LayoutCanvas c;

	/** Starts the MIDlet (again, after an Exit), stops its loop, and shows the main menu. */
	static synchronized void phone() throws Exception {
		// Starts the MIDlet only the first time, or after an Exit left no MIDlet or a different
		// one current.
		if (m == null || MIDletBridge.getCurrentMIDlet() != m) {
			// Set before the emulator starts, so the soft keys send the codes of SEL and BACK.
			System.setProperty("LSK-Override", "-6");
			System.setProperty("RSK-Override", "-7");
			System.setProperty("MIDlet-Version", "1.0.0");
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "QuizMIDlet" });
			m = (QuizMIDlet) MIDletBridge.getCurrentMIDlet();
			Thread loop;
			// The loop thread appears some time after start: up to 500 polls 10 ms apart, about 5
			// s.
			for (int i = 0; (loop = get(m, "loop")) == null && i < 500; i++) Thread.sleep(10);
			// Stops the game's own thread so frames run only when the test calls run(); the join
			// waits at most 5 s for it to end.
			m.pauseApp();
			loop.join(5000);
			c = get(m, "canvas");
			toMenu();
		}
		c.resumeGame();
		// Every caller starts at the main menu with no key held from an earlier test.
		call(c, "enterState", 8);
		set(c, "keyState", 0);
	}

	/** Runs the start: splash screens without their waits, select on the questions; true iff the language was asked. */
	static boolean toMenu() throws Exception {
		boolean language = false;
		for (int i = 0; i < 100 && state() != 8; i++) {
			if (state() >= 5 && state() <= 7) set(c, "lastTickTime", 0L);
			language |= state() == 17;
			if (state() == 36 || state() == 17) key(SEL);
			else frame();
		}
		assertEquals(8, state());
		return language;
	}

	static void frame() {
		c.run();
	}

	static void frames(int n) {
		while (n-- > 0) c.run();
	}

	/** Presses a key for one frame, then a frame without it. */
	static void key(int code) {
		c.keyPressed(code);
		c.run();
		c.keyReleased(code);
		c.run();
	}

	static int num(int n) {
		return Canvas.KEY_NUM0 + n;
	}

	static int state() throws Exception {
		return get(c, "state");
	}

	static void until(int s, int max) throws Exception {
		for (int i = 0; i < max && state() != s; i++) c.run();
		assertEquals(s, state());
	}

	/** Moves the menu cursor to the entry with this id and selects it. */
	static void choose(int id) throws Exception {
		ScrollMenu menu = get(c, "menu");
		for (int i = 0, k = DOWN; i < 12 && menu.getSelected() != id; i++) {
			int before = menu.getSelected();
			key(k);
			// The cursor did not move, so the bottom was reached; search upwards instead, at most
			// 12 presses in all.
			if (menu.getSelected() == before) k = UP;
		}
		assertEquals(id, menu.getSelected());
		key(SEL);
	}

	/** Main menu → Play (a new game if a saved one is offered) → the mode. */
	static void play(int mode) throws Exception {
		call(c, "enterState", 8);
		choose(0);
		if (state() == 34) choose(1);
		choose(mode);
	}

	/** The texts on screen: every visible label, '|' after each, a space where a tab moved the text. */
	static String shown() throws Exception {
		return text(get(c, "screen"));
	}

	/** Asserts that the screen shows this text. */
	static void see(String part) throws Exception {
		String screen = shown();
		assertTrue(screen, screen.contains(part));
	}

	static String text(Object w) throws Exception {
		StringBuilder b = new StringBuilder();
		if (w instanceof WidgetGroup) {
			Object[] children = get(w, "children");
			boolean[] visible = get(w, "childVisible");
			for (int i = 0; i < (int) get(w, "childCount"); i++)
				if (visible[i] && children[i] != null) b.append(text(children[i]));
		} else if (w instanceof Item) {
			int[] glyphs = get(w, "glyphs"), x = get(w, "glyphX");
			Object font = get(w, "font");
			String chars = get(font, "chars");
			byte[] advances = get(font, "advances");
			for (int i = 0; i < (int) get(w, "count"); i++) {
				// A gap wider than the previous glyph's advance means a tab moved the text; it
				// shows as one space.
				if (i > 0 && x[i] > x[i - 1] + advances[glyphs[i - 1]]) b.append(' ');
				b.append(chars.charAt(glyphs[i]));
			}
			b.append('|');
		} else if (w instanceof TextPanel || w instanceof ScrollMenu) {
			Item[] lines = get(w, w instanceof TextPanel ? "lines" : "items");
			for (int i = 0; i < Math.min((int) get(w, "count"), (int) get(w, "visibleRows")); i++) b.append(text(lines[i]));
		}
		return b.toString();
	}

	static String string(int index) throws Exception {
		return ((LocalizedText) get(c, "settings")).getString(index);
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		return (T) field(o.getClass(), name).get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	private static Field field(Class<?> k, String name) throws Exception {
		// Walks up the superclasses so inherited fields are found; fails only when none declares
		// the name.
		for (;; k = k.getSuperclass())
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (k.getSuperclass() == null) throw e;
			}
	}

	/** Calls a private method of the game by name (names are unique where used). */
	@SuppressWarnings("unchecked")
	static <T> T call(Object o, String name, Object... args) throws Exception {
		// A Class argument means a static method, invoked without a receiver; only the name and
		// argument count are matched.
		for (Method method : (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredMethods())
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				try {
					return (T) method.invoke(o instanceof Class ? null : o, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					// Rethrows the game's own exception; an Error stays wrapped in the
					// InvocationTargetException.
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		throw new NoSuchMethodException(name);
	}
}
