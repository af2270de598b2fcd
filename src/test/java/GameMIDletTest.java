import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameMIDletTest {
	/** The MIDlet opens on the intro and the menu, runs frames, and the menu's exit entry ends it. */
	@Test
	public void startsOnTheMainMenuAndExitsFromIt() throws Exception {
		GameCanvas shown = Play.startMidlet();
		assertTrue(GameCanvas.scene instanceof MainMenu);
		int ticks = GameCanvas.ticks;
		Thread.sleep(2500);
		assertTrue("frames run", GameCanvas.ticks > ticks);
		assertFalse("the intro is over", MainMenu.introPhase);
		// The wheel starts at entry 1: down twice reaches entry 5, exit.
		int[] keys = { Play.DOWN, Play.DOWN, Play.FIRE };
		for (int i = 0; i < keys.length; i++) {
			shown.keyPressed(keys[i]);
			Thread.sleep(200);
			shown.keyReleased(keys[i]);
			Thread.sleep(200);
		}
		Play.awaitStop();
		assertTrue(GameMIDlet.exitRequested);
		int stopped = GameCanvas.ticks;
		Thread.sleep(300);
		assertEquals("the loop has ended", stopped, GameCanvas.ticks);
	}
}
