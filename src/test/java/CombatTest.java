/*
 * Plays levels 0 and 1 through Play and checks the level objects the fights depend on: doors that
 * release enemies, a walking small enemy, attacks and grabs, queued follow-up actions, coins, a
 * trap, signs and hint icons, and the boss during level 0's dialog. Scene fields such as doors,
 * coins, traps and cameras are read by reflection, so their names must match the scene's fields.
 * In these checks attrs[1] is an actor's action number and attrs[2] its health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest {
	private static Actor[] doors() {
		return (Actor[]) Play.get(GameCanvas.scene, "doors");
	}

	/**
	 * Matches a door by its exact pixel position and fails the test when none matches, so a door
	 * moved in the level data shows up here.
	 */
	private static Actor door(int x, int y) {
		Actor[] doors = doors();
		for (int i = 0; i < doors.length; i++) {
			if (doors[i].x == x && doors[i].y == y) {
				return doors[i];
			}
		}
		throw new AssertionError("no door at " + x + "," + y);
	}

	@Test
	public void doorReleasesEnemyOneAtItsThirdFrameAndOffTheHomeMapVanishes() throws Exception {
		// W30 lets the player land before the door is checked.
		Play p = Play.battle(0).script("W30");
		Actor door = door(16, 176), enemy = Play.actors()[1];
		assertTrue("in view", door.enabled);
		assertEquals("rewinds while the player stands at it", 0, door.frame);
		assertFalse(enemy.enabled);
		// Walking right for 4 frames takes the player off the door, so its frames count up. The
		// loop allows up to 10 more frames for the release.
		p.script("R4");
		for (int i = 0; i < 10 && !enemy.enabled; i++) {
			p.frames(1);
		}
		assertEquals("released at frame 3", 3, door.frame);
		assertEquals(16, enemy.x);
		p.frames(10);
		assertTrue("the home map keeps its doors", door.visible);

		// On level 1 the door at tile (13, 19) is off the home map, so it disappears a few frames
		// after it releases its enemy.
		p = Play.battle(1).script("W30");
		door = door(13 * 16, 19 * 16);
		Actor exit = door(16, 16);
		// Each R1 holds right for one frame. Up to 40 presses are allowed for the door to reach
		// frame 3.
		for (int i = 0; i < 40 && door.frame < 3; i++) {
			p.script("R1");
		}
		assertEquals(3, door.frame);
		enemy = Play.actors()[1];
		assertTrue(enemy.enabled);
		assertEquals(door.x, enemy.x);
		// Frame 3 plus 3 more frames reaches frame 6, at which the door is neither visible nor
		// enabled.
		p.frames(3);
		assertFalse("vanished at frame 6", door.visible || door.enabled);
		assertEquals("the exit never counts", 0, exit.frame);
	}

	@Test
	public void smallEnemyWalksAndTurnsAtLedgesAndWalls() throws Exception {
		// Over 300 frames the small enemy at actors[3] must turn at least four times, and its feet
		// must stay at y 80.
		Play p = Play.battle(1);
		Actor enemy = Play.actors()[3];
		int turns = 0, facing = enemy.facing, minX = enemy.x, maxX = enemy.x;
		for (int i = 0; i < 300; i++) {
			p.frames(1);
			if (enemy.facing != facing) {
				turns++;
				facing = enemy.facing;
			}
			minX = Math.min(minX, enemy.x);
			maxX = Math.max(maxX, enemy.x);
			assertEquals("stays on its floor", 80, enemy.y + enemy.height);
		}
		assertTrue(turns >= 4);
		assertTrue("turns at the map's edge", minX > -10);
		// The walked x range must end before the map's left edge and near the floor's end, between
		// 350 and 416.
		assertTrue("turns at the floor's end", maxX < 416 && maxX > 350);
	}

	@Test
	public void attacksHitKnockBackAndKillEnemiesWhoGrabThePlayer() throws Exception {
		// W30 R54 W5 walks the player up to the enemies.
		Play p = Play.battle(0).script("W30 R54 W5");
		Actor player = Play.player(), enemy = Play.actors()[1], small = Play.actors()[3];
		boolean blood = false, knocked = false, grabbed = false, freed = false, bar = false;
		int health = 54, diedAt = -1;
		for (int i = 0; i < 400; i++) {
			// Fire is pressed only when the player is in reach and in action 4 or 13. Otherwise
			// the frame just runs, which lets the enemy grab the player.
			boolean reach = enemy.enabled && Actor.collide(player, 7, enemy, 1);
			if (reach && (player.attrs[1] == 4 || player.attrs[1] == 13)) {
				p.script("F1");
			} else {
				p.frames(1);
			}
			blood |= Play.flag("hitEffect");
			knocked |= enemy.attrs[1] == 6;
			health = Math.min(health, enemy.attrs[2]);
			// A grab is seen as enemy action 2 while the player is in action 9 or 5. Breaking free
			// is the player reaching action 13 after that.
			if (enemy.attrs[1] == 2 && (player.attrs[1] == 9 || player.attrs[1] == 5)) {
				grabbed = true;
			}
			freed |= grabbed && player.attrs[1] == 13;
			// Samples the health bar's pixel 86 px from the right and 22 px from the bottom of the
			// screen.
			bar |= reach && p.pixel(GameCanvas.width - 86, GameCanvas.height - 22) == 0x303030;
			// The small enemy's death is recorded once, when it is no longer live and its health
			// is below zero. From four frames after that it must stay disabled.
			if (diedAt < 0 && !small.live && small.attrs[2] < 0) {
				diedAt = i;
			}
			if (diedAt >= 0 && i > diedAt + 4) {
				assertFalse("gone after one more animation cycle", small.enabled);
			}
		}
		assertTrue(blood);
		// 54 - 2 * 10 = 34: the enemy's health must fall by at least 20 from its starting 54.
		assertTrue("health down", health <= 54 - 2 * 10);
		assertTrue(knocked);
		assertTrue(grabbed);
		assertTrue("broke free", freed);
		assertTrue("the enemy health bar", bar);
		assertTrue("the small enemy walked into the player and died", diedAt >= 0);
	}

	@Test
	public void followUpsQueueOneAtATimeDuringAnAttackAndRunNext() throws Exception {
		Play p = Play.battle(0).script("W30");
		Actor player = Play.player();
		// F1 attacks. L1 during the attack queues action 15, and the later R1 is refused because a
		// follow-up is already pending.
		p.script("F1 W1 L1 W1 R1");
		assertEquals("left queues 15, one at a time", 15, Play.getInt(GameCanvas.scene, "pendingAction"));
		// While a follow-up is pending, its digit is drawn at (65, 27) in 0xF0F0F0.
		assertEquals("its digit shows", 0xF0F0F0, p.pixel(65, 27));
		// 2 frames start action 15, 6 more hand over to 7, and 6 more return the player to action
		// 4 with pendingAction back at -1.
		p.frames(2);
		assertEquals(15, player.attrs[1]);
		p.frames(6);
		assertEquals("15 leads into 7", 7, player.attrs[1]);
		p.frames(6);
		assertEquals(4, player.attrs[1]);
		assertEquals(-1, Play.getInt(GameCanvas.scene, "pendingAction"));
		// Down queues 7, up queues 16 and right queues 12. The W10 before each attack lets the
		// previous action end.
		p.script("F1 W1 D1 W5");
		assertEquals("down: 7", 7, player.attrs[1]);
		p.script("W10 F1 W1 U1 W5");
		assertEquals("up: 16", 16, player.attrs[1]);
		int x = player.x;
		p.script("W10 F1 W1 R1 W5");
		assertEquals("right: 12", 12, player.attrs[1]);
		assertTrue("12 steps forward", player.x > x);
		p.frames(8);
		assertEquals(-1, Play.getInt(GameCanvas.scene, "pendingAction"));
		assertFalse(p.pixel(65, 27) == 0xF0F0F0);
	}

	@Test
	public void touchedCoinFliesUpAndIsTaken() throws Exception {
		Play p = Play.battle(1).script("W30");
		Actor coin = ((Actor[]) Play.get(GameCanvas.scene, "coins"))[0];
		// Finds the coin at x 20 * 16 + 6 = 326 by scanning from index 1.
		for (int i = 1; coin.x != 20 * 16 + 6; i++) {
			coin = ((Actor[]) Play.get(GameCanvas.scene, "coins"))[i];
		}
		assertFalse("waits hidden", coin.enabled);
		// Walks the same opening route as the ledge test, off the floor's edge and up, then right
		// onto the coin's spot.
		p.script("R43 W15 U1 W20 R5");
		assertTrue("touched: it flies", coin.enabled && coin.y < 27 * 16);
		p.frames(12);
		assertFalse("taken", coin.live);
		assertTrue("back down at its place", coin.y >= 27 * 16);
	}

	@Test
	public void armedTrapKillsThePlayerWhoRespawnsAtTheStartWithADeathCounted() throws Exception {
		// Onto tower T1, then off its right edge into the pocket that holds the trap.
		Play p = Play.battle(1).script("W30 R43 W15 U1 W20 R30 W5 U1 W7 U1 W8 U1 W5 R10");
		// traps[0] is the trap's beam. Until it is enabled, the player must still have health
		// left.
		Actor player = Play.player(), beam = ((Actor[]) Play.get(GameCanvas.scene, "traps"))[0];
		for (int i = 0; i < 20 && !beam.enabled; i++) {
			assertTrue(player.attrs[2] > 0);
			p.frames(1);
		}
		assertTrue("the trap armed its beam", beam.enabled);
		p.frames(1);
		// One frame after the beam the player is in action 8, and one frame later health is 0.
		// Seven frames after that the player is back at (20, 384) with 60 health, and deathCount
		// is 1.
		assertEquals("killed", 8, player.attrs[1]);
		p.frames(1);
		assertEquals(0, player.attrs[2]);
		p.frames(7);
		assertEquals(1, Play.getInt(GameCanvas.scene, "deathCount"));
		assertEquals(20, player.x);
		assertEquals(384, player.y);
		assertEquals(60, player.attrs[2]);
	}

	@Test
	public void signsBlinkInViewAndHintAreasShowTheirKeys() throws Exception {
		Play p = Play.battle(1).script("W30");
		// Screen pixels are map coordinates minus the camera's x and y.
		Camera view = ((Camera[]) Play.get(GameCanvas.scene, "cameras"))[0];
		int lit = 0, dim = 0;
		// Over 12 frames the sign at tile (3, 27) must show its lit colour 6 times and its dim
		// colour 6 times.
		for (int i = 0; i < 12; i++) {
			int c = p.pixel(3 * 16 - view.x + 8, 27 * 16 - view.y + 8);
			lit += c == 0xF0E060 ? 1 : 0;
			dim += c == 0x605828 ? 1 : 0;
			p.frames(1);
		}
		assertEquals(6, lit);
		assertEquals(6, dim);
		// The key icon at tile (7, 25) appears only after R9 brings the player into its hint area.
		assertFalse(p.pixel(7 * 16 - view.x + 14, 25 * 16 - view.y + 14) == 0xE0E0E0);
		p.script("R9");
		assertEquals("the key icon of the area (4, 26)", 0xE0E0E0, p.pixel(7 * 16 - view.x + 14, 25 * 16 - view.y + 14));

		p = Play.battle(0).script("W30 R45");
		view = ((Camera[]) Play.get(GameCanvas.scene, "cameras"))[0];
		assertEquals(0xE0E0E0, p.pixel(16 * 16 - view.x + 14, 10 * 16 - view.y + 14));
	}

	@Test
	public void bossStandsThroughTheDialogAndIsHiddenWhenBattleBegins() throws Exception {
		// Level 0 without the battle helper stays in phase 2, the dialog. The boss at actors[2]
		// must stand at x 320 through it and be hidden once the last A1 reaches phase 1.
		Play p = Play.level(0).script("A1 W1");
		Actor boss = Play.actors()[2];
		assertEquals(2, Play.getInt(GameCanvas.scene, "phase"));
		p.script("W20");
		assertTrue(boss.enabled && boss.visible);
		assertEquals(320, boss.x);
		p.script("A1 W1 A1 W1 A1 W1");
		assertEquals(1, Play.getInt(GameCanvas.scene, "phase"));
		assertFalse(boss.enabled || boss.visible);
	}
}
