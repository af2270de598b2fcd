/*
 * Drives whole levels through Play and checks the level scene's phase field. The level loads in
 * eight steps, then shows its title (phase 4), runs level 0's dialog (phase 2) and the battle
 * (phase 1), and shows the result at an exit door (phase 3). The movement tests read the player's
 * action from attrs[1]. The pause menu, the free camera and the storage of progress are also
 * checked, the stored level being read back with loadState(1).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStateTest {
	private static int phase() {
		return Play.getInt(GameCanvas.scene, "phase");
	}

	private static Camera camera() {
		return ((Camera[]) Play.get(GameCanvas.scene, "cameras"))[0];
	}

	/** Level n in battle (its dialog confirmed), the player standing on the ground. */
	private static Play battle(int n) throws Exception {
		// Asserts that the battle has begun, then waits 30 frames so the player is standing on the
		// ground.
		Play p = Play.battle(n);
		assertEquals(1, phase());
		return p.script("W30");
	}

	@Test
	public void levelLoadsInEightStepsShowsItsTitleAndOnlyLevelZeroHasDialog() throws Exception {
		Play p = Play.fresh();
		GameState.levelIndex = 0;
		// goScene(6) opens the level scene directly. After 8 frames initStep reaches 8, and one
		// more frame shows the title.
		GameCanvas.goScene(6);
		p.frames(8);
		assertEquals(8, GameCanvas.initStep);
		p.frames(1);
		assertEquals(4, phase());
		p.script("F1 W1");
		assertEquals(2, phase());
		// The dialog menu's first item is the current line. Each A1 moves on, and after three
		// lines the battle begins.
		ListMenu lines = (ListMenu) Play.get(GameCanvas.scene, "dialogMenu");
		String[] shown = new String[3];
		for (int i = 0; i < 3; i++) {
			shown[i] = lines.items[0];
			p.script("A1 W1");
		}
		assertEquals("\u4e3b\u516c\uff0c\u4ed6\u8fd8\u6d3b\u7740\uff01", shown[0]);
		assertFalse(shown[1].equals(shown[0]) || shown[2].equals(shown[1]));
		assertEquals(1, phase());
		// Level 1 has no dialog, so one A1 after its title goes straight to phase 1.
		Play.level(1).script("A1 W1");
		assertEquals(1, phase());
	}

	@Test
	public void playerWalksRunsJumpsCrouchesSlidesAndStaysInsideTheMap() throws Exception {
		Play p = battle(0);
		Actor player = Play.player();
		assertEquals(4, player.attrs[1]);
		p.script("L20 W5");
		assertEquals("clamped at the left edge", 1, player.x);
		// A single held press walks (action 0). Pressing again right after runs (action 1), 11 px
		// a frame.
		p.script("R4");
		assertEquals("walks", 0, player.attrs[1]);
		assertEquals(16, player.x);
		p.script("W1 R1");
		assertEquals("a second press runs", 1, player.attrs[1]);
		int x = player.x;
		p.frames(1);
		assertEquals(x + 11, player.x);
		p.script("W10 U1 W2");
		assertEquals("jumps", 14, player.attrs[1]);
		assertTrue(player.y < 185 - 30);
		// Key 1 jumps left (facing 2) and key 3 jumps right (facing 0).
		p.script("W20 1 W1");
		assertEquals("1 jumps left", 14, player.attrs[1]);
		assertEquals(2, player.facing);
		p.script("W20 3 W1");
		assertEquals("3 jumps right", 14, player.attrs[1]);
		assertEquals(0, player.facing);
		// From a crouch (action 2), right slides (action 3) at 11 px a frame, and up stands again
		// (action 4).
		p.script("W20 D1 W1");
		assertEquals("crouches", 2, player.attrs[1]);
		p.script("R1 W1");
		assertEquals("slides", 3, player.attrs[1]);
		x = player.x;
		p.frames(1);
		assertEquals(x + 11, player.x);
		p.script("W5 U1 W1");
		assertEquals("stands up", 4, player.attrs[1]);
	}

	@Test
	public void playerFallsOffAnEdgeGrabsAndClimbsALedgeAndDropsOverIt() throws Exception {
		Play p = battle(1);
		Actor player = Play.player();
		// Action 17 is the fall off the floor's edge. Feet at 464 are on the dip's floor, and x +
		// 20 = 448 is the player's side against the tower.
		p.script("R43");
		assertEquals("walked off the floor's edge", 17, player.attrs[1]);
		p.script("W5");
		assertEquals("fell into the dip", 464, player.y + player.height);
		p.script("W10 U1 W20 R30 W5");
		assertEquals("against tower T1", 448, player.x + 20);
		p.script("U1 W2");
		assertEquals("hangs from its strip", 18, player.attrs[1]);
		p.script("W5 U1 W8");
		assertEquals("climbed onto it", 368, player.y + player.height);
		// Up stands on the tower, and L2 walks over its edge into a hang (action 18). D1 lets go,
		// landing the feet at 448.
		p.script("U1 W5 L2 W8");
		assertEquals("dropped over its edge and hangs", 18, player.attrs[1]);
		p.script("D1 W20");
		assertEquals("let go, down on the floor", 448, player.y + player.height);
	}

	@Test
	public void cameraFollowsThePlayerAndKeyZeroTogglesTheFreeCamera() throws Exception {
		Play p = battle(1);
		Actor player = Play.player();
		int cameraX = camera().x;
		p.script("R30 W15");
		assertTrue("follows", camera().x > cameraX + 80);
		// Key 0 switches to the free camera. L10 then moves the view 80 px, 8 a frame, while the
		// player stays put. Key 0 again gives the keys back to the player.
		p.script("0 W1");
		int x = player.x;
		cameraX = camera().x;
		p.script("L10 W1");
		assertEquals("the player stays", x, player.x);
		assertEquals("the view moves", cameraX - 80, camera().x);
		p.script("0 W1 L10");
		assertTrue("free camera off: the player walks", player.x < x);
	}

	@Test
	public void pauseMenuResumesShowsHelpTogglesSoundAndLeavesToTheMenu() throws Exception {
		Play p = battle(0);
		// The left soft key opens the pause menu. The battle's ticks must not advance while it is
		// open.
		p.script("A1 W1");
		assertTrue(GameCanvas.menuActive);
		int ticks = Play.getInt(Play.get(GameCanvas.scene, "battle"), "ticks");
		p.script("W5");
		assertEquals("frozen while open", ticks, Play.getInt(Play.get(GameCanvas.scene, "battle"), "ticks"));
		p.script("F1 W1");
		assertFalse("resumed", GameCanvas.menuActive);
		// Down once reaches the help entry, and its list scrolls by one line per D1.
		p.script("A1 W1 D1 W1 A1 W1");
		assertTrue(Play.flag("helpOpen"));
		ListMenu help = (ListMenu) Play.get(GameCanvas.scene, "helpMenu");
		p.script("D1 W1 D1 W1");
		assertEquals(2, help.scrollOffset);
		// B leaves help, and the next entry switches sound off. A new Play reads the choice back
		// from the store.
		p.script("B1 W1 D1 W1 A1 W1");
		assertFalse(MainMenu.soundOn);
		new Play();
		assertFalse("stored", MainMenu.soundOn);
	}

	@Test
	public void menuItemThreeReturnsToTheMainMenu() throws Exception {
		// One press up from the opening entry reaches item 3, which leaves to the main menu.
		battle(0).script("A1 W1 U1 W1 A1 W1 W1");
		assertTrue(GameCanvas.scene instanceof MainMenu);
	}

	/** Per level, from the start of battle to the exit door: the keys that play it. */
	private static final String[] ROUTES = {
			"S1",
			"W20 R80 W10 U1 W20 R30 W5 U1 W12 U1 W12 U1 W10 1 W30 L45 W5 U1 W10 U1 W12 U1 W5 L25 W5 U1 W10 U1 W12"
					+ " U1 W5 L10 W5 U1 W10 U1 W15 3 W30 R80 W5 U1 W10 U1 W12 W5 1 W30 L75 W10 S1",
			"W20 R40 W10 F1 W10 F1 W10 F1 W10 F1 W10 R40 W20 D1 W30 R14 W10 S1",
			"W20 R60 W10 R100 W10 D1 W40 R42 W10 S1",
			"W40 S1",
			"W20 R60 W10 R100 W10 D1 W40 R34 W10 S1" };

	@Test
	public void everyLevelIsPlayedFromItsStartToItsExitDoor() throws Exception {
		// setPaid(true) makes the pay prompt after levels 0..2 succeed. Each route ends with S1 at
		// the exit door, which brings phase 3.
		Play p = battle(0);
		Checker.setPaid(true);
		for (int level = 0; level < ROUTES.length; level++) {
			assertEquals(level, GameState.levelIndex);
			p.script(ROUTES[level]);
			assertEquals("at the exit of level " + level, 3, phase());
			// W30 A1 and 10 frames close the result. Two A1 presses confirm the prompt where it
			// shows, and A1 W31 loads the next level.
			p.script("W30 A1").frames(10);
			if (level == ROUTES.length - 1) {
				break;
			}
			boolean prompt = Play.flag("showDialog");
			assertEquals("the pay prompt covers levels 1..3", level < 3, prompt);
			if (prompt) {
				p.script("A1 W1 A1 W1");
			}
			p.script("A1 W31");
		}
		assertTrue("back at the menu", GameCanvas.scene instanceof MainMenu);
		// Slot 1 keeps the last level, 5, for the continue entry.
		assertEquals("the last level is kept for continue", 5, GameCanvas.loadState(1));
	}

	@Test
	public void starAtADoorShowsTheResultAndLeftSoftOpensTheNextLevel() throws Exception {
		Play p = battle(0).script("W10");
		int ticks = GameCanvas.ticks;
		p.script("S1 W1");
		assertEquals(3, phase());
		// The score counts seconds played, ticks / 15.
		assertEquals("seconds played", ticks / 15, Play.getInt(GameCanvas.scene, "score"));
		// An early A1 is ignored while the results are still counting. After 28 more frames, A1
		// opens level 1 and stores 1 in slot 1.
		p.script("A1 W1");
		assertEquals("results still coming in", 3, phase());
		p.script("W28 A1 W1");
		assertEquals(1, GameState.levelIndex);
		assertTrue(GameCanvas.scene instanceof GameState);
		assertEquals("stored for continue", 1, GameCanvas.loadState(1));
	}
}
