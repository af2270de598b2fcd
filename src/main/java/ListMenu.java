import javax.microedition.lcdui.Graphics;

/**
 * A box of text lines: setItems wraps text to the box, update scrolls it with up and down, and
 * paint draws the lines that fit from scrollOffset on.
 */
public final class ListMenu {
	/** The wrapped lines. */
	public String[] items = new String[0];
	/** How many lines fit in the box. */
	public int reserved;
	/** The first line shown. */
	public int scrollOffset = 0;

	private final int x, y, w, h, textColour, shadowColour, lineGap, padding;
	private final boolean fillBackground;

	/**
	 * textColour draws the text over a 1 px shadow in shadowColour; lineGap adds pixels between
	 * lines; padding keeps the text that far inside the box; fillBackground fills the box with
	 * shadowColour first.
	 */
	public ListMenu(int x, int y, int w, int h, int textColour, int shadowColour, int lineGap,
			int padding, boolean fillBackground) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.textColour = textColour;
		this.shadowColour = shadowColour;
		this.lineGap = lineGap;
		this.padding = padding;
		this.fillBackground = fillBackground;
		reserved = (h - 2 * padding) / lineHeight();
	}

	private int lineHeight() {
		return Gfx.fontHeight + lineGap;
	}

	/** Splits text on '|' and wraps each part to the box's width. */
	public void setItems(String text) {
		int room = w - 2 * padding;
		String[] lines = new String[0];
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('|', start);
			if (end < 0) {
				end = text.length();
			}
			String part = text.substring(start, end);
			do {
				int n = 1;
				while (n < part.length() && Gfx.stringWidth(part.substring(0, n + 1)) <= room) {
					n++;
				}
				n = Math.min(n, part.length());
				String[] more = new String[lines.length + 1];
				System.arraycopy(lines, 0, more, 0, lines.length);
				more[lines.length] = part.substring(0, n);
				lines = more;
				part = part.substring(n);
			} while (part.length() > 0);
			start = end + 1;
		}
		items = lines;
	}

	/** Up and down (and 2, 8) scroll a line within 0 .. items.length - reserved. */
	public void update() {
		if (GameCanvas.isHeld(4100) && scrollOffset > 0) {
			scrollOffset--;
		} else if (GameCanvas.isHeld(8448) && scrollOffset < items.length - reserved) {
			scrollOffset++;
		}
	}

	public void paint(Graphics g) {
		if (fillBackground) {
			g.setColor(shadowColour);
			g.fillRect(x, y, w, h);
		}
		for (int i = 0; i < reserved && scrollOffset + i < items.length; i++) {
			int lineY = y + padding + i * lineHeight();
			g.setColor(shadowColour);
			g.drawString(items[scrollOffset + i], x + padding + 1, lineY + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(textColour);
			g.drawString(items[scrollOffset + i], x + padding, lineY, Graphics.TOP | Graphics.LEFT);
		}
	}
}
