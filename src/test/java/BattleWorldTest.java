/*
 * Checks BattleWorld's probes (canMove) and moves (moveBy) on a hand-built 8 x 8 map whose only
 * actor, index 0, is the player. setUp rebuilds the map and the player before each test, so each
 * test may move the player freely. Positions are written as tile edges minus offsets: y 112 - 55
 * stands the player on the floor, since 2 px less leaves it above the floor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules BattleWorld's probes and moves rest on, on a small map of the level file's codes. */
public class BattleWorldTest {
	private BattleWorld world;
	private Actor player;

	/**
	 * 8 x 8 tiles: the floor is row 7 (top y 112); a block fills columns 5..7 of rows 3..6 (top y
	 * 48, face x 80) with a ledge strip (code 2) on its top-left tile's top.
	 */
	@Before
	public void setUp() throws Exception {
		// Resets the shared static state and the store before the map and the player are built.
		Play.fresh();
		byte[][] codes = new byte[8][8];
		for (int c = 0; c < 8; c++) {
			codes[7][c] = 1;
		}
		for (int r = 3; r < 7; r++) {
			for (int c = 5; c < 8; c++) {
				codes[r][c] = 1;
			}
		}
		codes[2][5] = 2;
		world = new BattleWorld();
		// The same code grid is passed for all three grid arguments. With 16 px tiles, row 7's top
		// is 7 x 16 = 112 and column 5's left face is 5 x 16 = 80.
		world.maps = new TileMap[] { new TileMap(null, codes, codes, codes, 16, 16, 0, 14, 16, 4, 0) };
		player = ActorFactory.createPlayer(0, 112 - 55);
		world.actors = new Actor[] { player };
	}

	@Test
	public void groundIsUnderTheFeetOnlyWhenStandingOnASolidTile() {
		// The first argument is the actor index. The last argument picks the tile code probed: 1
		// solid, 2 the ledge strip.
		assertTrue(world.canMove(0, 3, 0, 1));
		player.y -= 2;
		assertFalse("2 px above the floor", world.canMove(0, 3, 0, 1));
		player.y += 2;
		// At x 48 on the floor no code-2 tile lies underfoot, so a probe for code 2 fails there.
		player.x = 48;
		assertFalse("a ledge strip is no ground", world.canMove(0, 3, 0, 2));
	}

	@Test
	public void noGroundAheadAtALedgeEdge() {
		// y 48 - 55 sets the feet on the block's top. Facing its starting way the ground ahead
		// goes on; after setDir(2) the player faces the block's left edge.
		player.setPos(80 - 5, 48 - 55);
		assertTrue("on the block, facing into it", world.canMove(0, 6, 0, 1));
		player.setDir((byte) 2);
		assertFalse("facing its edge", world.canMove(0, 6, 0, 1));
		assertTrue("standing at the strip", world.canMove(0, 1, 0, 2));
	}

	@Test
	public void aMoveStopsAtSolidTilesAndSaysItWasBlocked() {
		// moveBy returns true only when blocked. From x 30, a 60 px move would reach 90, but it
		// stops at 60, where the side 20 px past x meets the face at 80.
		assertFalse(world.moveBy(0, 0, 30, 0));
		assertEquals(30, player.x);
		assertTrue("into the block's face", world.moveBy(0, 0, 60, 0));
		assertEquals(80 - 20, player.x);
		assertTrue("into the floor", world.moveBy(0, 0, 0, 10));
		assertEquals(112 - 55, player.y);
		// Placed 5 px below the floor's top: a sideways move still passes, but a downward one is
		// refused.
		player.y = 112 - 55 + 5;
		assertFalse("sunk into the floor, it still walks", world.moveBy(0, 0, -10, 0));
		assertTrue("but sinks no deeper", world.moveBy(0, 0, 0, 1));
	}

	@Test
	public void stripAheadIsGrabbedFromBelowOrAfterADropButNotAfterLettingGo() {
		// x 60 puts the player's side against the block's face, just below the strip on its
		// top-left tile. The y values around 48 test the window in which the hands meet the strip.
		player.setPos(80 - 20, 48 + 6);
		assertTrue("after a drop over it", world.canMove(0, 4, 0, 2));
		player.y = 48 - 20;
		assertTrue("rising from below", world.canMove(0, 4, 0, 2));
		player.y = 48 + 4;
		assertFalse("hands above the strip", world.canMove(0, 5, 0, 2));
		player.y = 48 + 5;
		assertTrue("hands on the strip: hanging", world.canMove(0, 5, 0, 2));
		// 48 + 7 lies past the hanging height 48 + 5, so probe 4 no longer grabs the strip.
		player.y = 48 + 5 + 5 - 3;
		assertFalse("let go", world.canMove(0, 4, 0, 2));
		player.setDir((byte) 2);
		player.y = 48;
		assertFalse("facing away", world.canMove(0, 4, 0, 2));
	}
}
