/**
 * Builds the actors from one table. Each actor has an image /name.png holding one row of frames
 * per animation, its frame size, the frame count of each animation (animation = state number)
 * and its boxes: 0 the whole frame, 1 the body, 7 the reach in front.
 */
public final class ActorFactory {
	private static final String[] NAMES = { "player", "enemy", "boss", "pickup", "impact", "enemy2",
			"hazard", "beam", "hero", "attacker", "master" };

	/** Per actor: frame width, height, body box x, y, w, h, reach box x, y, w, h (w 0: none). */
	private static final int[][] SIZES = {
			{ 25, 55, 5, 0, 15, 55, 20, 10, 30, 30 },
			{ 25, 40, 5, 0, 15, 40, 18, 5, 15, 25 },
			{ 30, 50, 5, 0, 20, 50, 23, 5, 18, 30 },
			{ 8, 16, 0, 0, 8, 16, 0, 0, 0, 0 },
			{ 16, 16, 0, 0, 16, 16, 0, 0, 0, 0 },
			{ 32, 32, 0, 0, 32, 32, 0, 0, 0, 0 },
			{ 16, 32, 0, 0, 16, 32, 0, 0, 0, 0 },
			{ 32, 48, 0, 0, 32, 48, 0, 0, 0, 0 },
			{ 25, 55, 5, 0, 15, 55, 0, 0, 0, 0 },
			{ 25, 55, 5, 0, 15, 55, 0, 0, 0, 0 },
			{ 25, 60, 5, 0, 15, 60, 0, 0, 0, 0 } };

	/** Per actor: the frame count of each animation. */
	private static final int[][] FRAMES = {
			// player: 0 walk, 1 run, 2 crouch, 3 slide, 4 stand, 5 recoil, 6 attack, 7 down follow-up,
			// 8 death, 9 drained, 10 stunned, 12 right follow-up, 13 ready, 14 jump, 15 left
			// follow-up, 16 up follow-up, 17 fall, 18 hang and climb, 19 drop over a ledge
			{ 4, 4, 1, 4, 4, 2, 6, 6, 8, 6, 6, 1, 6, 4, 6, 6, 6, 2, 6, 5 },
			// enemy and boss: 0 walk, 1 wait, 2 grab, 3 hit, 4 swing, 5 look, 6 knocked back
			{ 4, 1, 4, 2, 4, 1, 4 },
			{ 4, 1, 4, 2, 4, 1, 4 },
			// coin: 0 waiting, 1 taken
			{ 1, 1 },
			{ 3 },
			{ 3 },
			{ 2 },
			{ 2 },
			// the cutscene's hero (8 lies beaten: one frame, so finished() is true every frame and
			// stage 11 takes a press in any frame), attacker and master
			{ 4, 1, 1, 1, 4, 2, 6, 4, 1, 4, 4, 1, 1, 2, 1, 6 },
			{ 4, 4, 4, 4, 4, 2 },
			{ 4, 1, 4, 1, 1, 2 } };

	private static final Sprite[] sprites = new Sprite[NAMES.length];

	static {
		// Per-frame motion [state][frame] = {dx along facing, dy}: the player's right follow-up and
		// the standing that follows it in the same frame; the enemies' grab, swing and the look
		// that follows a swing.
		byte[][] still = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
		GameState.moveTable = new byte[20][][];
		GameState.moveTable[4] = still;
		GameState.moveTable[12] = new byte[][] { { 4, 0 }, { 8, 0 }, { 8, 0 }, { 4, 0 }, { 0, 0 }, { 0, 0 } };
		GameState.attackTable = new byte[7][][];
		GameState.attackTable[2] = new byte[][] { { 3, 0 }, { 3, 0 }, { -3, 0 }, { -3, 0 } };
		GameState.attackTable[4] = new byte[][] { { -2, 0 }, { -2, 0 }, { 0, 0 }, { 0, 0 } };
		GameState.attackTable[5] = still;
	}

	private ActorFactory() {
	}

	/** A new actor of the named kind at 0, 0. */
	public static Actor create(String name) {
		int n = 0;
		while (!NAMES[n].equals(name)) {
			n++;
		}
		int[] size = SIZES[n];
		int[] counts = FRAMES[n];
		if (sprites[n] == null) {
			int frames = 0;
			for (int a = 0; a < counts.length; a++) {
				frames += counts[a];
			}
			sprites[n] = new Sprite(Gfx.loadImage("/" + name + ".png"), frames);
			for (int a = 0; a < counts.length; a++) {
				for (int k = 0; k < counts[a]; k++) {
					sprites[n].addFrame(k * size[0], a * size[1], size[0], size[1]);
				}
			}
		}
		Actor actor = new Actor(sprites[n], 0, 1, 1);
		actor.setAnimations(counts);
		actor.setHitBox(0, 1, 0, 0, size[0], size[1]);
		actor.setHitBox(1, 1, size[2], size[3], size[4], size[5]);
		if (size[8] > 0) {
			actor.setHitBox(7, 1, size[6], size[7], size[8], size[9]);
		}
		return actor;
	}

	private static Actor create(String name, int x, int y) {
		Actor actor = create(name);
		actor.setPos(x, y);
		return actor;
	}

	public static Actor createPlayer(int x, int y) {
		return create("player", x, y);
	}

	public static Actor createEnemy(int x, int y) {
		return create("enemy", x, y);
	}

	public static Actor createBoss(int x, int y) {
		return create("boss", x, y);
	}

	/** Waits disabled: GameState enables it when the player touches it. */
	public static Actor createCoin() {
		Actor coin = create("pickup");
		coin.enabled = false;
		return coin;
	}

	public static Actor createImpact() {
		Actor impact = create("impact");
		impact.enabled = false;
		return impact;
	}

	/** The danger at a spawn point. */
	public static Actor createHazard() {
		return create("hazard");
	}

	/** The trap's beam, enabled while the player is at a trap tile. */
	public static Actor createBeam() {
		Actor beam = create("beam");
		beam.enabled = false;
		return beam;
	}

	/** The cutscene's hero. */
	public static Actor spawnLeft(int x, int y) {
		return create("hero", x, y);
	}

	/** The cutscene's attacker. */
	public static Actor spawnMiddle(int x, int y) {
		return create("attacker", x, y);
	}

	/** The cutscene's master. */
	public static Actor spawnRight(int x, int y) {
		return create("master", x, y);
	}
}
