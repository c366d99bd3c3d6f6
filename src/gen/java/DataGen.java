import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import javax.imageio.ImageIO;

/** Build time: runs the other generators, writes /layout.dat and /fe.dat (fonts, tiles, maps). */
public final class DataGen {
	private static final short[] L = new short[151];
	private static final int K = 0xff000000, W = 0xffffffff, Y = 0xffffe040;
	private static final Graphics2D M = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
	private static final Map<String, Integer> TILES = new HashMap<>();
	private static final List<int[]> TILE_PIXELS = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		File data = new File(args[0]), out = new File(args[1]);
		out.mkdirs();
		TextGen.write(data, out);
		SoundGen.write(data, out);
		SceneGen.scenes(data, out);
		for (String line : Files.readAllLines(new File(data, "layout.txt").toPath())) {
			String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
			for (int i = 1; i < t.length; i++) {
				L[Integer.parseInt(t[0]) + i - 1] = Short.parseShort(t[i]);
			}
		}
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(out, "layout.dat")))) {
			o.writeByte(L.length);
			for (short v : L) {
				o.writeShort(v);
			}
		}
		byte[] cover = map(101, DataGen::cover), board = map(4, g -> {
					flat(g, 0x183868, 0x0c1c40, 2);
					fill(g, 0xb0b0b0, 0, 16, 999, 8); // the time bar's track
				}),
				menu = map(11, DataGen::menu), stats = map(4, g -> flat(g, 0x0e4a40, 0x082820, 5)),
				field = map(56, DataGen::field), table = map(4, DataGen::table);
		BufferedImage tiles = new BufferedImage(128, (TILE_PIXELS.size() + 15) / 16 * L[3], BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < TILE_PIXELS.size(); i++) {
			tiles.setRGB(i % 16 * L[2], i / 16 * L[3], L[2], L[3], TILE_PIXELS.get(i), 0, L[2]);
		}
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(out, "fe.dat")))) {
			o.writeByte(0);
			block(o, smallFont());
			block(o, bigFont());
			o.write(png(tiles));
			for (byte[] b : new byte[][] {cover, SceneGen.sprites(data), board, menu, stats, iconFont(), gridFont(),
					field, table}) {
				block(o, b);
			}
		}
	}

	private static void block(DataOutputStream o, byte[] b) throws IOException {
		o.writeShort(b.length);
		o.write(b);
	}

	/** ushort length + PNG, as BitmapFont.readImage reads it. */
	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(image, "png", b);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		new DataOutputStream(o).writeShort(b.size());
		b.writeTo(o);
		return o.toByteArray();
	}

	interface Paint {
		void on(Graphics2D g);
	}

	// ---- maps: a picture drawn in flat colours, cut into tiles shared by all maps (layout: cols, rows at i, i+1)

	private static byte[] map(int i, Paint p) {
		int tw = L[2], th = L[3], cols = L[i], rows = L[i + 1];
		BufferedImage image = new BufferedImage(cols * tw, rows * th, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		p.on(g);
		byte[] map = new byte[cols * rows];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int[] px = image.getRGB(c * tw, r * th, tw, th, null, 0, tw);
				map[r * cols + c] = (byte) (int) TILES.computeIfAbsent(Arrays.toString(px), k -> {
					TILE_PIXELS.add(px);
					return TILE_PIXELS.size() - 1;
				});
			}
		}
		if (TILE_PIXELS.size() > 256) {
			throw new IllegalStateException("more than 256 tiles");
		}
		return map;
	}

	private static void fill(Graphics2D g, int rgb, int x, int y, int w, int h) {
		g.setColor(new Color(rgb));
		g.fillRect(x, y, w, h);
	}

	/** A plain background with a dark bar of the given tile rows at the top. */
	private static void flat(Graphics2D g, int rgb, int bar, int rows) {
		fill(g, rgb, 0, 0, 999, 999);
		fill(g, bar, 0, 0, 999, rows * L[3]);
		fill(g, 0xd0d0d0, 0, rows * L[3] - 2, 999, 2);
	}

	/** Menu background: 16 px squares, so that it wraps without a seam. */
	private static void menu(Graphics2D g) {
		for (int y = 0; y < 999; y += 16) {
			for (int x = 0; x < 999; x += 16) {
				fill(g, (x + y) % 32 == 0 ? 0x1d5228 : 0x236030, x, y, 16, 16);
			}
		}
	}

	/** Standings: a header bar, then rows in two shades, one a line of the list. */
	private static void table(Graphics2D g) {
		for (int y = 0; y < 999; y += 16) {
			fill(g, y == 0 ? 0x0c1c40 : y % 32 == 0 ? 0x183868 : 0x204478, 0, y, 999, 16);
		}
	}

	private static void grass(Graphics2D g, boolean vertical) {
		for (int i = 0; i < 999; i += 16) {
			int c = i % 32 == 0 ? 0x2e8b3a : 0x35a043;
			if (vertical) {
				fill(g, c, i, 0, 16, 999);
			} else {
				fill(g, c, 0, i, 999, 16);
			}
		}
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(2));
	}

	/** Cover: stands, boards and the grass in front of the goal that the scenes draw (net at 38,40, 100x40). */
	private static void cover(Graphics2D g) {
		grass(g, false);
		g.drawLine(0, 79, 176, 79);
		g.drawRect(20, 79, 135, 26);
		g.drawRect(4, 79, 167, 110);
		g.fillOval(86, 150, 4, 4);
		g.drawArc(58, 130, 60, 70, 215, 110);
		fill(g, 0x2a2a3a, 0, 0, 176, 32);
		for (int y = 0; y < 32; y += 4) {
			for (int x = y % 8; x < 176; x += 8) {
				fill(g, new int[] {0x803030, 0x807040, 0x405080, 0x707070}[(x / 8 + y / 4) % 4], x, y + 1, 2, 2);
			}
		}
		fill(g, 0x2050b0, 0, 32, 176, 8);
		fill(g, 0xf0f0f0, 0, 35, 176, 2);
	}

	/** The field: stripes, lines, both goals 16 px from the ends, centred on the keepers' row (layout 85). */
	private static void field(Graphics2D g) {
		int w = L[56] * L[2], m = L[85];
		grass(g, true);
		g.drawRect(16, m - 92, w - 33, 184);
		g.drawLine(w / 2, m - 92, w / 2, m + 92);
		g.drawOval(w / 2 - 26, m - 26, 52, 52);
		g.fillOval(w / 2 - 2, m - 2, 5, 5);
		for (int x = 16, d = 1; d > -2; x = w - 17, d -= 2) {
			int a = Math.min(x, x + d * 44), b = Math.min(x, x + d * 16), n = Math.min(x, x - d * 8);
			g.drawRect(a, m - 44, 44, 88);
			g.drawRect(b, m - 20, 16, 40);
			g.fillOval(x + d * 32 - 1, m - 1, 3, 3);
			fill(g, 0xc8c8c8, n, m - 16, 8, 32);
			g.setColor(new Color(0x909090));
			for (int y = m - 12; y < m + 16; y += 4) {
				g.drawLine(n, y, n + 8, y);
			}
			g.setColor(Color.WHITE);
			g.drawRect(n, m - 16, 8, 32);
		}
	}

	// ---- fonts (BitmapFont's format), drawn from DejaVu Sans with a black rim

	/** A glyph: its image trimmed to the pixels drawn, its top left relative to the pen on the baseline. */
	record G(BufferedImage img, int x, int y, int adv) {
		G shift(int dx, int dy, int dAdv) {
			return new G(img, x + dx, y + dy, adv + dAdv);
		}
	}

	/** Paints around the pen at (0, 0); fill recolours every pixel drawn (0 keeps them), rim rings them. */
	private static G glyph(int adv, int fill, int rim, Paint p) {
		int n = 64;
		BufferedImage c = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB), o = new BufferedImage(n, n,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = c.createGraphics();
		g.translate(n / 2, n / 2);
		p.on(g);
		int x0 = n, y0 = n, x1 = -1, y1 = -1;
		for (int y = 1; y < n - 1; y++) {
			for (int x = 1; x < n - 1; x++) {
				int v = c.getRGB(x, y) >>> 24 != 0 ? (fill != 0 ? fill : c.getRGB(x, y)) : 0;
				for (int d = 0; v == 0 && rim != 0 && d < 9; d++) {
					v = c.getRGB(x + d % 3 - 1, y + d / 3 - 1) >>> 24 != 0 ? rim : 0;
				}
				if (v != 0) {
					o.setRGB(x, y, v);
					x0 = Math.min(x0, x);
					y0 = Math.min(y0, y);
					x1 = Math.max(x1, x);
					y1 = Math.max(y1, y);
				}
			}
		}
		return x1 < 0 ? new G(null, 0, 0, adv) : new G(o.getSubimage(x0, y0, x1 - x0 + 1, y1 - y0 + 1),
				x0 - n / 2, y0 - n / 2, adv);
	}

	/** Text in the fill colour with a black rim; cell > 0 centres it in a cell of that advance. */
	private static G text(Font f, String s, int fill, int cell) {
		int w = M.getFontMetrics(f).stringWidth(s), dx = cell > 0 ? (cell - w) / 2 : 0;
		return glyph(cell > 0 ? cell : w + 1, fill, K, g -> {
			g.setFont(f);
			g.drawString(s, dx, 0);
		});
	}

	/** Shapes in one colour with a black rim. */
	private static G shape(int adv, int rgb, Paint p) {
		return glyph(adv, rgb, K, g -> {
			g.setStroke(new BasicStroke(2));
			p.on(g);
		});
	}

	/** A coloured disc or box (box: rounded rectangle) with a white sign drawn over it. */
	private static G badge(int adv, int w, int h, int rgb, boolean box, Paint sign) {
		return glyph(adv, 0, K, g -> {
			g.setColor(new Color(rgb));
			if (box) {
				g.fillRoundRect(0, -h, w, h, 5, 5);
			} else {
				g.fillOval(0, -h, w, h);
			}
			g.setColor(Color.WHITE);
			g.setStroke(new BasicStroke(2));
			sign.on(g);
		});
	}

	private static G letter(int adv, int d, int rgb, char c, Font f, int fg, int x, int y) {
		return badge(adv, d, d, rgb, false, g -> {
			g.setColor(new Color(fg));
			g.setFont(f);
			g.drawString("" + c, x, y);
		});
	}

	private static Font dejaVu(int style, int size) {
		return new Font("DejaVu Sans", style, size);
	}

	/** ASCII, Latin-1 and some punctuation, then the extra characters. */
	private static String chars(String extra) {
		StringBuilder s = new StringBuilder();
		for (char c = 32; c < 256; c = c == 126 ? 161 : (char) (c + 1)) {
			s.append(c);
		}
		return s + "–—‘’“”„…€" + extra;
	}

	private static byte[] font(String chars, Function<Character, G> make) throws IOException {
		int n = chars.length(), x = 0, y = 0, row = 0;
		G[] g = new G[n];
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++) {
			g[i] = make.apply(chars.charAt(i));
			order[i] = i;
		}
		Arrays.sort(order, (a, b) -> (g[b].img == null ? 0 : g[b].img.getHeight()) - (g[a].img == null ? 0
				: g[a].img.getHeight()));
		int[] regions = new int[n];
		int top = 0, bottom = 0;
		BufferedImage sheet = new BufferedImage(256, 512, BufferedImage.TYPE_INT_ARGB);
		for (int i : order) {
			BufferedImage img = g[i].img;
			if (img != null) {
				if (x + img.getWidth() > 256) {
					x = 0;
					y += row;
					row = 0;
				}
				sheet.createGraphics().drawImage(img, x, y, null);
				regions[i] = x | y << 9 | img.getWidth() << 18 | img.getHeight() << 25;
				x += img.getWidth();
				row = Math.max(row, img.getHeight());
				top = Math.min(top, g[i].y);
				bottom = Math.max(bottom, g[i].y + img.getHeight());
			}
		}
		if (y + row > 512) {
			throw new IllegalStateException("font image over 512 px");
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeShort(32);
		o.writeShort(chars.chars().max().getAsInt());
		o.writeUTF(chars);
		o.writeByte(top);
		o.writeByte(bottom);
		o.writeShort(n);
		for (int r : regions) {
			o.writeInt(r);
		}
		for (int k = 0; k < 3; k++) {
			for (G e : g) {
				o.writeByte(k == 0 ? e.x : k == 1 ? e.y : e.adv);
			}
		}
		o.writeByte(0);
		o.write(png(sheet.getSubimage(0, 0, 256, y + row)));
		return b.toByteArray();
	}

	/** Small font: texts, lists, title bars (◀▬▶), menu marks, clock, hints Ⓟ, changes Ⓣ, trends, initials. */
	private static byte[] smallFont() throws IOException {
		Font f = new Font("DejaVu Sans Condensed", Font.PLAIN, 11), b = dejaVu(Font.BOLD, 11), t = dejaVu(Font.BOLD, 8);
		StringBuilder wide = new StringBuilder("↑↓↠↞◀▬▶＠ⓅⓉ＝＞＜");
		for (char c = 'Ａ'; c <= 'Ｚ'; c++) {
			wide.append(c);
		}
		return font(chars(wide.toString()), c -> switch (c) {
		case '↑' -> shape(10, Y, g -> g.fillPolygon(new int[] {0, 9, 4}, new int[] {-1, -1, -6}, 3));
		case '↓' -> shape(10, Y, g -> g.fillPolygon(new int[] {0, 9, 4}, new int[] {-6, -6, -1}, 3));
		case '↠' -> shape(6, Y, g -> g.fillPolygon(new int[] {0, 5, 0}, new int[] {-9, -5, -1}, 3));
		case '↞' -> shape(6, Y, g -> g.fillPolygon(new int[] {5, 0, 5}, new int[] {-9, -5, -1}, 3));
		case '◀', '▬', '▶' -> glyph(c == '▬' ? 4 : 7, 0, 0, g -> {
			int[] xs = c == '▬' ? new int[] {0, 4, 4, 0} : c == '◀' ? new int[] {0, 7, 7} : new int[] {7, 0, 0};
			int[] ys = c == '▬' ? new int[] {-11, -11, 3, 3} : new int[] {-4, -11, 3};
			g.setColor(new Color(0xb01818));
			g.fillPolygon(xs, ys, xs.length);
			g.setColor(new Color(Y));
			g.drawPolygon(xs, ys, xs.length);
			g.setColor(new Color(0xb01818));
			g.drawLine(c == '◀' ? 7 : 0, -10, c == '◀' ? 7 : 0, 3);
		});
		case '＠' -> badge(11, 10, 10, 0xf0f0f0, false, g -> {
			g.setColor(Color.BLACK);
			g.setStroke(new BasicStroke(1));
			g.drawLine(5, -5, 5, -8);
			g.drawLine(5, -5, 7, -5);
		});
		case 'Ⓟ' -> letter(11, 10, 0x20a040, 'P', t, 0xffffff, 2, -2);
		case 'Ⓣ' -> letter(11, 10, 0xf08020, 'T', t, 0xffffff, 2, -2);
		case '＝' -> text(b, "=", 0xffc0c0c0, 0);
		case '＞' -> text(b, ">", 0xff40e040, 0);
		case '＜' -> text(b, "<", 0xffff5050, 0);
		default -> c >= 'Ａ' ? text(b, "" + (char) (c - 0xfee0), W, 0) : text(f, "" + c, W, 0);
		});
	}

	/** Big font: capitals only; a–f key labels and answer marks, w–z a rolling ball. */
	private static byte[] bigFont() throws IOException {
		Font f = dejaVu(Font.BOLD, 14);
		return font(chars(""), c -> switch (c) {
		case 'a' -> badge(18, 17, 13, 0x20a040, true, g -> g.drawPolyline(new int[] {4, 7, 13}, new int[] {-6, -3, -10}, 3));
		case 'b' -> badge(18, 17, 13, 0x2060d0, true, g -> {
			g.fillPolygon(new int[] {3, 9, 9}, new int[] {-6, -11, -1}, 3);
			g.fillRect(9, -8, 5, 4);
		});
		case 'c' -> badge(18, 17, 13, 0xd02020, true, g -> {
			g.drawLine(5, -10, 11, -3);
			g.drawLine(11, -10, 5, -3);
		});
		case 'd' -> badge(15, 13, 13, 0x20a040, false, g -> g.drawPolyline(new int[] {3, 6, 10}, new int[] {-6, -3, -10}, 3));
		case 'e' -> badge(15, 13, 13, 0xd02020, false, g -> {
			g.drawLine(4, -9, 9, -4);
			g.drawLine(9, -9, 4, -4);
		});
		case 'f' -> letter(15, 13, 0xf08020, '?', dejaVu(Font.BOLD, 11), 0xffffff, 3, -2);
		case 'w', 'x', 'y', 'z' -> ball(14, 12, c - 'w', 0);
		default -> text(f, "" + (Character.isLowerCase(c) && c != 'ß' ? Character.toUpperCase(c) : c), Y, 0);
		});
	}

	/** A white ball of diameter d with two black patches turned by a quarter per frame. */
	private static G ball(int adv, int d, int frame, int x) {
		return glyph(adv, 0, K, g -> {
			g.setColor(Color.WHITE);
			g.fillOval(x, -d, d, d);
			g.setColor(Color.BLACK);
			double a = frame * Math.PI / (d > 8 ? 4 : 3);
			for (int s = -1; s <= 1; s += 2) {
				int px = (int) Math.round(x + d / 2.0 + s * d / 4.0 * Math.cos(a)), py = (int) Math.round(-d / 2.0 + s * d
						/ 4.0 * Math.sin(a));
				g.fillRect(px - 1, py - 1, d > 8 ? 3 : 2, d > 8 ? 3 : 2);
			}
		});
	}

	/** Icon font: category names, team names and the table header in small capitals. */
	private static byte[] iconFont() throws IOException {
		Font f = new Font("DejaVu Sans Condensed", Font.BOLD, 9);
		return font(chars(""), c -> text(f, "" + c, 0xfffff0a0, 0).shift(0, 0, -1)); // rims shared: narrower
	}

	/** Grid font: team initials in a fixed cell; @ a player, : the highlighted player (and grid cursor), z the
	 *  keeper, . the ball (two more frames follow it) and ⇐..⇙ arrows, both with advance 0 and drawn around
	 *  the cell's centre (placeWidget centres them), 1–4 key badges left of a player, · a spot under a player,
	 *  ▼ a mark over a player. */
	private static byte[] gridFont() throws IOException {
		Font f = dejaVu(Font.BOLD, 12), s = dejaVu(Font.BOLD, 9);
		int cell = M.getFontMetrics(f).charWidth('A') + 1, cap = 9, cx = cell / 2, cy = -cap / 2 - 1;
		return font(chars("⇐⇑⇒⇓⇔⇕⇖⇗⇘⇙▼↑↓").replace(".", ".\ue000\ue001"), c -> switch (c) {
		case '@', ':' -> glyph(0, c == '@' ? 0 : Y, K, g -> {
			g.setColor(new Color(0x384058));
			g.fillRoundRect(-2, -cap - 3, cell + 3, cap + 6, 4, 4);
			g.setColor(new Color(0xf0c090));
			g.fillOval(cx - 3, -cap - 9, 7, 7);
			if (c == ':') {
				g.setComposite(java.awt.AlphaComposite.Clear);
				g.fillRect(0, -cap - 1, cell - 1, cap + 2);
			}
		});
		case 'z' -> glyph(cell, 0, K, g -> {
			g.setColor(new Color(0xf08020));
			g.fillRoundRect(-2, -cap - 3, cell + 3, cap + 6, 4, 4);
			g.setColor(Color.WHITE);
			g.fillRect(-3, -4, 3, 4);
			g.fillRect(cell, -4, 3, 4);
		});
		case '.', '\ue000', '\ue001' -> ball(0, 8, c == '.' ? 0 : c - 0xdfff, -2).shift(0, 8, 0);
		case '1', '2', '3', '4' -> letter(cell, 11, 0xffe040, c, s, 0xff000000, 3, -2).shift(-15, 2, 0);
		case '↑' -> shape(cell, Y, g -> g.fillPolygon(new int[] {0, 9, 4}, new int[] {-1, -1, -6}, 3));
		case '↓' -> shape(cell, Y, g -> g.fillPolygon(new int[] {0, 9, 4}, new int[] {-6, -6, -1}, 3));
		case '·' -> shape(cell, Y, g -> g.drawOval(-3, 1, cell + 5, 4));
		case '▼' -> shape(cell, Y, g -> g.fillPolygon(new int[] {cx - 5, cx + 5, cx}, new int[] {-cap - 17,
				-cap - 17, -cap - 11}, 3));
		default -> c >= '⇐' && c <= '⇙' ? arrow(c - '⇐', cy) : text(f, "" + c, W, c >= 'A' && c <= 'Z' ? cell : 0);
		});
	}

	/** Arrow n of ⇐⇑⇒⇓⇔⇕⇖⇗⇘⇙ beside the player centred at 0, cy, pointing its way; ⇔ above it, ⇕ right of it. */
	private static G arrow(int n, int cy) {
		int ax = new int[] {-1, 0, 1, 0, 1, 0, -1, 1, 1, -1}[n], ay = new int[] {0, -1, 0, 1, 0, 1, -1, -1, 1, 1}[n];
		int x = n == 5 ? 14 : ax * 14 * (n == 4 ? 0 : 1), y = n == 4 ? cy - 18 : cy + ay * 16 * (n == 5 ? 0 : 1);
		return shape(0, Y, g -> {
			g.drawLine(x - ax * 3, y - ay * 3, x + ax * 3, y + ay * 3);
			head(g, x + ax * 4, y + ay * 4, ax, ay);
			if (n == 4 || n == 5) {
				head(g, x - ax * 4, y - ay * 4, -ax, -ay);
			}
		});
	}

	private static void head(Graphics2D g, int x, int y, int ax, int ay) {
		g.fillPolygon(new int[] {x + ax * 2, x - ax * 2 - ay * 3, x - ax * 2 + ay * 3}, new int[] {y + ay * 2,
				y - ay * 2 + ax * 3, y - ay * 2 - ax * 3}, 3);
	}
}
