import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts GameMIDlet in MicroEmulator's Headless host, or, once the host's device is
 * set up, drives a GameCanvas of the test's own frame by frame with the emulator's key codes.
 */
final class Play {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
			STAR = 42;

	private static boolean booted = false;
	final GameCanvas canvas = new GameCanvas(null);

	/** Starts GameMIDlet in Headless, as a user opens it, and returns its shown canvas. */
	static GameCanvas startMidlet() throws InterruptedException {
		GameMIDlet.exitRequested = false;
		MainMenu.introPhase = true;
		GameCanvas.scene = null;
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
		for (int i = 0; i < 100 && (GameCanvas.scene == null || GameCanvas.ticks < 3); i++) {
			Thread.sleep(50);
		}
		MIDlet midlet = (MIDlet) MIDletBridge.getCurrentMIDlet();
		return (GameCanvas) Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the running MIDlet's loop has stopped counting frames. */
	static void awaitStop() throws InterruptedException {
		int seen;
		do {
			seen = GameCanvas.ticks;
			Thread.sleep(300);
		} while (seen != GameCanvas.ticks);
	}

	/** A canvas of its own on a fresh store, driven by the test; the emulator's device is set up. */
	static Play fresh() throws Exception {
		if (!booted) {
			startMidlet();
			GameMIDlet.exitRequested = true;
			awaitStop();
			booted = true;
		}
		try {
			RecordStore.deleteRecordStore("save");
		} catch (Exception e) {
			// none yet
		}
		GameMIDlet.exitRequested = false;
		MainMenu.introPhase = false;
		GameState.levelIndex = 1;
		GameState.stageIndex = 0;
		GameCanvas.menuActive = false;
		Checker.setPaid(false);
		return new Play();
	}

	Play frames(int n) {
		for (int i = 0; i < n; i++) {
			canvas.frame();
		}
		return this;
	}

	/** Presses key, runs a frame, releases it, runs a frame. */
	Play tap(int key) {
		canvas.keyPressed(key);
		canvas.frame();
		canvas.keyReleased(key);
		canvas.frame();
		return this;
	}

	/** Holds key down for n frames. */
	Play hold(int key, int n) {
		canvas.keyPressed(key);
		frames(n);
		canvas.keyReleased(key);
		return this;
	}

	/**
	 * Runs a script of space-separated commands: W n waits n frames; R, L, U, D (arrows), F (fire),
	 * S (star), A and B (left and right soft) followed by n hold that key for n frames (n 1 when
	 * left out); a digit taps that number key for one frame.
	 */
	Play script(String script) {
		String[] steps = script.split(" ");
		for (int i = 0; i < steps.length; i++) {
			char c = steps[i].charAt(0);
			int n = steps[i].length() > 1 ? Integer.parseInt(steps[i].substring(1)) : 1;
			if (c == 'W') {
				frames(n);
			} else {
				hold(Character.isDigit(c) ? c : KEYS[LETTERS.indexOf(c)], n);
			}
		}
		return this;
	}

	private static final String LETTERS = "RLUDFSAB";
	private static final int[] KEYS = { RIGHT, LEFT, UP, DOWN, FIRE, STAR, SOFT_LEFT, SOFT_RIGHT };

	/**
	 * Opens level n as continue does and runs its 8 load steps; where the pay prompt covers it,
	 * pays with the billing stand-in set to paid by this test.
	 */
	static Play level(int n) throws Exception {
		Play p = fresh();
		GameState.levelIndex = n;
		GameCanvas.goScene(6);
		p.frames(10);
		if (flag("showDialog")) {
			Checker.setPaid(true);
			p.script("A1 W1 A1 W1");
		}
		return p;
	}

	/** Level n in battle: its title and, on level 0, its dialog confirmed. */
	static Play battle(int n) throws Exception {
		Play p = level(n).script("A1 W1");
		while (getInt(GameCanvas.scene, "phase") == 2) {
			p.script("A1 W1");
		}
		return p;
	}

	/** A boolean field of the current scene. */
	static boolean flag(String name) {
		return ((Boolean) get(GameCanvas.scene, name)).booleanValue();
	}

	/** The level scene's actors: 0 the player. */
	static Actor[] actors() {
		return (Actor[]) get(GameCanvas.scene, "actors");
	}

	static Actor player() {
		return actors()[0];
	}

	/** The colour of the frame's pixel x, y in the game area. */
	int pixel(int x, int y) {
		int[] rgb = new int[1];
		((javax.microedition.lcdui.Image) get(canvas, "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static Object get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int getInt(Object o, String name) {
		return ((Integer) get(o, name)).intValue();
	}
}
