import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the one GameCanvas, shows it and starts its frame loop once.
 */
public final class GameMIDlet extends MIDlet {
	/** Frames per second of the loop. */
	public static int frameDelay = 15;
	/** Set by the menu's exit entry: ends the loop and the MIDlet. */
	public static boolean exitRequested = false;

	private GameCanvas canvas = null;

	protected void startApp() {
		if (canvas == null) {
			exitRequested = false;
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		exitRequested = true;
	}
}
