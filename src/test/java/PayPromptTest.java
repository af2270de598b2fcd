/*
 * Checks the pay prompt over level 1 when it is opened through the menu's continue entry, along
 * the unpaid, refused and paid paths. showDialog tells whether the prompt is up. dialogState is
 * its page: 0 the question, 1 retry after a failure, 2 success.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PayPromptTest {
	private static boolean prompt() {
		return Play.flag("showDialog");
	}

	private static int promptPage() {
		return Play.getInt(GameCanvas.scene, "dialogState");
	}

	/** The menu's continue entry, the stored level loaded. */
	private static Play continueGame(Play p) {
		// D1 from entry 1 reaches continue at entry 0, key 5 opens it, and 10 frames run the load.
		p.frames(1).script("D1 W1 5 W1").frames(10);
		assertTrue(GameCanvas.scene instanceof GameState);
		return p;
	}

	/** Level 1 from the menu's continue entry, under its prompt. */
	private static Play continueAtLevelOne(Play p) {
		// Stores level 1 in slot 1, the slot the continue entry reads.
		GameCanvas.setProgress(1, 1);
		continueGame(p);
		assertEquals(1, GameState.levelIndex);
		assertTrue(prompt());
		return p;
	}

	@Test
	public void unpaidShowsTheRetryScreenAndAsksAgain() throws Exception {
		Play p = continueAtLevelOne(Play.fresh());
		assertEquals(0, promptPage());
		// F1 then A1 asks to pay while paid is still false.
		p.script("F1 W1 A1 W1");
		assertEquals("failed: retry?", 1, promptPage());
		// A retry fails again while unpaid. The level stays frozen under the prompt in phase 4 on
		// stage 0.
		p.script("A1 W10");
		assertEquals(1, promptPage());
		assertTrue("the level stays frozen", prompt());
		assertEquals(4, Play.getInt(GameCanvas.scene, "phase"));
		assertEquals(0, GameState.stageIndex);
	}

	@Test
	public void refusedReturnsToTheMenuAndContinueBringsThePromptBack() throws Exception {
		Play p = continueAtLevelOne(Play.fresh());
		// The right soft key on the prompt refuses it and returns to the menu.
		p.script("A1 W1 B1 W1");
		assertTrue(GameCanvas.scene instanceof MainMenu);
		assertEquals("level 1 stays stored", 1, GameCanvas.loadState(1));
		continueGame(p);
		assertTrue(prompt());
		assertEquals(0, promptPage());
	}

	@Test
	public void paidShowsSuccessThenAnyKeyStoresTheStageAndTheSamePromptNeverReturns() throws Exception {
		Play p = continueAtLevelOne(Play.fresh());
		Checker.setPaid(true);
		p.script("A1 W1");
		assertEquals("success", 2, promptPage());
		p.script("W10");
		assertTrue(prompt());
		// Any key, 9 here, closes the success page, sets stageIndex 1 and stores it in slot 0. A
		// new Play reads it back, so the prompt stays closed.
		p.script("9 W1");
		assertFalse(prompt());
		assertEquals(1, GameState.stageIndex);
		assertEquals(1, GameCanvas.loadState(0));
		GameState.stageIndex = 0;
		continueGame(new Play());
		assertEquals("read back at the next start", 1, GameState.stageIndex);
		assertEquals(1, GameState.levelIndex);
		assertFalse(prompt());
	}
}
