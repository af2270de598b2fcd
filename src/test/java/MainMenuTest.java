/*
 * Checks the main menu: its intro, the six-entry wheel, new game, continue and the sound, help and
 * about pages. It also checks two helpers the menu rests on, ListMenu's line splitting and
 * Gfx.resize. The selection field holds the wheel entry, and the state field holds the page: 1 the
 * wheel, 2 sound, 3 help, 4 about.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
	private static int selection() {
		return Play.getInt(GameCanvas.scene, "selection");
	}

	private static int page() {
		return Play.getInt(GameCanvas.scene, "state");
	}

	/** A menu past its intro, on the wheel's entry 1. */
	private static Play menu() throws Exception {
		// Play.fresh leaves introPhase off, so one frame shows the wheel on entry 1.
		return Play.fresh().frames(1);
	}

	@Test
	public void introShowsTwoImagesForTwelveFramesEachThenTheFlashingMenu() throws Exception {
		Play p = Play.fresh();
		// 24 frames show the two intro images, and the 25th ends the intro.
		MainMenu.introPhase = true;
		p.frames(24);
		assertTrue(MainMenu.introPhase);
		p.frames(1);
		assertFalse(MainMenu.introPhase);
		boolean flashed = false;
		for (int i = 0; i < 25 && !flashed; i++) {
			flashed = Play.getInt(p.frames(1).canvas.scene, "flashIndex") == 1;
		}
		assertTrue("the corner icons flash", flashed);
	}

	@Test
	public void wheelTurnsOverSixEntriesAndContinueOpensTheStoredLevel() throws Exception {
		Play p = menu();
		assertEquals(1, selection());
		// U2 holds up for two frames but moves one entry, so the wheel turns once per press. Key 2
		// also turns up, and key 8 turns down like D.
		p.script("U2 W1");
		assertEquals(2, selection());
		p.script("2 W1 2 W1");
		assertEquals(4, selection());
		p.script("D3 W1 8 W1 D1 W1");
		assertEquals(1, selection());
		// The wheel wraps: down from 0 reaches 5, and up from 5 reaches 0.
		p.script("D1 W1 D1 W1");
		assertEquals(5, selection());
		p.script("U1 W1");
		assertEquals(0, selection());
		// Slot 1 holds the level to continue. Key 5 selects the continue entry at 0 and opens
		// level 3.
		GameCanvas.setProgress(1, 3);
		p.script("5 W1");
		assertTrue(GameCanvas.scene instanceof GameState);
		assertEquals(3, GameState.levelIndex);
	}

	@Test
	public void newGameOpensTheCutscene() throws Exception {
		menu().script("A1 W1");
		assertTrue(GameCanvas.scene instanceof BattleScene);
	}

	@Test
	public void soundPageTogglesAndStoresTheChoice() throws Exception {
		Play p = menu();
		assertTrue(MainMenu.soundOn);
		// One up reaches the sound page. F1 there switches sound off and drops the menu's player,
		// and key 5 switches it on again.
		p.script("U1 W1 F1 W1");
		assertEquals(2, page());
		assertNotNull("the menu music plays", Play.get(GameCanvas.scene, "midi"));
		p.script("F1 W1");
		assertFalse(MainMenu.soundOn);
		assertNull(Play.get(GameCanvas.scene, "midi"));
		p = new Play().frames(1);
		assertFalse("restarted", MainMenu.soundOn);
		p.script("U1 W1 5 W1 5 W1");
		assertTrue(MainMenu.soundOn);
		assertNotNull(Play.get(GameCanvas.scene, "midi"));
		new Play();
		assertTrue("restarted", MainMenu.soundOn);
	}

	@Test
	public void helpAndAboutScrollWithinBoundsAndRightSoftReturns() throws Exception {
		Play p = menu();
		// Two ups reach help. last, the item count minus the reserved rows, is the largest scroll
		// offset, and extra downs stop there.
		p.script("U1 W1 U1 W1 F1 W1");
		assertEquals(3, page());
		ListMenu help = (ListMenu) Play.get(GameCanvas.scene, "menu");
		int last = help.items.length - help.reserved;
		assertTrue(last > 0);
		p.script("U1 W1");
		assertEquals(0, help.scrollOffset);
		for (int i = 0; i < last + 3; i++) {
			p.script("D1 W1");
		}
		assertEquals(last, help.scrollOffset);
		p.script("B1 W1");
		assertEquals(1, page());
		// One more up from the help entry reaches the about page, which opens scrolled to its top.
		p.script("U1 W1 F1 W1");
		assertEquals(4, page());
		assertEquals("the about page opens at its top", 0, help.scrollOffset);
		assertEquals("\u661f\u5149\u4e92\u52a8\u5a31\u4e50", help.items[0]);
	}

	@Test
	public void listMenuSplitsOnBarsAndWrapsToItsWidth() throws Exception {
		Play.fresh();
		// A 40 x 100 px list. Bars split the text into items, so a||x leaves an empty item between
		// a and x. The wrapped lines each fit within 40 px and rejoin to the text, and reserved is
		// 100 / fontHeight rows.
		ListMenu list = new ListMenu(0, 0, 40, 100, 0xFFFFFF, 0, 0, 0, false);
		String words = "\u5e55\u5e9c\u70df\u4e91\u518d\u8d77\u5728\u5b81\u9759\u7684\u5916\u8868";
		list.setItems("a||" + words);
		assertEquals("a", list.items[0]);
		assertEquals("", list.items[1]);
		StringBuffer joined = new StringBuffer();
		for (int i = 2; i < list.items.length; i++) {
			assertTrue(Gfx.stringWidth(list.items[i]) <= 40);
			joined.append(list.items[i]);
		}
		assertTrue("wrapped", list.items.length > 3);
		assertEquals(words, joined.toString());
		assertEquals(100 / Gfx.fontHeight, list.reserved);
	}

	@Test
	public void resizeInsertsAndRemovesSlots() {
		// resize(a, at, n) inserts n zeros at index at when n > 0, and removes -n slots from index
		// at when n < 0. For example, {1, 2, 3} with 1 and -2 leaves {1}.
		assertArrayEquals(new int[] { 1, 0, 0, 2, 3 }, Gfx.resize(new int[] { 1, 2, 3 }, 1, 2));
		assertArrayEquals(new int[] { 1, 2, 3, 0 }, Gfx.resize(new int[] { 1, 2, 3 }, 3, 1));
		assertArrayEquals(new int[] { 1, 3 }, Gfx.resize(new int[] { 1, 2, 3 }, 1, -1));
		assertArrayEquals(new int[] { 1 }, Gfx.resize(new int[] { 1, 2, 3 }, 1, -2));
	}
}
