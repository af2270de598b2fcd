import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The screen and the frame loop. It owns the current scene, the key sets, the 176 x 208 game
 * area (drawn to a buffer, then centred on the real canvas) and the stored flags and progress.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/** Size of the game area. */
	public static final int width = 176, height = 208;
	/** Where the game area's top-left lies on the real canvas. */
	public static int offsetX = 0, offsetY = 0;
	/** Frames since the current scene started. */
	public static int ticks = 0;
	/** The load step the current scene's init() runs, 1 .. n - 1 after setScene(n). */
	public static int initStep = 0;
	public static boolean inputEnabled = true, drawEnabled = true, updateEnabled = true;
	public static boolean showHints = true, menuActive = false;
	public static boolean flagB = false, flagC = false, flagD = false;

	/** Scene ids for goScene. */
	public static final int MAIN_MENU = 2, LEVEL = 6, CUTSCENE = 11;

	/** The scene that the loop runs now. */
	static Scene scene = null;
	private static int nextScene = MAIN_MENU;
	private static int loadSteps = 0;

	/** Keys that went down since the last frame, are down now, went up since the last frame. */
	private static int downEdges, downNow, upEdges;
	/** The same three sets as events collect them for the next frame. */
	private static int pendingDown, keysDown, pendingUp;

	private static final String STORE = "save";
	private static final int[] flags = new int[4], progress = new int[4];

	/** This canvas's frame, and the Graphics that draws into the current canvas's frame. */
	private final Image buffer;
	private static Graphics bufferGraphics = null;
	private final GameMIDlet midlet;

	public GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		buffer = Image.createImage(width, height);
		bufferGraphics = buffer.getGraphics();
		Gfx.g = bufferGraphics;
		scene = null;
		nextScene = MAIN_MENU;
		loadSteps = 0;
		downEdges = downNow = upEdges = pendingDown = keysDown = pendingUp = 0;
		readStore();
		MainMenu.soundOn = flags[0] == 0;
		GameState.stageIndex = progress[0];
	}

	public void run() {
		while (!GameMIDlet.exitRequested) {
			long start = System.currentTimeMillis();
			frame();
			repaint();
			serviceRepaints();
			long wait = 1000 / GameMIDlet.frameDelay - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
				break;
			}
		}
		if (scene != null) {
			scene.release();
		}
		midlet.notifyDestroyed();
	}

	/**
	 * One frame: take the key sets, switch scene if one is pending, run one load step or one
	 * update, draw the frame into the buffer and count it.
	 */
	public void frame() {
		synchronized (this) {
			downEdges = pendingDown;
			downNow = keysDown;
			upEdges = pendingUp;
			pendingDown = pendingUp = 0;
		}
		if (nextScene != 0) {
			int id = nextScene;
			nextScene = 0;
			if (scene != null) {
				scene.release();
			}
			ticks = 0;
			initStep = loadSteps = 0;
			scene = null;
			scene = newScene(id);
		}
		boolean loading = initStep < loadSteps - 1;
		if (loading) {
			initStep++;
			scene.init();
		} else if (updateEnabled) {
			scene.update();
		}
		Graphics g = bufferGraphics;
		clipScreen();
		if (loading) {
			fillScreen(0);
			g.setColor(0xFFFFFF);
			g.drawRect(38, height / 2 - 4, 100, 8);
			g.fillRect(38, height / 2 - 4, 100 * initStep / (loadSteps - 1), 8);
		} else if (drawEnabled && scene != null) {
			scene.paint(g);
		}
		ticks++;
	}

	private static Scene newScene(int id) {
		switch (id) {
		case LEVEL:
			return new GameState();
		case CUTSCENE:
			return new BattleScene();
		default:
			return new MainMenu();
		}
	}

	protected void paint(Graphics g) {
		offsetX = (getWidth() - width) / 2;
		offsetY = (getHeight() - height) / 2;
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(buffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
	}

	/** Switches to scene id (2 MainMenu, 6 GameState, 11 BattleScene) at the next frame. */
	public static void goScene(int id) {
		nextScene = id;
	}

	/** The current scene loads in n - 1 steps: init() runs once a frame with initStep 1 .. n-1. */
	public static void setScene(int n) {
		loadSteps = n;
		initStep = 0;
	}

	// ---- keys: bits 0..9 the number keys, 10 *, 11 #, 12..15 up, down, left, right, 16 and 17
	// the soft keys, 18 fire.

	private int keyBit(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 1 << (keyCode - KEY_NUM0);
		}
		switch (keyCode) {
		case KEY_STAR:
			return 1 << 10;
		case KEY_POUND:
			return 1 << 11;
		case -6:
			return 1 << 16;
		case -7:
			return 1 << 17;
		}
		int action;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action) {
		case UP:
			return 1 << 12;
		case DOWN:
			return 1 << 13;
		case LEFT:
			return 1 << 14;
		case RIGHT:
			return 1 << 15;
		case FIRE:
			return 1 << 18;
		}
		return 0;
	}

	protected synchronized void keyPressed(int keyCode) {
		if (!inputEnabled) {
			return;
		}
		int bit = keyBit(keyCode);
		pendingDown |= bit;
		keysDown |= bit;
	}

	protected synchronized void keyReleased(int keyCode) {
		int bit = keyBit(keyCode);
		keysDown &= ~bit;
		if (inputEnabled) {
			pendingUp |= bit;
		}
	}

	/** A key of mask went down since the last frame. */
	public static boolean isHeld(int mask) {
		return (downEdges & mask) != 0;
	}

	/** A key of mask is down now. */
	public static boolean isReleased(int mask) {
		return (downNow & mask) != 0;
	}

	/** A key of mask went up since the last frame. */
	public static boolean justPressed(int mask) {
		return (upEdges & mask) != 0;
	}

	// ---- drawing

	public static void fillScreen(int colour) {
		bufferGraphics.setColor(colour);
		bufferGraphics.fillRect(0, 0, width, height);
	}

	public static void clipScreen() {
		bufferGraphics.setClip(0, 0, width, height);
	}

	public static void setLayer(int layer) {
		clipScreen();
	}

	// ---- storage: flag 0 is 1 when sound is off; progress 0 the pay prompts passed, 1 the level
	// to continue at.

	public static void setFlag(int i, int v) {
		flags[i] = v;
	}

	public static void setProgress(int i, int v) {
		progress[i] = v;
	}

	public static int loadState(int i) {
		return progress[i];
	}

	private static void readStore() {
		for (int i = 0; i < flags.length; i++) {
			flags[i] = progress[i] = 0;
		}
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			try {
				if (rs.getNumRecords() >= 2) {
					readInts(rs.getRecord(1), flags);
					readInts(rs.getRecord(2), progress);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			Gfx.log("read store: " + e);
		}
	}

	private static void readInts(byte[] data, int[] into) throws java.io.IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		for (int i = 0; i < into.length; i++) {
			into[i] = in.readInt();
		}
	}

	private static byte[] writeInts(int[] from) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < from.length; i++) {
			out.writeInt(from[i]);
		}
		return bytes.toByteArray();
	}

	/** Writes the flags and the progress to the record store. */
	public static void flush() {
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			try {
				byte[] f = writeInts(flags), p = writeInts(progress);
				if (rs.getNumRecords() < 2) {
					rs.addRecord(f, 0, f.length);
					rs.addRecord(p, 0, p.length);
				} else {
					rs.setRecord(1, f, 0, f.length);
					rs.setRecord(2, p, 0, p.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			Gfx.log("write store: " + e);
		}
	}
}
