import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleSceneTest {
	/** The cutscene after its 8 load steps, from the menu's new-game entry. */
	private static Play cutscene() throws Exception {
		Play p = Play.fresh().frames(1).script("F1 W1");
		assertTrue(GameCanvas.scene instanceof BattleScene);
		p.frames(8);
		assertEquals(8, GameCanvas.initStep);
		return p;
	}

	private static int stage() {
		return Play.getInt(GameCanvas.scene, "stage");
	}

	@Test
	public void scriptPlaysThroughItsThirteenStagesByKeysIntoLevelZero() throws Exception {
		Play p = cutscene();
		int textY = Play.getInt(GameCanvas.scene, "textY");
		p.frames(20);
		assertTrue("the intro text scrolls up", Play.getInt(GameCanvas.scene, "textY") < textY);
		boolean[] seen = new boolean[13];
		int repeats = 0;
		for (int i = 0; i < 2000 && GameCanvas.scene instanceof BattleScene; i++) {
			seen[stage()] = true;
			Actor hero = ((Actor[]) Play.get(GameCanvas.scene, "actors"))[0];
			if (stage() == 4 && hero.attrs[1] == 6) {
				p.script("4 W1");
			} else if (stage() == 4 && hero.attrs[1] == 13) {
				repeats++;
				p.script("5 W1");
			} else if (stage() == 11) {
				// Once the hero's animation has played, one press in any frame moves on.
				p.script("W5 F1");
				assertEquals(12, stage());
			} else {
				p.script(i % 8 == 0 ? "F1" : "W1");
			}
		}
		for (int s = 0; s < seen.length; s++) {
			// Stage 6 walks the hero to x 80 from the left (7) or from the right (8).
			assertTrue("stage " + s, seen[s] || s == 8 && seen[7] || s == 7 && seen[8]);
		}
		// 4 on the first attack does nothing; on the repeat it ends the hits.
		assertEquals(1, repeats);
		assertTrue(GameCanvas.scene instanceof GameState);
		assertEquals(0, GameState.levelIndex);
	}

	@Test
	public void sixAttacksLeaveTheHeroAtXEightyAndTheScriptStillEnds() throws Exception {
		Play p = cutscene();
		int attacks = 0;
		for (int i = 0; i < 2000 && GameCanvas.scene instanceof BattleScene; i++) {
			Actor hero = ((Actor[]) Play.get(GameCanvas.scene, "actors"))[0];
			if (stage() == 6) {
				assertEquals(80, hero.x);
			}
			if (stage() == 4 && hero.attrs[1] == 13) {
				attacks++;
				p.script("5 W1");
			} else if (stage() == 4) {
				// The stage-3 press was the first attack; 4 during the sixth ends the hits.
				p.script(attacks == 5 ? "4 W1" : "W1");
			} else {
				p.script(i % 8 == 0 ? "F1" : "W1");
			}
		}
		assertTrue(GameCanvas.scene instanceof GameState);
	}

	@Test
	public void rightSoftSkipsToLevelZero() throws Exception {
		cutscene().script("B1 W1");
		assertTrue(GameCanvas.scene instanceof GameState);
		assertEquals(0, GameState.levelIndex);
	}
}
