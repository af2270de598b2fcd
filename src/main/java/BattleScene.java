/*
 * Plays a scripted opening fight as a scene: init loads resources one GameCanvas.initStep at a
 * time, update steps a stage machine, and paint draws the layered background, three actors and a
 * dialog strip. The stage machine in updateStage advances on held input, actor positions and
 * finished animations. It talks to the painting code only through stage, textY and the speaker and
 * line indices set by setDialogText. Holding the skip input, or reaching the last stage, switches
 * to GameCanvas.LEVEL. paint needs every actor, which exists only after init steps 3 to 5.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene implements Scene {
	// 背景区域
	private Sprite[] backgrounds = new Sprite[7];

	// 金钱图像
	private Sprite coinIcon = null;

	// 对话框
	private int speakerIndex = 0;
	/**
	 * lineIndex indexes txt and speakerIndex picks the icon frame; both are written only by
	 * setDialogText and read by paintSpeech, and a speakerIndex of -1 hides the speech line.
	 */
	private int lineIndex = 0;

	// 图层坐标
	private int baseX = 0;
	// 剧情阶段
	private int stage = 0;

	// 对话滚动
	private int textY = GameCanvas.height;

	// 声音
	private MidiPlayer bgm = null;

	// 天空线
	private static final int horizonY = (GameCanvas.height - 124) >> 1;

	// 对话框
	private ListMenu dialogBox = null;
	/**
	 * Entry 0 is the passage that scrolls during stage 0; entries 1 to 13 are the one-line
	 * speeches chosen by setDialogText.
	 */
	private String[] txt = {
			"幕府烟云再起，在宁静的外表下面往往暗藏杀机，和谐温情的家族一夜之间灰飞烟灭，四处飘零的浪客只能在西风中听取往日的欢歌，侠骨柔肠本是英雄本色，家国之恨与万民之福孰轻孰重，那一念之间碰撞出的却是浩然于天地的千年侠义之行。",
			"什么人？", "我是...", "废话少说！！", "按5键攻击他", "攻击同时再按4！",
			"就是这样！", "啊...", "...", "好剑法！！", "我再教你一招！", "啊！！", "留条命给你。", "我会报仇的！" };

	// 角色
	private Actor[] actors = new Actor[3];
	/**
	 * Only ever 0 or 15: stage 4 sets 15 when the follow-up input arrives mid-swing, and the next
	 * finished swing then leaves that stage.
	 */
	private int hitCount = 0;

	// 按键提示
	public Image[] pressImages = new Image[2];

	public final void keyPressed(int key) {

	}

	/**
	 * Hints, input and updates are switched off around GameCanvas.setScene(9) and back on after it
	 * returns.
	 */
	public BattleScene() {
		GameCanvas.showHints = false;
		GameCanvas.inputEnabled = false;
		GameCanvas.updateEnabled = false;
		GameCanvas.setScene(9);
		GameCanvas.showHints = true;
		GameCanvas.inputEnabled = true;
		GameCanvas.updateEnabled = true;
	}

	/**
	 * bgm exists only if sound was on during init step 8, hence the null check before closing it.
	 */
	public final void release() {
		if (bgm != null) {
			bgm.close();
			bgm = null;
		}
		backgrounds = null;
		actors = null;
		dialogBox = null;
		txt = null;
		coinIcon = null;
	}

	/**
	 * One loading step per GameCanvas.initStep value. Case 5 configures actors[1], so case 4 must
	 * have run first.
	 */
	public final void init() {
		switch (GameCanvas.initStep) {
		case 1:
			// Resetting ticks restarts every tick-based animation, scroll and blink from frame 0.
			GameCanvas.ticks = 0;
			Gfx.setPalette(0);
			break;
		case 2:
			backgrounds[0] = new Sprite(Gfx.loadImage("/bg0"), 1);
			backgrounds[0].load();
			// In every setFrameBox call the third argument is three times the fifth, e.g. 372 = 3
			// × 124, one width per frame that paintBackground cycles.
			backgrounds[1] = new Sprite(Gfx.loadImage("/bg1"), 3);
			backgrounds[1].setFrameBox(0, 0, 372, 44, 124, 44);
			backgrounds[2] = new Sprite(Gfx.loadImage("/bg2"), 3);
			backgrounds[2].setFrameBox(0, 0, 108, 15, 36, 15);
			backgrounds[3] = new Sprite(Gfx.loadImage("/bg3"), 3);
			backgrounds[3].setFrameBox(0, 0, 144, 49, 48, 49);
			backgrounds[4] = new Sprite(Gfx.loadImage("/bg4"), 3);
			backgrounds[4].setFrameBox(0, 0, 141, 17, 47, 17);
			backgrounds[5] = new Sprite(Gfx.loadImage("/bg5"), 3);
			backgrounds[5].setFrameBox(0, 0, 279, 41, 93, 41);
			backgrounds[6] = new Sprite(Gfx.loadImage("/bg6"), 3);
			backgrounds[6].setFrameBox(0, 0, 180, 25, 60, 25);
			break;
		case 3:
			actors[0] = ActorFactory.spawnLeft(20, 104);
			break;
		case 4:
			// Actor 1 starts 20 px past the right edge; stage 1 walks it left to x 100.
			actors[1] = ActorFactory.spawnMiddle(GameCanvas.width + 20,
					104);
			actors[1].flipped = true;
			break;
		case 5:
			// Actor 2 starts at x -40, off the left edge; stage 9 walks it in to x 45.
			actors[2] = ActorFactory.spawnRight(-40, 100);
			actors[1].setDir((byte) 2);
			setActorState(0, 4);
			setActorState(1, 5);
			setActorState(2, 0);
			break;
		case 6:
			// The box covers the same strip as paintDialog, which reads its items line by line
			// while stage is 0.
			dialogBox = new ListMenu(5, horizonY + 128, GameCanvas.width
					- 10, GameCanvas.height - (horizonY + 128),
					0xffffff, 0, 0, 0, false);
			dialogBox.setItems(txt[0]);
			// 金钱
			coinIcon = new Sprite(Gfx.loadImage("/coin.png"), 3);
			// Three 28 px frames, one per speaker index 0 to 2.
			coinIcon.setFrameBox(0, 0, 84, 28, 28, 28);
			// 按键提示
			pressImages[0] = Gfx.loadImage("/press.png");
			pressImages[1] = Gfx.loadImage("/press2.png");
			break;
		case 7:
			break;
		case 8:
			// 播放音乐
			if (MainMenu.soundOn) {
				bgm = new MidiPlayer("/sound/2.mid", "audio/midi", 1);
				bgm.play();
			}
			// The intro starts with the speech line hidden so only the scrolling passage shows.
			setDialogText(-1, 0);
			break;
		}
	}

	public final void update() {
		// Skipping goes to the level scene, the same scene the script ends in.
		if (GameCanvas.isHeld(131072)) {
			GameCanvas.goScene(GameCanvas.LEVEL);
			return;
		}
		updateStage();
	}

	public final void paint(Graphics g) {
		GameCanvas.setLayer(0);
		Gfx.setPalette(0);
		paintBackground(g);
		// 绘制人物
		actors[0].draw(g);
		actors[1].draw(g);
		actors[2].draw(g);
		// 绘制对白框
		paintDialog(g);
	}

	private void paintDialog(Graphics g) {
		// The dialog strip starts 128 px below horizonY, just under the 124 px band centred by
		// (GameCanvas.height - 124) >> 1. For example, a height of 208 gives horizonY 42 and a strip
		// from y 170.
		g.setClip(0, horizonY + 128, GameCanvas.width,
				GameCanvas.height - (horizonY + 128));
		g.setColor(0);
		// The black fill stops 7 px short of the bottom; that band is covered by the 12 px bar
		// painted after the speech.
		g.fillRect(0, horizonY + 128, GameCanvas.width,
				GameCanvas.height - (horizonY + 128) - 7);
		switch (stage) {
		case 0:
			// 滚动
			g.setColor(0xffffff);
			// textY drops 2 px every other tick, about 1 px per frame, starting at
			// GameCanvas.height so the 20 px-spaced lines rise from below.
			if (GameCanvas.ticks % 2 == 0) {
				textY -= 2;
			}
			for (int i = 0; i < dialogBox.items.length; i++) {
				g.drawString(dialogBox.items[i], 5, i * 20 + textY,
						Graphics.TOP | Graphics.LEFT);
			}
			break;
		default:
			break;
		}
		// 显示对白
		paintSpeech(g);
		g.setColor(0);
		g.fillRect(0, GameCanvas.height - 12, GameCanvas.width, 13);
		if (GameCanvas.showHints) {
			// (GameCanvas.ticks / 2) % 2 toggles between 0 and 1 every two frames, so the hint images
			// bob by one pixel.
			g.drawImage(pressImages[0], 3, GameCanvas.height - 6
					+ (GameCanvas.ticks / 2) % 2, Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(pressImages[1], GameCanvas.width - 7
					+ (GameCanvas.ticks / 2) % 2,
					GameCanvas.height - 10, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void paintBackground(Graphics g) {
		backgrounds[0].draw(g, 0, baseX, horizonY);
		// Every animated layer shares one frame that changes every 3 ticks, e.g. tick 7 gives 7/3
		// = 2 and 2 % 3 = 2; baseX stays 0 in this class.
		int frame = (GameCanvas.ticks / 3) % 3;
		backgrounds[1].draw(g, frame, baseX + 72, horizonY + 52);
		backgrounds[2].draw(g, frame, baseX + 30, horizonY + 76);
		backgrounds[3].draw(g, frame, baseX, horizonY + 28);
		backgrounds[4].draw(g, frame, baseX, horizonY);
		backgrounds[5].draw(g, frame, baseX + 47, horizonY);
		backgrounds[6].draw(g, frame, baseX + 140, horizonY);
	}

	private void updateStage() {
		switch (stage) {
		case 0:
			// 播放意境
			actors[0].animate();
			dialogBox.update();
			// Input ends the intro at once; state 0 on actor 1 is the walk stage 1 plays.
			if (GameCanvas.isHeld(262176)
					|| GameCanvas.isHeld(65536)) {
				stage++;
				setActorState(1, 0);
				GameCanvas.showHints = false;
				return;
			}
			break;
		case 1:
			// Actor 1 moves 3 px every other tick. With a width of 176 it starts at 196 and takes
			// 32 moves to reach 100, after which the else branch repeats each frame until input.
			if (actors[1].x > 100) {
				if (GameCanvas.ticks % 2 == 0) {
					actors[1].move(-3, 0);
					actors[1].animate();
				}
			} else {
				setActorState(1, 5);
				GameCanvas.showHints = true;
				setDialogText(0, 1);
			}
			// Input is accepted even before actor 1 arrives.
			if (GameCanvas.isHeld(262176)
					|| GameCanvas.isHeld(65536)) {
				setDialogText(2, 2);
				setActorState(0, 0);
				stage++;
				GameCanvas.showHints = false;
				return;
			}
			break;
		case 2:
			actors[0].animate();
			// From x 20, 4 px per frame takes 12 moves to reach 68, the first value not below 66.
			if (actors[0].x < 66) {
				actors[0].move(4, 0);
			} else {
				setDialogText(0, 3);
				// timers[1] counts frames in the approach pose. After 5 frames the defender is
				// set to state 2.
				if (actors[0].timers[1] == 0) {
					setActorState(0, 13);
				}
				actors[0].timers[1]++;
				if (actors[0].timers[1] == 5) {
					setActorState(0, 5);
					setActorState(1, 2);
					stage++;
				}
				return;
			}
			break;
		case 3:
			// Counts how often actor 1's state-2 animation finishes; each one pushes both actors 4
			// px left, so three rounds shift them 12 px before the prompt.
			if (actors[0].timers[1] != 3) {
				if (actors[1].finished()) {
					actors[0].timers[1]++;
					setActorState(1, 2);
					actors[0].move(-4, 0);
					actors[1].move(-4, 0);
					return;
				}
			} else {
				setDialogText(2, 4);
				GameCanvas.showHints = true;
				setActorState(0, 13);
				setActorState(1, 5);
				// setActorState just zeroed timers[1]. Restoring 3 keeps this branch selected on
				// later frames.
				actors[0].timers[1] = 3;
				if (GameCanvas.isHeld(262176)) {
					setActorState(0, 6);
					setActorState(1, 1);
					stage++;
					GameCanvas.showHints = false;
					setDialogText(2, 5);
					return;
				}
			}
			break;
		case 4:
			// When a swing (state 6) finishes, both actors step 4 px right; without the combo,
			// actor 0 goes back to the ready pose 13 and waits for the next input below.
			if (actors[0].attrs[1] == 6) {
				if (actors[0].finished()) {
					actors[0].move(4, 0);
					actors[1].move(4, 0);
					if (hitCount == 15) {
						setActorState(0, 15);
						setActorState(1, 3);
						stage++;
						return;
					} else {
						setActorState(0, 13);
						setActorState(1, 5);
						GameCanvas.showHints = true;
					}
				}
			}

			if (actors[0].attrs[1] == 6) {
				// showHints is false on entering stage 4 and turns on only after a swing ends
				// without the combo, so the combo can register from the second swing on.
				if (GameCanvas.showHints && GameCanvas.isHeld(16400)) {
					hitCount = 15;
					setDialogText(2, 6);
				}
			}

			if (actors[0].attrs[1] == 13) {
				if (GameCanvas.isHeld(262176)) {
					setActorState(0, 6);
					setActorState(1, 1);
					return;
				}
			}
			break;
		case 5:
			actors[1].animate();
			if (actors[0].finished()) {
				if (actors[0].attrs[1] == 7) {
					setActorState(0, 13);
					stage++;
					GameCanvas.showHints = true;
					return;
				} else {
					setActorState(0, 7);
					setActorState(1, 4);
					setDialogText(0, 7);
					return;
				}
			}
			break;
		case 6:
			setDialogText(-1, 8);
			if (GameCanvas.isHeld(262176)
					|| GameCanvas.isHeld(65536)) {
				// The two tests cover x ≤ 80 and x > 80, so exactly one stage is chosen; both lead
				// actor 0 back to x 80 from either side.
				if (actors[0].x <= 80) {
					stage = 7;
					setActorState(0, 0);
				}
				if (actors[0].x > 80) {
					stage = 8;
					setActorState(0, 0);
					actors[0].setDir((byte) 2);
				}
				GameCanvas.showHints = false;
				return;
			}
			break;
		case 7:
			// Steps of 4 can overshoot, e.g. 78 becomes 82; stage 9 does not depend on the exact
			// x.
			if (actors[0].x < 80) {
				actors[0].move(4, 0);
				actors[0].animate();
				return;
			} else {
				stage = 9;
				setDialogText(2, 8);
				setActorState(0, 4);
				actors[0].setDir((byte) 2);
				return;
			}
		case 8:
			if (actors[0].x > 80) {
				actors[0].move(-4, 0);
				actors[0].animate();
				return;
			} else {
				setDialogText(2, 8);
				stage = 9;
				setActorState(0, 4);
				return;
			}
		case 9:
			// From -40, 4 px per frame takes 22 moves to reach 48, the first value not below 45.
			if (actors[2].x < 45) {
				setDialogText(1, 9);
				actors[2].move(4, 0);
				actors[2].animate();
			} else {
				setDialogText(1, 10);
				setActorState(2, 5);
				GameCanvas.showHints = true;
			}
			actors[0].animate();
			if (GameCanvas.isHeld(262176)
					|| GameCanvas.isHeld(65536)) {
				setDialogText(2, 11);
				stage++;
				setActorState(2, 2);
				setActorState(0, 9);
				return;
			}
			break;
		case 10:
			actors[0].animate();
			if (actors[2].finished()) {
				// Actor 0 enters in state 9, so the first finish of actor 2 switches it to 10 and
				// replays actor 2; the second finish advances.
				if (actors[0].attrs[1] == 10) {
					setActorState(2, 5);
					setActorState(0, 8);
					stage++;
				} else {
					setActorState(2, 2);
					setActorState(0, 10);
				}
			}
			break;
		case 11:
			setDialogText(1, 12);
			if (actors[0].finished()) {
				if (GameCanvas.isHeld(262176)
						|| GameCanvas.isHeld(65536)) {
					setDialogText(2, 13);
					setActorState(2, 0);
					actors[2].setDir((byte) 2);
					stage++;
					return;
				}
			}
			break;
		case 12:
			actors[2].animate();
			actors[2].move(-5, 0);
			// Actor 2 leaves left at 5 px per frame; once past -35 the scene hands over to LEVEL.
			if (actors[2].x < -35) {
				GameCanvas.goScene(GameCanvas.LEVEL);
			}
			break;
		}
	}

	/**
	 * attrs[1] mirrors the last state set here and is what the stage machine compares.
	 * timers[1] restarts at 0 on every change.
	 */
	private void setActorState(int actor, int state) {
		actors[actor].timers[1] = 0;
		actors[actor].attrs[1] = state;
		actors[actor].playAnim(state, 0);
	}

	/**
	 * Only stores the indices; the text shows on the next paint, so the stages that call this
	 * every frame do no extra drawing.
	 */
	private void setDialogText(int speaker, int text) {
		speakerIndex = speaker;
		lineIndex = text;
	}

	private void paintSpeech(Graphics g) {
		if (speakerIndex == -1) {
			return;
		}
		// The icon sits at x 7 and ends at x 35, so the line is drawn from x 38.
		coinIcon.draw(g, speakerIndex, 7, horizonY + 128 + 5);
		g.setColor(0xffffff);
		g.drawString(txt[lineIndex], 38, horizonY + 128 + 10, Graphics.TOP
				| Graphics.LEFT);
	}
}
