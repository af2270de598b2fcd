/*
 * Holds three same-shaped row-major grids of tile, overlay and attribute ids and draws them
 * through frames of one tileset sprite. Grid positions, scaled by the tile size, or pixel
 * positions can be used. An attribute id indexes small parallel tables of flags and rectangles.
 * The constructor builds those tables, and every draw routine checks the column and row against
 * attrIds before touching any grid. Attribute rectangles are outlined on top of tiles, or on their
 * own, in a colour taken from the caller's value.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap {
	/**
	 * 瓦片集
	 */
	private Sprite tileset;
	/**
	 * 瓦片宽高
	 */
	public byte tileWidth, tileHeight;
	/**
	 * 瓦片ID
	 */
	public byte[][] tileIds;
	/**
	 * 覆盖物图层
	 */
	public byte[][] overlayIds;
	/**
	 * 属性ID
	 */
	public byte[][] attrIds;
	/**
	 * 属性数量
	 */
	private short tileCount, attrCount;
	/**
	 * 属性是否有效
	 */
	public short[] attrValid;
	/**
	 * 属性范围X,Y,宽,高
	 */
	public short[] attrX, attrY, attrWidth, attrHeight;
	/**
	 * 是否有多种属性范围
	 */
	public boolean hasAttrs;

	public TileMap(Sprite tileset, byte[][] tileIds, byte[][] overlayIds,
			byte[][] attrIds, int tw, int th, int ox, int oy, int tx, int ty,
			int tc) {
		this.tileset = tileset;
		this.tileIds = tileIds;
		this.overlayIds = overlayIds;
		this.attrIds = attrIds;
		this.tileWidth = (byte) tw;
		this.tileHeight = (byte) th;
		// The five attribute arrays share this size; the constructor fills slots 0 to 2 via
		// addAttr.
		this.tileCount = (short) (3 + tc);
		this.attrCount = 0;
		attrValid = new short[tileCount];
		attrX = new short[tileCount];
		attrY = new short[tileCount];
		attrWidth = new short[tileCount];
		attrHeight = new short[tileCount];
		// Slot 0 has flag 0, so the outline routines skip it; slot 1 covers the whole tile and
		// slot 2 the caller's rectangle at ox, oy.
		addAttr(0, 0, 0, tw, th);
		addAttr(3, 0, 0, tw, th);
		addAttr(3, ox, oy, tx, ty);
		// A zero width or height means the custom rectangle has no area.
		if (tx == 0 || ty == 0) {
			hasAttrs = false;
		} else {
			hasAttrs = true;
		}
	}

	private void addAttr(int valid, int x, int y, int w, int h) {
		attrValid[attrCount] = (short) valid;
		attrX[attrCount] = (short) x;
		attrY[attrCount] = (short) y;
		attrWidth[attrCount] = (short) w;
		attrHeight[attrCount] = (short) h;
		attrCount++;
	}

	public final int getWidth() {
		// Row 0's length sets the width, e.g. 20 columns of 16 px give 320.
		return tileIds[0].length * tileWidth;
	}

	public final int getHeight() {
		return tileIds.length * tileHeight;
	}

	/**
	 * 绘制瓦片
	 */
	public final void drawTile(Graphics g, int col, int row, int x, int y) {
		// Bounds come from attrIds, so tileIds and overlayIds must be at least as large.
		if (col < 0 || col > (attrIds[0].length - 1))
			return;
		if (row < 0 || row > (attrIds.length - 1))
			return;
		tileset.draw(g, tileIds[row][col], x * tileWidth, y * tileHeight);
		// An overlay id of -1 means the cell has no overlay.
		if (overlayIds[row][col] != -1)
			tileset.draw(g, overlayIds[row][col], x * tileWidth, y * tileHeight);
	}

	/**
	 * 绘制瓦片 + 属性范围
	 */
	public final void drawTileWithAttr(Graphics g, int col, int row, int x,
			int y, int color) {
		if (col < 0 || col > (attrIds[0].length - 1))
			return;
		if (row < 0 || row > (attrIds.length - 1))
			return;
		tileset.draw(g, tileIds[row][col], x * tileWidth, y * tileHeight);
		if (overlayIds[row][col] != -1)
			tileset.draw(g, overlayIds[row][col], x * tileWidth, y * tileHeight);
		if (attrValid[attrIds[row][col]] == 0)
			return;
		if (attrIds[row][col] == 0)
			return;
		// The colour moves right 8 bits per attribute id, e.g. 0x123456 with id 1 gives 0x1234.
		g.setColor(color >>> (8 * attrIds[row][col]));
		// drawRect covers width + 1 by height + 1 pixels, hence the -1 on each size.
		g.drawRect(x * tileWidth + attrX[attrIds[row][col]], y * tileHeight
				+ attrY[attrIds[row][col]], attrWidth[attrIds[row][col]] - 1,
				attrHeight[attrIds[row][col]] - 1);
	}

	/**
	 * 绘制瓦片 - 非精灵对齐
	 */
	public final void drawTileAt(Graphics g, int col, int row, int x, int y) {
		if (col < 0 || col > (attrIds[0].length - 1))
			return;
		if (row < 0 || row > (attrIds.length - 1))
			return;
		// Unlike drawTile, tile id 0 draws nothing here, overlay included.
		if (tileIds[row][col] == 0)
			return;
		tileset.draw(g, tileIds[row][col], x, y);
		if (overlayIds[row][col] != -1)
			tileset.draw(g, overlayIds[row][col], x, y);
	}

	/**
	 * 绘制属性范围
	 */
	public final void drawAttrRect(Graphics g, int col, int row, int x, int y,
			int color) {
		if (col < 0 || col > (attrIds[0].length - 1))
			return;
		if (row < 0 || row > (attrIds.length - 1))
			return;
		if (attrValid[attrIds[row][col]] == 0)
			return;
		if (attrIds[row][col] == 0)
			return;
		g.setColor(color >>> (8 * attrIds[row][col]));
		// Same rectangle as drawTileWithAttr, but offset from the pixel position given instead of
		// a grid cell.
		g.drawRect(x + attrX[attrIds[row][col]], y + attrY[attrIds[row][col]],
				attrWidth[attrIds[row][col]] - 1, attrHeight[attrIds[row][col]] - 1);
	}
}
