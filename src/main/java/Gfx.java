import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing and resource helpers shared by the scenes. Holds the Graphics of the frame being
 * drawn, so that setFont applies to it.
 */
public final class Gfx {
	/** The Graphics the frame is drawn with. */
	static Graphics g = null;
	private static Font font = Font.getDefaultFont();
	/** Height of the current font. */
	public static int fontHeight = font.getHeight();
	private static final int[] PALETTE = { 0x000000 };
	private static final Random random = new Random();

	private Gfx() {
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			throw new RuntimeException("image " + path + ": " + e);
		}
	}

	/**
	 * The level file's container: an entry count byte, then per entry its name (UTF) and its
	 * length (int), then the entries' bytes in the same order.
	 */
	public static String[] readNames(String pak) {
		try {
			DataInputStream in = open(pak);
			String[] names = new String[in.readUnsignedByte()];
			for (int i = 0; i < names.length; i++) {
				names[i] = in.readUTF();
				in.readInt();
			}
			in.close();
			return names;
		} catch (IOException e) {
			throw new RuntimeException("pak " + pak + ": " + e);
		}
	}

	public static byte[] readEntry(String pak, String name) {
		try {
			DataInputStream in = open(pak);
			int count = in.readUnsignedByte();
			int skip = 0, length = -1;
			for (int i = 0; i < count; i++) {
				String entry = in.readUTF();
				int size = in.readInt();
				if (length < 0 && entry.equals(name)) {
					length = size;
				} else if (length < 0) {
					skip += size;
				}
			}
			if (length < 0) {
				throw new IOException("no entry " + name);
			}
			in.readFully(new byte[skip]);
			byte[] data = new byte[length];
			in.readFully(data);
			in.close();
			return data;
		} catch (IOException e) {
			throw new RuntimeException("pak " + pak + ": " + e);
		}
	}

	private static DataInputStream open(String path) throws IOException {
		InputStream in = Gfx.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException("missing");
		}
		return new DataInputStream(in);
	}

	public static int stringWidth(String s) {
		return font.stringWidth(s);
	}

	/** 0 the normal font, 2 the large title font. */
	public static void setFont(int n) {
		font = n == 2 ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)
				: Font.getDefaultFont();
		fontHeight = font.getHeight();
		if (g != null) {
			g.setFont(font);
		}
	}

	/** Draws s in c1 over an outline in c2 and a shadow in c3. */
	public static void drawText(Graphics g, String s, int x, int y, int c1, int c2, int c3) {
		int anchor = Graphics.TOP | Graphics.LEFT;
		g.setColor(c3);
		g.drawString(s, x + 2, y + 2, anchor);
		g.setColor(c2);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(c1);
		g.drawString(s, x, y, anchor);
	}

	public static void log(String s) {
		System.out.println(s);
	}

	public static boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/** A copy of a with n zero slots inserted at index at, or with -n slots removed there. */
	public static int[] resize(int[] a, int at, int n) {
		int[] b = new int[a.length + n];
		System.arraycopy(a, 0, b, 0, at);
		if (n >= 0) {
			System.arraycopy(a, at, b, at + n, a.length - at);
		} else {
			System.arraycopy(a, at - n, b, at, a.length - at + n);
		}
		return b;
	}

	/** A random number from lo to hi, both included. */
	public static int randomInt(int lo, int hi) {
		return lo + random.nextInt(hi - lo + 1);
	}

	/** Sets the drawing colour to palette entry n. */
	public static void setPalette(int n) {
		g.setColor(PALETTE[n]);
	}

	/** Sets the line style: 0 solid, 1 dotted. */
	public static void setMode(int mode) {
		g.setStrokeStyle(mode);
	}
}
