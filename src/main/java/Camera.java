/**
 * A view of a map: its place and size on screen, and the world position of its top-left. The
 * tile size is the map's own.
 */
public final class Camera {
	public final int marginX, marginY, width, height;
	/** The map the view shows. */
	public final int map;
	/** True: the view stays inside the map. */
	public final boolean keepInside;
	/** World position of the view's top-left. */
	public int x = 0, y = 0;

	public Camera(int marginX, int marginY, int width, int height, int tileWidth, int tileHeight,
			int map, boolean keepInside) {
		this.marginX = marginX;
		this.marginY = marginY;
		this.width = width;
		this.height = height;
		this.map = map;
		this.keepInside = keepInside;
	}

	public int centerX() {
		return x + (width >> 1);
	}

	public int centerY() {
		return y + (height >> 1);
	}
}
