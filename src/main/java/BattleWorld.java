import javax.microedition.lcdui.Graphics;

/**
 * The level's world: its views, maps and actors. Moves actors against the maps' solid tiles,
 * probes the tiles' attribute areas around an actor, scrolls the views and draws through them.
 */
public final class BattleWorld {
	public Camera[] views;
	public TileMap[] maps;
	public Actor[] actors;
	/** True: the views do not scroll. */
	public boolean cameraLocked = false;
	/** World ticks. */
	public int ticks = 0;

	/** Tile attribute of solid tiles. */
	private static final int SOLID = 1;

	public void init() {
		ticks = 0;
		for (int v = 0; v < views.length; v++) {
			setCamera(v, views[v].map, views[v].x, views[v].y);
		}
	}

	/** One world tick. */
	public void step() {
		ticks++;
	}

	// ---- tiles

	/**
	 * True when the rectangle touches a tile of map m whose attribute is attr, through the
	 * attribute's rectangle within the tile.
	 */
	private boolean touches(int m, int x, int y, int w, int h, int attr) {
		TileMap map = maps[m];
		int tw = map.tileWidth, th = map.tileHeight;
		int rows = map.attrIds.length, cols = map.attrIds[0].length;
		// Attribute rectangles may reach one tile beyond their own.
		int c0 = Math.max(0, x / tw - 1), c1 = Math.min(cols - 1, (x + w) / tw);
		int r0 = Math.max(0, y / th - 1), r1 = Math.min(rows - 1, (y + h) / th);
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				if (map.attrIds[r][c] == attr && Gfx.rectOverlap(x, y, w, h, c * tw + map.attrX[attr],
						r * th + map.attrY[attr], map.attrWidth[attr], map.attrHeight[attr])) {
					return true;
				}
			}
		}
		return false;
	}

	/** Pixels of the rectangle that lie in solid tiles of map m. */
	private int solidArea(int m, int x, int y, int w, int h) {
		TileMap map = maps[m];
		int tw = map.tileWidth, th = map.tileHeight;
		int area = 0;
		for (int r = Math.max(0, y / th); r <= (y + h - 1) / th && r < map.attrIds.length; r++) {
			for (int c = Math.max(0, x / tw); c <= (x + w - 1) / tw && c < map.attrIds[0].length; c++) {
				int ox = Math.min(x + w, c * tw + tw) - Math.max(x, c * tw);
				int oy = Math.min(y + h, r * th + th) - Math.max(y, r * th);
				if (map.attrIds[r][c] == SOLID && ox > 0 && oy > 0) {
					area += ox * oy;
				}
			}
		}
		return area;
	}

	/**
	 * Moves actor a by dx, then dy, a pixel at a time against the solid tiles of maps[m]: a step
	 * that would put more of its body into solid tiles is not taken. True when blocked.
	 */
	public boolean moveBy(int a, int m, int dx, int dy) {
		Actor actor = actors[a];
		boolean blocked = false;
		for (int axis = 0; axis < 2; axis++) {
			int d = axis == 0 ? dx : dy;
			int step = d > 0 ? 1 : -1;
			int[] body = actor.box(1);
			int before = d == 0 ? 0 : solidArea(m, body[0], body[1], body[2], body[3]);
			for (; d != 0 && !blocked; d -= step) {
				body = actor.box(1);
				int after = axis == 0 ? solidArea(m, body[0] + step, body[1], body[2], body[3])
						: solidArea(m, body[0], body[1] + step, body[2], body[3]);
				if (after > before) {
					blocked = true;
				} else if (axis == 0) {
					actor.x += step;
				} else {
					actor.y += step;
				}
				before = after;
			}
		}
		return blocked;
	}

	/**
	 * Probe area mode of an actor's body (x, y, w, h) facing +x (front 1) or -x (front -1): 1 the
	 * body, 3 just under the feet (from the body's last pixel row), 4 just ahead at the height of
	 * the raised hands, 5 the raised hands above the body, 6 under the feet just ahead. Area 4 reaches
	 * a strip from a jump below it or after a drop over it, but no longer once the hands have let
	 * go of it and the body falls.
	 */
	private static int[] probeArea(int[] b, int front, int mode) {
		int ahead = front > 0 ? b[0] + b[2] : b[0] - 8;
		switch (mode) {
		case 3:
			return new int[] { b[0], b[1] + b[3] - 1, b[2], 3 };
		case 4:
			return new int[] { ahead, b[1] - 5, 8, 34 };
		case 5:
			return new int[] { front > 0 ? b[0] : b[0] - 4, b[1] - 10, b[2] + 4, 4 };
		case 6:
			return new int[] { front > 0 ? ahead : b[0] - 4, b[1] + b[3] - 1, 4, 3 };
		default:
			return b;
		}
	}

	/** True when probe area mode of actor a touches a tile of maps[m] with attribute attr. */
	public boolean canMove(int a, int mode, int m, int attr) {
		return probeWide(a, mode, 0, 0, m, attr);
	}

	/** canMove with the probe area grown by dx on the left and right and dy above and below. */
	public boolean probeWide(int a, int mode, int dx, int dy, int m, int attr) {
		Actor actor = actors[a];
		int[] p = probeArea(actor.box(1), actor.facing == 0 ? 1 : -1, mode);
		return touches(m, p[0] - dx, p[1] - dy, p[2] + 2 * dx, p[3] + 2 * dy, attr);
	}

	/** True when box boxA of actor a overlaps box boxB of actor b grown by grow px, both enabled. */
	public boolean probe(int a, int boxA, int b, int boxB, int grow) {
		Actor first = actors[a], second = actors[b];
		int[] r = second.box(boxB);
		return first.enabled && second.enabled && r != null
				&& Actor.overlapRect(first, boxA, r[0] - grow, r[1] - grow, r[2] + 2 * grow, r[3] + 2 * grow);
	}

	// ---- views

	public void scrollCamera(int v, int m, int dx, int dy) {
		if (!cameraLocked) {
			setCamera(v, m, views[v].x + dx, views[v].y + dy);
		}
	}

	/** Puts view v at x, y, inside maps[m] when the view keeps inside. */
	public void setCamera(int v, int m, int x, int y) {
		Camera view = views[v];
		if (view.keepInside) {
			x = Math.max(0, Math.min(x, maps[m].getWidth() - view.width));
			y = Math.max(0, Math.min(y, maps[m].getHeight() - view.height));
		}
		view.x = x;
		view.y = y;
	}

	/** The view's map, clipped to the view. */
	public void paint(Graphics g, int v) {
		Camera view = views[v];
		TileMap map = maps[view.map];
		int tw = map.tileWidth, th = map.tileHeight;
		g.setClip(view.marginX, view.marginY, view.width, view.height);
		int shiftX = view.marginX - view.x % tw, shiftY = view.marginY - view.y % th;
		g.translate(shiftX, shiftY);
		for (int j = 0; j * th < view.height + th; j++) {
			for (int i = 0; i * tw < view.width + tw; i++) {
				map.drawTile(g, view.x / tw + i, view.y / th + j, i, j);
			}
		}
		g.translate(-shiftX, -shiftY);
	}

	/** Each enabled, visible actor of the list through view v. */
	public void paintLayer(Graphics g, int v, Actor[] list) {
		Camera view = views[v];
		g.setClip(view.marginX, view.marginY, view.width, view.height);
		g.translate(view.marginX - view.x, view.marginY - view.y);
		for (int i = 0; i < list.length; i++) {
			if (list[i] != null && list[i].enabled && list[i].visible) {
				list[i].draw(g);
			}
		}
		g.translate(view.x - view.marginX, view.y - view.marginY);
	}
}
