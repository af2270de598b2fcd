import javax.microedition.lcdui.Graphics;

/**
 * A sprite in the world: its place, animations, hit boxes and the scenes' per-actor state.
 * Animation a shows frames first[a] .. first[a] + length[a] - 1 of the sprite; kind is the
 * frame shown within it.
 */
public final class Actor {
	private static final int BOXES = 8;

	private final Sprite sprite;
	private int[] first, length;
	private int anim = 0;
	/** The frame shown within the current animation. */
	public int kind = 0;
	/** A plain counter for the scenes' use. */
	public int frame = 0;
	/** 0 faces +x, 2 faces -x (drawn mirrored). */
	public byte facing = 0;
	/** The sprite's art faces -x, so it is drawn mirrored the other way. */
	public boolean flipped = false;
	public int x, y, width, height;
	/** Vertical speed in 1/256 px per frame. */
	public int velY = 0;
	public int[] timers = new int[2];
	/** 0 free, 1 state, 2 health. */
	public int[] attrs = new int[3];
	public boolean enabled = true, visible = true, live = true, solid = true;
	public byte id = 0;
	/** Per box: type (0 none), x, y, w, h relative to x, y when facing +x. */
	private int[][] boxes = new int[BOXES][5];
	private int offsetX, offsetY, mirroredOffsetX, mirroredOffsetY;

	/**
	 * anims animations of frames frames each, from sprite frame firstFrame on. The actor's size
	 * is that of its first frame.
	 */
	public Actor(Sprite sprite, int firstFrame, int anims, int frames) {
		this.sprite = sprite;
		first = new int[anims];
		length = new int[anims];
		for (int a = 0; a < anims; a++) {
			first[a] = firstFrame + a * frames;
			length[a] = frames;
		}
		width = sprite.frameWidth(firstFrame);
		height = sprite.frameHeight(firstFrame);
	}

	/** Sets the animations' frame counts, laid out one after another from frame 0. */
	void setAnimations(int[] counts) {
		first = new int[counts.length];
		length = counts;
		for (int a = 1; a < counts.length; a++) {
			first[a] = first[a - 1] + counts[a - 1];
		}
	}

	public Actor clone() {
		Actor c = new Actor(sprite, 0, 0, 0);
		c.first = first;
		c.length = length;
		c.anim = anim;
		c.kind = kind;
		c.frame = frame;
		c.facing = facing;
		c.flipped = flipped;
		c.x = x;
		c.y = y;
		c.width = width;
		c.height = height;
		c.velY = velY;
		c.timers = (int[]) timers.clone();
		c.attrs = (int[]) attrs.clone();
		c.enabled = enabled;
		c.visible = visible;
		c.live = live;
		c.solid = solid;
		c.id = id;
		for (int b = 0; b < BOXES; b++) {
			c.boxes[b] = (int[]) boxes[b].clone();
		}
		c.setOffset(offsetX, offsetY, mirroredOffsetX, mirroredOffsetY);
		return c;
	}

	/** Starts animation a at frame start. */
	public void playAnim(int a, int start) {
		anim = a;
		kind = start;
	}

	/** Advances one frame, looping. */
	public void animate() {
		finished();
	}

	/** Advances one frame; true when the last frame was just shown (it then starts over). */
	public boolean finished() {
		if (++kind >= length[anim]) {
			kind = 0;
			return true;
		}
		return false;
	}

	/** Turns by d: 2 flips the facing. */
	public void setDir(byte d) {
		facing ^= d;
	}

	public void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public void setPos(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Where the frame is drawn relative to x, y: facing +x, and mirrored. */
	public void setOffset(int dx, int dy, int mirroredDx, int mirroredDy) {
		offsetX = dx;
		offsetY = dy;
		mirroredOffsetX = mirroredDx;
		mirroredOffsetY = mirroredDy;
	}

	public int centerX() {
		return x + (width >> 1);
	}

	public int centerY() {
		return y + (height >> 1);
	}

	public void setHitBox(int box, int type, int bx, int by, int bw, int bh) {
		int[] b = boxes[box];
		b[0] = type;
		b[1] = bx;
		b[2] = by;
		b[3] = bw;
		b[4] = bh;
	}

	/** Box box in world pixels (x, y, w, h), mirrored with facing; null when it has no type. */
	int[] box(int box) {
		int[] b = boxes[box];
		if (b[0] == 0) {
			return null;
		}
		int bx = facing == 0 ? b[1] : width - b[1] - b[3];
		return new int[] { x + bx, y + b[2], b[3], b[4] };
	}

	public static boolean collide(Actor a, int boxA, Actor b, int boxB) {
		int[] r = b.box(boxB);
		return r != null && overlapRect(a, boxA, r[0], r[1], r[2], r[3]);
	}

	public static boolean overlapRect(Actor a, int box, int x, int y, int w, int h) {
		int[] r = a.box(box);
		return r != null && Gfx.rectOverlap(r[0], r[1], r[2], r[3], x, y, w, h);
	}

	/** The current frame at x, y, mirrored as facing (and flipped) say. */
	public void draw(Graphics g) {
		boolean mirror = (facing == 2) != flipped;
		sprite.draw(g, first[anim] + kind, x + (mirror ? mirroredOffsetX : offsetX),
				y + (mirror ? mirroredOffsetY : offsetY), mirror ? 2 : 0);
	}
}
