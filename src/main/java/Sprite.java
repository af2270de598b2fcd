import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into numbered frames, each a rectangle of it.
 */
public final class Sprite {
	private final Image image;
	private final int[] frameX, frameY, frameW, frameH;
	private int count = 0;

	/** frames: how many frames the sprite will hold. */
	public Sprite(Image image, int frames) {
		this.image = image;
		frameX = new int[frames];
		frameY = new int[frames];
		frameW = new int[frames];
		frameH = new int[frames];
	}

	/** Makes the whole image frame 0. */
	public void load() {
		count = 0;
		addFrame(0, 0, image.getWidth(), image.getHeight());
	}

	/** Cuts the area x, y, w, h into fw x fh frames, row by row, from frame 0. */
	public void setFrameBox(int x, int y, int w, int h, int fw, int fh) {
		count = 0;
		for (int row = y; row + fh <= y + h; row += fh) {
			for (int col = x; col + fw <= x + w; col += fw) {
				addFrame(col, row, fw, fh);
			}
		}
	}

	/** Appends a frame. */
	public void addFrame(int x, int y, int w, int h) {
		frameX[count] = x;
		frameY[count] = y;
		frameW[count] = w;
		frameH[count] = h;
		count++;
	}

	public void draw(Graphics g, int frame, int x, int y) {
		draw(g, frame, x, y, 0);
	}

	/** transform as javax.microedition.lcdui.game.Sprite's: 2 mirrors. */
	public void draw(Graphics g, int frame, int x, int y, int transform) {
		g.drawRegion(image, frameX[frame], frameY[frame], frameW[frame], frameH[frame], transform, x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	public int frameWidth(int i) {
		return frameW[i];
	}

	public int frameHeight(int i) {
		return frameH[i];
	}
}
