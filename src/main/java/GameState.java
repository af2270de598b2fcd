/*
 * Runs one level of play as a Scene: init builds it over numbered steps, update advances it once
 * per frame, paint draws it, and release stores levelIndex in progress slot 1. The map comes from
 * a packed entry chosen through stageTable, and four actors share one BattleWorld with the tile
 * map and a single camera; slot 0 is the player and slots 1 to 3 are driven by updateEnemy. Each
 * actor keeps its state number in attrs[1] and its health in attrs[2], and setState is the usual
 * way to switch state, resetting timers[1] and the animation. The phase field chooses between
 * title card, scripted dialog, battle and result screens, and a blocking yes/no prompt tied to
 * stageIndex can take over every frame before any of them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Key masks across the class: 16400 turns or moves toward negative x, 32832 toward positive x,
 * 8448 crouches, 4100 jumps as faced, 2 and 8 jump after facing negative or positive x, 262176
 * (0x40020) attacks, and 0x10000 opens the pause menu or confirms. Facing 0 moves toward positive
 * x, facing 2 toward negative x, and setDir((byte)2) is used to turn either way.
 */
public final class GameState implements Scene {
    /**
     * 0 asks the question, 1 shows the failure prompt, 2 the success message; paintDialog and
     * updateDialog both switch on it.
     */
    private int dialogState = 0;
    /**
     * While true, update runs nothing but updateDialog, and paintDialog draws over everything else
     * painted that frame.
     */
    private boolean showDialog = false;
    /**
     * Static; it picks the dialogTexts row, decides in checkDialogTrigger which levelIndex raises
     * the prompt, and is written to progress slot 0 each time it grows.
     */
    public static int stageIndex = 0;
    /**
     * One row per stageIndex value 0 to 2; every line is drawn at the x that centres the row's
     * first line, 20 px apart starting at y 60.
     */
    private static final String[][] dialogTexts = {{
    "幕府大战刚刚开始，", 
    "想当浪客吗？点击",     
    "确定1.5元游戏继续"}, {
    "欲闯入神秘的幕府，",  
    "点击确定1.5元游戏",    
    "继续"}, {
    "想一直玩到最后通关",  
    "么，点击确定1.5元",    
    "即可"
    }};

	/**
	 * Built in init step 8 from the same camera, map and actor array objects, so element changes
	 * made here reach it.
	 */
	private BattleWorld battle = null;
	private Camera[] cameras = null;
	private TileMap[] maps = null;
	/**
	 * Four slots filled by spawnActors: 0 is the player, 1 appears at doors, 2 comes from
	 * createBoss and 3 from createEnemy at smallEnemyStarts.
	 */
	private Actor[] actors = null;
	/**
	 * Slot 0 is the impact effect, slot 1 the slash effect that updateSlash keeps beside the
	 * player and that attack and skill states switch on.
	 */
	private Actor[] effects = new Actor[2];
	/**
	 * One slot per map tile of type 45, filled only on non-home maps; on the home map the slots
	 * stay null, and updateCoins and paint skip coins there.
	 */
	private Actor[] coins = null;
	/**
	 * A single hazard actor that checkSpawn moves over each spawn point in turn; it stays where
	 * the last check left it, which is where paint draws it.
	 */
	private Actor[] shots = new Actor[1];
	/**
	 * A single beam actor moved over each trap tile by checkTraps and enabled only while the
	 * player overlaps one; checkSpawn reads that flag.
	 */
	private Actor[] traps = new Actor[1];
	private Sprite statusBar = null;
	private Sprite buttonSprite = null;
	private Sprite numberSprite = null;
	private Image keyImage = null;
	private Sprite lightSprite = null;
	private Sprite[] hudIcons = new Sprite[2];
	private Actor[] doors = null;
	private Image menuImage = null;
	/**
	 * Pixel positions of spawn-code tiles on non-home maps, 7 px above the tile top.
	 */
	private int[] spawnX = null;
	private int[] spawnY = null;
	/**
	 * Pixel positions of tiles whose graphic equals entry 0 of the map's graphic table, scanned by
	 * checkTraps.
	 */
	private int[] trapX = null;
	private int[] trapY = null;
	/**
	 * Pixel positions of tiles using graphic entry 20, drawn as blinking lights by paintSigns.
	 */
	private int[] signX = null;
	private int[] signY = null;
	public static final int screenWidth = GameCanvas.width;
    public static final int screenHeight = GameCanvas.height;
    /**
     * Static; while true the player does not act in states 2, 4 and 13 and released direction keys
     * scroll the camera. Mask 1 toggles it in those states, and setState on the player in any
     * state other than 2 or 3 clears it.
     */
    private static boolean freeCamera = false;
    /**
     * Screen position of the door the player stands at; the key icon is drawn 20 px above it.
     */
    private int keyIconX = 0;
	private int keyIconY = 0;
	private int menuX = 0;
	private int menuY = 0;
    /**
     * Entry names read from the map pack when the class loads; loadLevel indexes it with a
     * stageTable value.
     */
    private static String[] mapNames = Gfx.readNames("/MapData.pak");
    /**
     * Static current level, starting at 1; it indexes startPositions, bossStarts,
     * smallEnemyStarts, stageTitles, dialogScript and stageTable, so each of them needs a row for
     * every level.
     */
    public static int levelIndex = 1;
    /**
     * Tile grids indexed [row][column], filled by loadLevel; tileTypes and tileCodes are set back
     * to null once the TileMap holds them.
     */
    private byte[][] tileTypes = null;
    private byte[][] tileGfx   = null;
    private byte[][] tileCodes = null;
	private Sprite mapSprite = null;
    /**
     * Ten frames of 23 by 25 px, played by paintHit.
     */
    private Sprite hitSprite = null;//血
	/**
	 * Not assigned anywhere in the class, so it keeps its default 0 and the player is always
	 * actors[0].
	 */
	private int playerIndex;
	/**
	 * Level start position, reused by updateDeath as the respawn point.
	 */
	private int startX;
	private int startY;

    /**
     * Player start (x, y) in pixels for each levelIndex.
     */
    public static final int[][] startPositions = new int [][]{{20,190},{20,384},{100,20},{30,20},{20,190},{464,368},{100,20}};
    /**
     * Per levelIndex: x, y and a flag; -1 makes keyPressed(1) remove actor 2 when battle starts,
     * and every row here holds -1.
     */
    public static final int[][] bossStarts = new int [][]{{320,190,-1},{220,384,-1},{300,20,-1},{300,20,-1},{220,190,-1},{164,368,-1},{300,20,-1}};//boss
    /**
     * Start (x, y) of actor 3 per levelIndex; negative values place it left of or above the map.
     */
    public static final int[][] smallEnemyStarts = new int [][]{{290,200},{120,35},{-300,120},{-200,20},{-120,190},{-64,368},{-120,20}}; //小怪
    

	/**
	 * Set when the jump mask is held in hang state 18; the climb then runs until the animation
	 * ends.
	 */
	private boolean climbing = false;

	/**
	 * Skill state queued by checkSkillInput: 15, 12, 7 or 16, or -1 for none. updateAttack enters
	 * it when the attack animation ends, and the skill updaters reset it to -1.
	 */
	private int pendingAction = -1;
	/**
	 * Horizontal pixels per frame applied in jump and fall; a jump sets it to 8 or -8 by facing,
	 * and landing or cancelling a hang sets it to 0.
	 */
	private int dashSpeed = 0;       
	/**
	 * Read as [state][kind], with [0] a step along facing and [1] a vertical step;
	 * updateRightSkill applies it every frame.
	 */
	public static byte[][][] moveTable = null;//角色
	/**
	 * Read in pairs by kind in updateHang: [kind*2] is the step along facing and [kind*2+1] is
	 * the vertical step. Kind 5 moves 15 px forward and 14 px up per frame.
	 */
	public static final int[] climbTable = {0,0,0,-14,0,-14,0,-14,0,-14,15,-14};
	/**
	 * Read by updateDrop as [kind*2] horizontal and [kind*2+1] vertical. Kind 1 goes 20 px back,
	 * 46 px down, then 20 px forward again, so only the vertical move is left unless a wall blocks
	 * one leg.
	 */
	public static final int[] dropTable = {0,0,-20,46,0,15,0,0,0,0};//跳杀值
	/**
	 * Indexed by kind. updateJump lifts the actor by this many pixels each frame, for example 24
	 * for kind 1.
	 */
	public static final int[] jumpTable = {0,24,15,8,4,1};

	/**
	 * Actor whose blood effect paintHit draws; set by updateHit.
	 */
	private int hitIndex = -1;//小怪
	/**
	 * Same [state][kind] layout as moveTable, used by updateGrab and updateSwing.
	 */
	public static byte[][][] attackTable = null;  
	/**
	 * Set in updateHit to 1 when the hit actor is right of the player, else -1; updateKnockback
	 * drifts 9 px times it while airborne.
	 */
	private int knockDir = 0;//击退方向

	/**
	 * Particles updated by updateSmoke and painted by paintSmoke on level 0 only.
	 */
	private int[] smokeX = new int[0];//烟雾x
	private int[] smokeY = new int[0];//烟雾y
	/**
	 * Arcs left where particles reach y 148; a positive x marks an arc's first update, a negated x
	 * its second, after which it is removed.
	 */
	private int[] arcX = new int[0];//弧光x
	private int[] arcY = new int[0];//弧光y

	/**
	 * Frames elapsed in the current fade, advanced in paintFade and reset to 0 while no fade runs.
	 */
	private int transitionStep;
	private boolean transitionActive = false;
	/**
	 * Odd values open the black bars, even values close them; setState uses 2 and updateDownSkill
	 * uses 1.
	 */
	private int transitionMode = 2;
	/**
	 * Set when a closing fade completes; paintFade then fills the screen black and paint hides the
	 * hazard layer until updateDownSkill starts the opening fade.
	 */
	private boolean screenBlack = false;
	/**
	 * Cleared at the start of each unfrozen player update and set again in states 6, 7, 15 and 16;
	 * checkSkillInput queues skills only while it is true, and paintHud shows a marker.
	 */
	private boolean skillReady = false;
	/**
	 * Set by updateDoors when the player overlaps an enabled door; tryEnterDoor requires it.
	 */
	private boolean atDoor = false;

	/**
	 * Entry 2 is drawn with a soundLabels entry appended.
	 */
	public static final String[] menuItems = {"继续游戏","游戏帮助","  ","返回主菜单"}; 
	public static final String[] soundLabels = {"声音： 开"," 声音： 关"};
	/**
	 * Selected pause-menu row, kept in 0 to 3 by modular stepping.
	 */
	private int menuIndex = 0;
	private ListMenu helpMenu = null;
	/**
	 * Frame pieces for drawFrame: 0 the vertical sides, 1 the horizontal edges, 2 the top corners,
	 * 3 the bottom corners.
	 */
	private Sprite[] rectSprites = new Sprite[4];
	private boolean helpOpen = false;
	/**
	 * Frame of hitSprite shown next, cycling 0 to 9.
	 */
	private int hitFrame = 0;
    private Image doorImage = null;//门
    private Image moonImage = null;//背景
    private boolean hitEffect = false;//血
    /**
     * Filled in init step 3 only when sound was on then; slot 0 plays in updateCoins, 1 in
     * updateHit and 2 in updateGrab.
     */
    private MidiPlayer[] sounds = new MidiPlayer[3];
    /**
     * Same layout as itemTable; paint uses it on level 0.
     */
    public static final int[][] helperTable = {{15, 11, 2, 3, 16, 10, 1}};//显示提示
    /**
     * For the first row the area is 64, 416, 48 by 16 pixels, and while the player overlaps it the
     * key image appears at (112, 400) minus the camera with digit frame 7. paint uses this table
     * on level 1.
     */
    public static final int[][] itemTable = { {4,26,3,1,7,25,7},
    		{16,28,1,1,17,24,2},
    		{27,26,1,1,25,22,0},{23,21,1,1,20,20,3},{23,21,1,1,19,20,3}
            ,{11,20,1,1,8,17,0},{1, 1,1,3,4,4,10},{6,16,1,1,8,10,2},{24,9,1,1,23,5,0}};//前4个是区域，后2个是钥匙xy，最后是数字
    			
    /**
     * Counts frames in the result phase; paint reveals lines once it passes 7, 14, 21 and 28, and
     * input is read only after 28.
     */
    private int resultTimer = 0;//关卡结束后的计时
    /**
     * Set by tryEnterDoor as ticks divided by frameDelay; the result screen shows value / 60 and
     * value % 60, so 135 shows 2 and 15.
     */
    private int score = 0;
    private Sprite subIcon = null;//图标



    /**
     * Static; init step 6 raises it to at least stageTable.length, and on level 0 updateDoors
     * retires only doors whose index exceeds it.
     */
    public static int maxStage = 0;
    public Image pressImage = null;//按任意键...
    /**
     * Incremented on each respawn in updateDeath and shown on the result screen.
     */
    private int deathCount = 0;
    /**
     * Indexed by a stageTable value: a door at exactly (x * 16, y * 16) px skips the frame logic
     * in updateDoors. Row 0 gives (-16, 16), which no door on the tile grid can match, so on that
     * map every enabled door animates.
     */
    public static final byte[][] exitOffsets = {{-1, 1}, {1, 1}, {29, 46}, {44, 45}, {55, 44}, {1, 1}};
	/**
	 * 1 battle, 2 scripted dialog, 3 result screen, 4 title card; starts at 4 and is changed only
	 * through keyPressed.
	 */
	private int phase = 4;	
	
	/**
	 * Indexed by levelIndex; the title card draws both lines, the result screen only the first.
	 */
	public static final String[][] stageTitles = {{
    "第 一 幕", 
    "雨    夜" 			
    },{
	"第 二 幕",
  "陷    阱" 			
  },{"第 三 幕", "黑    手"},{
    "第 四 幕", "发    现"},{
    "第 五 幕", "真    相"},{"第 六 幕",
    "决    战" 			
}};

	
	/**
	 * Maps levelIndex to a map entry in mapNames and a row of exitOffsets. Value 0 is the home
	 * map: map1.png and outdoor doors, actor 2 spawned live at bossStarts, and no coins, traps,
	 * spawn hazards or signs.
	 */
	public static final int[] stageTable = {0,1,2,3,0,4};
	/**
	 * One row per levelIndex. A row starting with '|' skips the dialog phase; otherwise entries
	 * alternate a speaker digit and a line of text, which advanceDialog reads two at a time.
	 */
	public static final String[][] dialogScript = {
	//对话
    {"0", "主公，他还活着！", "1", "交给你了，别让我失望！", "0", "是。"},
    {"|"},
    {"|", "黑    手"},
    {"|", "发    现"},
    {"|", "真    相"},
    {"|", "决    战"}
};
     
    /**
     * Text box for dialog lines, painted by paintBottom in phase 2.
     */
    private ListMenu dialogMenu = null;//窗口
	/**
	 * Index of the next speaker entry in the current dialogScript row.
	 */
	private int dialogPos = 0;
	/**
	 * Frame of coinIcon drawn beside the dialog line.
	 */
	private int speaker = 0;
	private Sprite coinIcon = null;


    /**
     * Draws the blocking prompt over a blacked-out screen in a black box from (4, 55), 85 px high,
     * with blue text. State 0 adds yes and no labels in the bottom corners, state 1 a two-line
     * question with the same labels, and state 2 a two-line message without labels.
     */
    private void paintDialog(Graphics g) {
    	if(showDialog){
    		GameCanvas.fillScreen(0);
            
            g.setColor(0x000000);
            g.fillRect(4, 55, screenWidth - 9, 85);
            
            g.setColor(0x0000FF);
            switch (dialogState) {
                case 0: {
                    // Centred on the first line only; longer later lines reach further right.
                    int textX = (GameCanvas.width - Gfx.stringWidth(dialogTexts[stageIndex][0])) >> 1;
                    int lineCount = dialogTexts[stageIndex].length;
                    for (int i = 0; i < lineCount; i++) {
                        g.drawString(dialogTexts[stageIndex][i], textX, 60 + i * 20, Graphics.TOP | Graphics.LEFT);
                    }
                    g.drawString("是", 10, GameCanvas.height - 3 - Gfx.fontHeight, Graphics.TOP | Graphics.LEFT);
                    g.drawString("否", GameCanvas.width - 10 - Gfx.stringWidth("否"), 
                        GameCanvas.height - 3 - Gfx.fontHeight, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 1: {
                    String msg = "信息发送失败，是否";
                    int msgX = (GameCanvas.width - Gfx.stringWidth(msg)) >> 1;
                    g.drawString(msg, msgX, 65, Graphics.TOP | Graphics.LEFT);
                    g.drawString("重新发送信息？", msgX, 90, Graphics.TOP | Graphics.LEFT);
                    g.drawString("是", 10, GameCanvas.height - 3 - Gfx.fontHeight, Graphics.TOP | Graphics.LEFT);
                    g.drawString("否", GameCanvas.width - 10 - Gfx.stringWidth("否"), 
                        GameCanvas.height - 3 - Gfx.fontHeight, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 2: {
                    String msg = "信息发送成功！！";
                    String msg2 = "任意键进入下一关!";
                    int msgX = (GameCanvas.width - Gfx.stringWidth(msg2)) >> 1;
                    g.drawString(msg, msgX, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawString(msg2, msgX, 110, Graphics.TOP | Graphics.LEFT);
                    break;
                }
            }
    	}

    }

    /**
     * In states 0 and 1 the confirm mask calls Checker.verify with two fixed strings and moves to
     * state 2 on true or 1 on false, so confirming again from state 1 repeats the call. In state 2
     * any key closes the prompt.
     */
    private void updateDialog() {
        switch (dialogState) {
            case 2:
                // Mask 0xFFFFFFFF matches any key. Raising stageIndex before saving makes
                // checkDialogTrigger stop matching the current level, so the prompt does not
                // reopen.
                if (GameCanvas.isHeld(0xFFFFFFFF)) {
                    stageIndex++;
                    GameCanvas.setProgress(0, stageIndex);
                    GameCanvas.flush();
                    showDialog = false;
                }
                break;
            default:
                if (GameCanvas.isHeld(0x10000)) {
                    if (Checker.verify("10228", "51153")) {
                        dialogState = 2; 
                        return;
                    }
                    dialogState = 1; 
                    return;
                } else if (GameCanvas.isHeld(0x20000)) {
                    // Leaves to the main menu, the same scene the pause menu's return item opens.
                    GameCanvas.goScene(GameCanvas.MAIN_MENU);
                }
                break;
        }
    }

    /**
     * Raises the prompt when levelIndex equals stageIndex + 1, for stageIndex 0 to 2 only;
     * stageIndex 1 on levelIndex 2, for example, shows dialogTexts row 1. From stageIndex 3 on it
     * never fires. It runs on every unblocked update, title and result phases included.
     */
    private void checkDialogTrigger() {
    	switch (stageIndex) {
        case 0:
            if (levelIndex == 1) {
                showDialog = true;
            }
            break;
        case 1:
            if (levelIndex == 2) {
                showDialog = true;
            }
            break;
        case 2:
            if (levelIndex == 3) {
                showDialog = true;
            }
            break;
    }
    }
    
	/**
	 * Sets scene number 9, the frame delay that tryEnterDoor divides ticks by, and three canvas
	 * flags.
	 */
	public GameState() {
        GameCanvas.setScene(9);
        GameMIDlet.frameDelay = 15;
        GameCanvas.flagB = true;
        GameCanvas.flagC = true;
        GameCanvas.flagD = true;
    }

    /**
     * Does one slice of loading per GameCanvas.initStep value 1 to 8; other values do nothing.
     * Steps 1 to 3 load images, menus and sounds, step 4 reads the map and step 5 creates the
     * actors, and both must come before step 8, which reads maps[0] and hands maps, actors and
     * camera to a new BattleWorld.
     */
    public final void init() {
        switch (GameCanvas.initStep) {
            case 1:
                GameCanvas.menuActive = false;
                this.statusBar = new Sprite(Gfx.loadImage("/statebar.png"), 1);
                this.statusBar.load();
                this.hudIcons[0] = new Sprite(Gfx.loadImage("/emblood.png"), 1);
                this.hudIcons[0].load();
                this.subIcon = new Sprite(Gfx.loadImage("/subicon.png"), 2);//图标
                this.subIcon.setFrameBox(0, 0, 24, 12, 12, 12);
                this.pressImage = Gfx.loadImage("/press.png");
                return;
            case 2:
                this.hudIcons[1] = new Sprite(Gfx.loadImage("/coin.png"), 2);
                this.hudIcons[1].setFrameBox(0, 0, 56, 28, 28, 28);
                this.buttonSprite = new Sprite(Gfx.loadImage("/button.png"), 4);
                this.buttonSprite.setFrameBox(0, 0, 48, 12, 12, 12);
                this.effects[1] = ActorFactory.create("enemy2"); //敌人
                this.effects[0] = ActorFactory.createImpact(); //击中
                this.numberSprite = new Sprite(Gfx.loadImage("/number.png"), 12);
                this.numberSprite.setFrameBox(0, 0, 96, 10, 8, 10);
                return;
            case 3:
            	this.keyImage = Gfx.loadImage("/keyboard.png");//钥匙
            	this.lightSprite = new Sprite(Gfx.loadImage("/light.png"), 2);
		        this.lightSprite.setFrameBox(0, 0, 32, 16, 16, 16);
                this.menuImage = Gfx.loadImage("/sbumenu.png");
                this.menuX = (GameCanvas.width - this.menuImage.getWidth()) >> 1;
                this.menuY = (GameCanvas.height - this.menuImage.getHeight()) >> 1;
                for (int i = 0; i < this.rectSprites.length; i++) {
                    this.rectSprites[i] = new Sprite(Gfx.loadImage("/rect_" + i + ".png"), 1);
                    this.rectSprites[i].load();
                }
                this.helpMenu = new ListMenu(15, 40, MainMenu.menuWidth, 160, 0x00FFFFFF, 0x000000, 0, 0, false);
                this.helpMenu.setItems("[技能使用]|在按5键出现攻击动作同时，组合数字键2，4，6，8使用连续竟能。|[游戏背景]|幕府烟云再起，在宁静的外表下面往往暗藏杀机，和谐温情的家族一夜之间灰飞烟灭，四处飘零的浪客只能在西风中听取往日的欢歌，侠骨柔肠本是英雄本色，家国之恨与万民之福孰轻孰重，那一念之间碰撞出的却是浩然于天地的千年侠义之行。|[游戏操作]|左软件：确定|右软件：返回|数字键1：向右跳|上方向键、数字键2：跳|数字键3：向左跳|左方向键、数字键4：向左走|中间键、数字键5：攻击|右方向键、数字键6：向右走|下方向键、数字键8：下蹲|数字键0：查看地图|*号键：进入大门");
                this.doorImage = Gfx.loadImage("/dooroutside.png");
                this.moonImage = Gfx.loadImage("/moon.png");
                this.hitSprite = new Sprite(Gfx.loadImage("/blood.png"), 10);//血
                this.hitSprite.setFrameBox(0, 0, 230, 25, 23, 25);

                
                // Players are made only if sound is on at this point; turning sound on later from
                // the pause menu leaves the slots null, and playSound then stays silent.
                if (MainMenu.soundOn) {
                    for (int i = 0; i < this.sounds.length; i++) {
                        this.sounds[i] = new MidiPlayer("/sound/" + i + ".wav", "audio/x-wav", 1);
                    }
                }
                break;
            case 4:
                // The stageTable value, not levelIndex, selects the map entry, so levels 0 and 4
                // share the home map.
                loadLevel(stageTable[levelIndex]);
                return;
            case 5:
                spawnActors();
                return;
            case 6:
            {	
            	// Keeps the larger of the two, so maxStage is at least 6 after this step.
            	maxStage = maxStage > stageTable.length ? maxStage : stageTable.length;
            	return;
            }
            case 7:
            {
                coinIcon = new Sprite(Gfx.loadImage("/coin.png"), 3);
                coinIcon.setFrameBox(0,0,84,28,28,28);
                // A 45 px text strip at the bottom starting 38 px in, leaving room for the speaker
                // icon drawn by paintBottom.
                dialogMenu = new ListMenu(38, GameCanvas.height - 46, GameCanvas.width - 38, 45, 0x00FFFFFF, 0, 0, 1, false);
            	return;
            }
            case 8:
                this.cameras = new Camera[1];
                // On each axis, a map smaller than the screen gets a centred view sized to the
                // map; otherwise the view starts at 0 and spans the screen. A 240 px screen and a
                // 200 px map give x 20 and width 200.
                this.cameras[0] = new Camera((screenWidth < maps[0].getWidth()) ? 0 : 0
                	+ ((screenWidth - maps[0].getWidth()) >> 1), 
                    (screenHeight < maps[0].getHeight()) ? 0 : 0
                	+ ((screenHeight - maps[0].getHeight()) >> 1), 
                    (screenWidth < maps[0].getWidth()) ? screenWidth : maps[0].getWidth(),
                    (screenHeight < maps[0].getHeight()) ? screenHeight : maps[0].getHeight(),
                    16, 16, 0, true);
                
                this.battle = new BattleWorld();
                this.battle.cameraLocked = false;
                this.battle.views = this.cameras;
                this.battle.maps = this.maps;
                this.battle.actors = this.actors;
                this.battle.init();
                System.gc();
                return;
        }
    }
    

    /**
     * The prompt, when shown, takes the whole frame. Otherwise the phase switch runs: title and
     * result phases and an open pause menu return early, while battle and dialog phases go on to
     * the shared world update at the end.
     */
    public final void update() {
    	if ( showDialog) {
            updateDialog();
            return;
        }
    	
    	this.checkDialogTrigger();
        
    	switch (phase) {
        case 1: // Battle phase
            // While paused no actor, door or world step runs; only menu or help input is read.
            if (GameCanvas.menuActive) {
                if (this.helpOpen) {
                    this.helpMenu.update();
                    if (GameCanvas.isHeld(0x20000)) {
                        this.helpOpen = false;
                    }
                } else {
                    // Menu navigation
                    if (GameCanvas.isHeld(0x1000)) {
                        // Adding length - 1 steps back with wrap-around: from row 0 this gives (0
                        // + 3) % 4 = 3.
                        this.menuIndex = (this.menuIndex + this.menuItems.length - 1) % this.menuItems.length;
                    }
                    if (GameCanvas.isHeld(0x2000)) {
                        this.menuIndex = (this.menuIndex + this.menuItems.length + 1) % this.menuItems.length;
                    }
                    
                    // Menu selection
                    if (GameCanvas.isHeld(0x10000) || GameCanvas.isHeld(0x40020)) {
                        switch (this.menuIndex) {
                            case 0: // Resume game
                                GameCanvas.menuActive = false;
                                break;
                            case 1: // Open help
                                this.helpOpen = true;
                                break;
                            case 2: // Toggle sound
                                if (MainMenu.soundOn) {
                                    MainMenu.soundOn = false;
                                    // Flag slot 0 stores 1 for off and 0 for on, flushed at once.
                                    GameCanvas.setFlag(0, 1);
                                    GameCanvas.flush();
                                } else {
                                    MainMenu.soundOn = true;
                                    GameCanvas.setFlag(0, 0);
                                    GameCanvas.flush();
                                }
                                break;
                            case 3: // Return to main menu
                                GameCanvas.goScene(GameCanvas.MAIN_MENU);
                                break;
                        }
                    }
                }
                return;
            } else {
                // Open menu when not in menu
                if (GameCanvas.isHeld(0x10000)) {
                    GameCanvas.menuActive = true;
                }
                
                // Update game entities
                for (int i = 1; i < this.actors.length; i++) {
                    updateEnemy(i);
                }
                updateCamera();
                updateActor(playerIndex);
            }
            break;
            
        case 2: // Dialog phase
            advanceDialog();
            break;
            
        case 3: // Result screen
            resultTimer++;
            // Input is taken only after 28 frames, when paint has shown every line and the icon.
            if (resultTimer > 28 && GameCanvas.isHeld(0x10000)) {
                // After the last level levelIndex stays on it, so this frame's paint and a later
                // continue never index past stageTable.
                if (levelIndex + 1 < stageTable.length) {
                    levelIndex++;
                    GameCanvas.goScene(GameCanvas.LEVEL);
                } else {
                    GameCanvas.goScene(GameCanvas.MAIN_MENU);
                }
            }
            return;
            
        case 4: // Intro screen
            // With no script the battle starts at once and the camera centres on the player.
            // Otherwise entry 1 is shown, dialogPos points at the next speaker entry, phase 2
            // starts and the camera centres on actor 2.
            if (GameCanvas.isHeld(0x40020) || GameCanvas.isHeld(0x10000)) {
                int targetIndex = this.playerIndex;
                if (dialogScript[levelIndex][0].charAt(0) == '|') {
                    keyPressed(1);
                } else {
                    targetIndex = 2;
                    dialogMenu.setItems(dialogScript[levelIndex][1]);
                    dialogPos = 2;
                    keyPressed(2);
                }
                battle.setCamera(0, 0, 
                    actors[targetIndex].centerX() - (cameras[0].width >> 1),
                    actors[targetIndex].centerY() - (cameras[0].height >> 1));
            }
            return;
    }
        // Reached in battle and dialog phases: slash effect, doors, then spawn hazards and traps
        // on non-home maps, particles and one world step.
        updateSlash();
        updateDoors();
        if ( stageTable[levelIndex] != 0) {
        	checkSpawn(this.playerIndex);
            checkTraps(this.playerIndex);
        }
        
        updateSmoke();
        this.battle.step();
    }

    /**
     * Draws back to front: world, home-map props, hint icons, traps and doors, particles or coins
     * and signs, fade bars, actors, blood, effects, hazard, camera frame, HUD, pause menu and key
     * hint, then the full-screen result or title overlay, the dialog strip and the prompt last.
     */
    public final void paint(Graphics g) {
    	GameCanvas.fillScreen(0);
		this.battle.paint(g, 0);
        //家背景
        if ( stageTable[levelIndex] == 0) {
        	// Home-map props sit at fixed map pixels, shifted by the camera into screen
        	// coordinates.
        	g.drawImage(this.doorImage, 432 - this.cameras[0].x, 176 - this.cameras[0].y, Graphics.TOP | Graphics.LEFT);
        	g.drawImage(this.doorImage, 16 - this.cameras[0].x, 176 - this.cameras[0].y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.doorImage, 848 - this.cameras[0].x, 176 - this.cameras[0].y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.moonImage, 208 - cameras[0].x, 16 - cameras[0].y, Graphics.TOP | Graphics.LEFT);
            if ( atDoor) {
            	//左边的门显示
            	g.drawImage(this.keyImage, keyIconX, keyIconY - 20, Graphics.TOP | Graphics.LEFT);//画钥匙
                // Digit frame 10 sits 3 px right and 2 px down inside the key image.
                this.numberSprite.draw(g, 10, keyIconX + 3, keyIconY + 2 - 20);
            }
        }
        if ( levelIndex == 1) {//如果是关卡2绘制提示。
           paintItems(g, itemTable);
        }
        if ( levelIndex == 0) {
        	paintItems(g, helperTable);
        }
        

        this.battle.paintLayer(g, 0, this.traps);
        this.battle.paintLayer(g, 0, this.doors);
        // Particles are drawn only on level 0; coins and signs only on non-home maps.
        if ( levelIndex ==0) {
        	paintSmoke(g);
        } else if ( stageTable[levelIndex] != 0){
        	this.battle.paintLayer(g, 0, this.coins);
        	paintSigns(g);
        } 
        paintFade(g);
        this.battle.paintLayer(g, 0, this.actors);
        paintHit(g, this.hitIndex);
        this.battle.paintLayer(g, 0, this.effects);
        // The hazard layer is hidden while the screen is held black.
        if (!this.screenBlack) {
            this.battle.paintLayer(g, 0, this.shots);
        }
        
        // Blinks: drawn when ticks % 8 is 3 to 7, inset 16 px from each edge of the view.
        if (freeCamera && (this.battle.ticks % 8) > 2) {//边框
            GameCanvas.clipScreen();
            g.setColor(0x00FF00);
            g.drawRect(this.cameras[0].marginX + 16, this.cameras[0].marginY + 16,
                this.cameras[0].width - 32,
                this.cameras[0].height - 32);
        }

        paintHud(g);
        g.setColor(0xFF0000);
        if (GameCanvas.menuActive) {
            paintMenu(g);
        }
        if (!this.helpOpen) {
            // Bobs by 1 px: ticks 0 and 1 draw at offset 0, ticks 2 and 3 at offset 1.
            g.drawImage(this.pressImage, 3, GameCanvas.height - 6 + (GameCanvas.ticks / 2) % 2, Graphics.TOP | Graphics.LEFT);
        }
        
        // The result overlay fills the screen, covering the world drawn above.
        if (this.phase == 3) {//结果界面
            GameCanvas.fillScreen(0x5C0000);
            drawFrame(g, GameCanvas.width, GameCanvas.height);
            g.setColor(0xFFFFFF);//分数颜色
            Gfx.setFont(2);
            g.drawString(stageTitles[levelIndex][0], GameCanvas.width >> 1, 10, Graphics.TOP | Graphics.HCENTER);
            Gfx.setFont(0);
            if (this.resultTimer > 7) {
                g.drawString("过关用时：" + this.score / 60 + " 分  " + this.score % 60 + " 秒", GameCanvas.width >> 1, 60, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.resultTimer > 14) {
                g.drawString("死亡次数：" + this.deathCount, GameCanvas.width >> 1, 90, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.resultTimer > 21) {
                g.drawString("总分：" + this.score, GameCanvas.width >> 1, 120, Graphics.TOP | Graphics.HCENTER);
                g.setColor(GameCanvas.ticks / 4 % 2 == 0 ? 0x0000FF : 0xFFFFFF);
                // Shown only on the last levelIndex, 5.
                if (this.levelIndex == stageTable.length - 1) {
                    g.drawString("恭喜通关!!" + score, GameCanvas.width >> 1, 150, Graphics.TOP | Graphics.HCENTER);
                }
            }
            if (this.resultTimer > 28) {
                this.subIcon.draw(g, 0, 28, GameCanvas.height - 24);
            }
        }
        if (this.phase == 4) {//关卡标题
            GameCanvas.fillScreen(0x5C0000);
            drawFrame(g, GameCanvas.width, GameCanvas.height);
            g.setColor(0xFFFFFF);
            g.drawString(stageTitles[levelIndex][0], GameCanvas.width >> 1, (GameCanvas.height >> 1) - 50, Graphics.TOP | Graphics.HCENTER);
            g.drawString(stageTitles[levelIndex][1], GameCanvas.width >> 1, GameCanvas.height >> 1, Graphics.TOP | Graphics.HCENTER);
            this.subIcon.draw(g, 0, 28, GameCanvas.height - 24);
        }
        paintBottom(g);
        paintDialog(g);
    }

    /**
     * Drops the sound players and stores levelIndex in progress slot 1.
     */
    public final void release() {
        this.sounds = null;
        GameCanvas.setProgress(1, levelIndex);
        GameCanvas.flush();
    }

    /**
     * Sets the phase directly from its argument: 1 battle, 2 dialog, 3 results. Entering battle
     * removes actor 2 completely when its bossStarts flag is -1, which holds for every row.
     */
    public final void keyPressed(int code) {
        this.phase = code;
        if (code == 1) {
            if (bossStarts[levelIndex][2] == -1) {
                this.actors[2].enabled = false;
                this.actors[2].solid = false;
                this.actors[2].live = false;
                this.actors[2].visible = false;
            }
        }
    }

    private void paintMenu(Graphics g) {
        if (this.helpOpen) {
            GameCanvas.fillScreen(0x5C0000);
            drawFrame(g, GameCanvas.width, GameCanvas.height);
            this.helpMenu.paint(g);
            g.setColor(0xFFFFFF);
            g.drawRect(160, 50, 6, 110);
            // Thumb y is 40 + 97 * scrollOffset / (items - reserved) + 12; with 20 items, 10
            // reserved and offset 5 it lands at 100.
            g.fillRect(162, 40 + (97 * this.helpMenu.scrollOffset) / (this.helpMenu.items.length - this.helpMenu.reserved) + 12, 3, 10);
            this.subIcon.draw(g, 1, GameCanvas.width - 28 - this.subIcon.frameWidth(0), GameCanvas.height - 24);
        } else {
            g.drawImage(this.menuImage, this.menuX, this.menuY, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < this.menuItems.length; ++i) {
                g.setColor(this.menuIndex == i ? 0x00FFFFFF : 0x8C2626);
                Gfx.setFont(0);
                // Row 2 is drawn at 44 px, the same as 2 * 22, with the sound state appended.
                if (i == 2) {
                    g.drawString(this.menuItems[i] + this.soundLabels[MainMenu.soundOn ? 0 : 1], GameCanvas.width >> 1, this.menuY + 10 + 44, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(this.menuItems[i], GameCanvas.width >> 1, this.menuY + 10 + i * 22, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }
    //画边框
    private void drawFrame(Graphics g, int width, int height) {
        // Side pieces start below the top corner height and horizontal edges start after the
        // bottom corner width; the trailing argument 2 is passed for each right or bottom copy.
        int slashWidth = this.rectSprites[0].frameWidth(0);
        int slashHeight = this.rectSprites[1].frameHeight(0);
        int cornerWidth = this.rectSprites[2].frameWidth(0);
        int cornerHeight = this.rectSprites[2].frameHeight(0);
        int cornerSlashWidth = this.rectSprites[3].frameWidth(0);
        int cornerSlashHeight = this.rectSprites[3].frameHeight(0);
        this.rectSprites[0].draw(g, 0, 0, cornerHeight);
        this.rectSprites[0].draw(g, 0, width - slashWidth, cornerHeight, 2);
        this.rectSprites[1].draw(g, 0, cornerSlashWidth, 0);
        this.rectSprites[1].draw(g, 0, cornerSlashWidth, height - slashHeight, 2);
        this.rectSprites[2].draw(g, 0, 0, 0);
        this.rectSprites[2].draw(g, 0, width - cornerWidth, 0, 2);
        this.rectSprites[3].draw(g, 0, 0, height - cornerSlashHeight);
        this.rectSprites[3].draw(g, 0, width - cornerSlashWidth, height - cornerSlashHeight, 2);
    }




	
	//读取文件初始化
	private void loadLevel(int idx) {
        // Entry layout: a count byte, that many records of five big-endian 16-bit values (fields 1
        // to 4 become sprite frames), a count byte and that many graphic bytes, width and height
        // in tiles, then four bytes per tile. A first pass fills the grids and counts doors, spawn
        // points, coins, traps and signs; a second turns those tiles into pixel positions at 16 px
        // per tile.
        byte[] mapData = Gfx.readEntry("/MapData.pak", mapNames[idx]);
        int offset = 0;
        offset++;//地图数量
        short[][] tileInfo = new short[mapData[0]][5];
        for (int i = 0; i < tileInfo.length; i++) {
            for (int j = 0; j < 5; j++) {
                // Two bytes form one value, high byte first: 0x01 then 0x2C give 300.
                tileInfo[i][j] =(short) (((mapData[offset++]
                	<< 8) & 0xFF00) | (mapData[offset++] & 0xFF));
            }
        }
        
        //type
        byte[] tileTypes = new byte[mapData[offset++]];
        for (int i = 0; i < tileTypes.length; i++) {
            tileTypes[i] = mapData[offset++];
        }
        //水平地图 垂直块地图
        byte horizontalTiles = mapData[offset++];
        byte verticalTiles   = mapData[offset++];
        
        
        this.tileTypes = new byte[verticalTiles][horizontalTiles];
        this.tileGfx   = new byte[verticalTiles][horizontalTiles];
        this.tileCodes = new byte[verticalTiles][horizontalTiles];
        int doorCount = 0;
        int spawnCount = 0;
        int coinCount = 0;
        int trapCount = 0;
        int signTotal = 0;
        for (int i = 0; i < verticalTiles; ++i) {
            for (int j = 0; j < horizontalTiles; ++j) {
                // Per tile: an unused byte, the tile code, a graphic index where 0 means none, and
                // a type stored plus one.
                offset++;//filler
                this.tileCodes[i][j] = mapData[offset++];
                // Graphic index n maps to entry n - 1 of the local table, or -1 when n is 0.
                this.tileGfx[i][j] = (mapData[offset] == 0) ? -1 : tileTypes[mapData[offset] - 1];
                if (idx != 0) {
                	if (mapData[offset] == 1) {
                        trapCount += 1;
                    }
                	if (mapData[offset] == 21) {
                        signTotal += 1;
                    }
                }
                offset++;
                
                // A stored type of 0 becomes -1.
                this.tileTypes[i][j] = (byte)(mapData[offset++] - 1);
                if (this.tileCodes[i][j] == 3) {
                    doorCount += 1;
                }
                if ( idx != 0 && this.tileCodes[i][j] == 4) {
                    ++spawnCount;
                }
                if (this.tileTypes[i][j] == 45) {
                    ++coinCount;
                }
            }
        }


        // Sized on every map but filled only on non-home maps.
        this.coins = new Actor[coinCount];
        int rectCount = tileInfo.length;
        
        if (idx != 0) {
            // Non-home maps use maptile.png and the home map (idx 0) map1.png, with one frame per
            // record either way.
            this.mapSprite = new Sprite(Gfx.loadImage("/maptile.png"), rectCount);
        }
        
        if( idx ==0) {
        	this.mapSprite = new Sprite(Gfx.loadImage("/map1.png"), rectCount);//加载img
        }
        for (int i = 0; i < rectCount; ++i) {
            this.mapSprite.addFrame(tileInfo[i][1], tileInfo[i][2], tileInfo[i][3], tileInfo[i][4]);
        }

	    this.spawnX = new int[spawnCount];
	    this.spawnY = new int[spawnCount];
	    this.doors = new Actor[doorCount];
	    int[] doorX = new int[doorCount];
	    int[] doorY = new int[doorCount];
	    this.trapX = new int[trapCount];
	    this.trapY = new int[trapCount];
	    this.signX = new int[signTotal];
	    this.signY = new int[signTotal];
	    
	    int doorIdx = 0;
	    int spawnIdx = 0;
	    int coinIdx = 0;
	    int startIdx = 0;
	    int signCount = 0;
	    
	    for (int i = 0; i < verticalTiles; ++i) {
	        for (int j = 0; j < horizontalTiles; ++j) {
	            if (this.tileCodes[i][j] == 3) {
	                // Door and spawn codes are cleared so the TileMap gets 0 there; the positions
	                // live on in the door actors and spawnX/spawnY.
	                this.tileCodes[i][j] = 0;
	                if (doorIdx < doorCount) {
	                	doorX[doorIdx] = j * 16;
	                	doorY[doorIdx] = i * 16;
	        			Gfx.log("door = " + j + "," + i);
	                    ++doorIdx;
	                }
	            }
	            if ( idx != 0 && this.tileCodes[i][j] == 4 ) {
		        	this.tileCodes[i][j] = 0;					
	            	if ( spawnIdx < spawnCount ) {					
                    	this.spawnX[ spawnIdx ] = j * 16;		
                    	this.spawnY[ spawnIdx ] = i * 16 - 7;
	                    ++ spawnIdx;
	                }
	            }
	            if ( idx != 0 && this.tileTypes[i][j]==45 ) {
	            	if ( coinIdx < coinCount ) {
	            		this.coins[coinIdx] = ActorFactory.createCoin();
	            		// Coins sit 6 px right of the tile's left edge.
	            		this.coins[coinIdx].setPos(j * 16 + 6, i * 16);
	        			++coinIdx;
	        		}
	            }
	            // Matches tiles whose graphic equals local entry 0, the one graphic index 1
	            // selects.
	            if ( idx != 0 && this.tileGfx[i][j] == tileTypes[0] ) {
	        		if ( startIdx < trapCount ) {
	        			this.trapX[startIdx]=j *16;
	        			this.trapY[startIdx]=i *16;
	        			++startIdx;
	        		}
	        	}
	            if ( idx != 0 && this.tileGfx[i][j] == tileTypes[20] ) {
	        		if ( signCount < signTotal ) {
	        			this.signX[signCount]=j *16;
	        			this.signY[signCount]=i *16;
	        			++signCount;
	        		}
	        	}
	        }
	    }



        Sprite doorSprite = null;
        if ( idx !=0) {
        	doorSprite = new Sprite(Gfx.loadImage("/door.png"), 1);
        } else {
        	doorSprite = new Sprite(Gfx.loadImage("/doorout.png"), 1);
        }
  
        doorSprite.load();
        // One template door with a 32 by 64 hit box, cloned per door; each clone gets its index as
        // id and starts disabled until updateDoors enables it.
        Actor doorActor = new Actor(doorSprite, 0, 1, 1);
	    
	    doorActor.setHitBox(0, 3, 0,  0, 32, 64);
	    doorActor.setOffset(0, 0, 0, 0);
	    doorActor.enabled = false;
	    for (int i = 0; i < this.doors.length; ++i) {
	        this.doors[i] = doorActor.clone();
	        this.doors[i].id = (byte)i;
	        this.doors[i].setPos(doorX[i], doorY[i]);
	    }


        this.maps = new TileMap[1];
        // The TileMap gets the three grids; tileTypes and tileCodes are then released here.
        this.maps[0] = new TileMap(this.mapSprite, this.tileTypes, this.tileGfx,
        	this.tileCodes, 16, 16, 0, 14, 16, 4, 0);
    	this.tileTypes = null;
     	this.tileCodes = null;
     }


	
	//角色
	private void spawnActors() {
        // The player starts at startPositions with animation 17 and 60 health; slot 1 starts
        // disabled at (0, 0); slot 2 is live at bossStarts only on the home map; slot 3 starts
        // enabled at smallEnemyStarts. The other actors get 54 health.
        this.actors = new Actor[4];
        
        this.startX = startPositions[levelIndex][0];
        this.startY = startPositions[levelIndex][1];
        this.actors[0] = ActorFactory.createPlayer(startX, startY);
        this.actors[0].playAnim(17, 0);
        // playerIndex is 0, the slot just created.
        this.actors[this.playerIndex].attrs[2] = 60;
        
        this.actors[1] = ActorFactory.createEnemy(0,0);
        this.actors[1].enabled = false;
        this.actors[1].attrs[2] = 54;
        
        
        // Parked at (-110, -110) and inactive unless the home-map branch below turns it on.
        this.actors[2] = ActorFactory.createBoss(-110,-110);//大怪
        this.actors[2].enabled = false;
        this.actors[2].live = false;
        if( this.stageTable[this.levelIndex] == 0 ){
        	this.actors[2].enabled = true;
        	this.actors[2].live = true;
        	this.actors[2].setPos(bossStarts[this.levelIndex][0], bossStarts[this.levelIndex][1]);
	    	this.actors[2].attrs[2] = 54;
	    }
        
	    this.actors[3] = ActorFactory.createEnemy(smallEnemyStarts[levelIndex][0], smallEnemyStarts[levelIndex][1]);//小怪
	    this.actors[3].enabled = true;
        this.actors[3].live = true;
        this.actors[3].solid = true;
	    this.actors[3].attrs[2] = 54;
	    
	    // Single hazard and beam actors, reused for every spawn point and trap tile.
	    this.shots[0] = ActorFactory.createHazard();
	    this.traps[0] = ActorFactory.createBeam();
	}

    /**
     * Health at or below 0 forces death first, even during a fade; a running fade then freezes all
     * control. Entering a door ends the frame before the state runs, and otherwise coin handling
     * and bounds clamping follow the state's update.
     */
    private void updateActor(int actorIdx) {
    	if (this.actors[actorIdx].attrs[1] != 8 && this.actors[actorIdx].attrs[2] <= 0) {
            setState(actorIdx, 8); //死
        }
        if (this.transitionActive) {
            return;
        }
        this.skillReady = false;
        if (tryEnterDoor()) {
            return;
        }
        switch (this.actors[actorIdx].attrs[1]) {
            case 0: 
                updateWalk(actorIdx);
                break;
            case 1: 
                updateRun(actorIdx);
                break;
            case 2: 
				// States 2, 4 and 13 share this: mask 1 toggles the free camera, and while it is
				// on the player does not act.
				if (GameCanvas.isHeld(1)) {
					freeCamera = !freeCamera;
					return;
				}
				if (freeCamera) {
				    return;
				}
                updateCrouch(actorIdx);
                break;
            case 3:
                updateSlide(actorIdx);
                break;
            case 4: 
				if (GameCanvas.isHeld(1)) {
				    freeCamera = !freeCamera;
				    return;
				}
				if (freeCamera) {
				    return;
				}
                updateStand(actorIdx);
                break;
            case 5: 
                updateRecoil(actorIdx);
                break;
            case 6: 
                this.skillReady = true;
                updateAttack(actorIdx);
                break;
            case 7: 
                this.skillReady = true;
                updateDownSkill(actorIdx);
                break;
            case 8: 
                updateDeath(actorIdx);
                break;
            case 9: 
                updateDrained(actorIdx);
                break;
            case 10: 
                updateStun(actorIdx);
                break;
            case 12: 
                updateRightSkill(actorIdx);
                break;
            case 13: 
				if (GameCanvas.isHeld(1)) {
					freeCamera = !freeCamera;
					return;
				}
				if (freeCamera) {
				    return;
				}
                updateReady(actorIdx);
                break;
            case 14: 
                updateJump(actorIdx);
                break;
            case 15:
                this.skillReady = true;
                updateLeftSkill(actorIdx);
                break;
            case 16: 
                this.skillReady = true;
                updateUpSkill(actorIdx);
                break;
            case 17: 
                updateFall(actorIdx);
                break;
            case 18: 
                updateHang(actorIdx);
                break;
            case 19: 
                updateDrop(actorIdx);
                break;
        }
        updateCoins();
        clampActor(actorIdx);
    }

    

    /**
     * Returns thisIdx when the player's probe with these arguments reports actor thisIdx, else -1;
     * callers only compare the result with -1.
     */
    private int findTarget(int thisIdx) {
        if (this.battle.probe(this.playerIndex, 7, thisIdx, 1, -1)) {
            return thisIdx;
        }
        return -1;
    }

    

    /**
     * Pulls the actor back inside the map and puts it in falling state 17 at each edge hit; with a
     * 480 px map and a 20 px actor, x is capped at 459. When canMove then fails the test
     * updateJump uses to choose falling, any state outside the listed action and air states also
     * switches to 17.
     */
    private void clampActor(int thisIdx) {
        if (this.actors[thisIdx].y < 0) {
            this.actors[thisIdx].y = 1;
            setState(thisIdx, 17);
        }
        if (this.actors[thisIdx].y > this.maps[0].getHeight()) {
            this.actors[thisIdx].y = this.maps[0].getHeight();
            setState(thisIdx, 17);
        }
        if (this.actors[thisIdx].x < 0) {
            this.actors[thisIdx].x = 1;
            setState(thisIdx, 17);
        }
        if (this.actors[thisIdx].x > this.maps[0].getWidth() 
			- this.actors[thisIdx].width) {
            this.actors[thisIdx].x = this.maps[0].getWidth() 
			- this.actors[thisIdx].width - 1;
            setState(thisIdx, 17);
        }
        if (!this.battle.canMove(thisIdx, 3, 0, 1)) {
            switch (this.actors[thisIdx].attrs[1]) {
                case 6:
                case 7:
                case 8:
                case 12:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    return;
                default:
                    setState(thisIdx, 17);
                    return;
            }
        }
    }

    /**
     * timers[1] below 100 walks 5 px per frame along facing. A release sets it to 100 to stop,
     * and two frames later (102) the player drops to state 4.
     */
    private void updateWalk(int actorIdx) {
        // At the animation end the walk restarts toward any held or released direction, turning
        // first if needed; otherwise the player stands.
        ++this.actors[actorIdx].timers[1];
        if (this.actors[actorIdx].finished()) {
            this.actors[actorIdx].timers[1] = 0;
            setState(actorIdx, 4);
            if (GameCanvas.isHeld(16400) || GameCanvas.isReleased(16400)) {//向左
                if (this.actors[actorIdx].facing == 0) {
                    this.actors[actorIdx].setDir((byte)2);
                }
                setState(actorIdx, 0);
            } else if (GameCanvas.isHeld(32832) || GameCanvas.isReleased(32832)) {//向右
                if (this.actors[actorIdx].facing == 2) {
                    this.actors[actorIdx].setDir((byte)2);
                }
                setState(actorIdx, 0);
            }
        } else {
            // Holding the direction already faced upgrades the walk to a run.
            if (GameCanvas.isHeld(16400)) {
                if (this.actors[actorIdx].facing == 2) {
                    setState(actorIdx, 1);
                }
            } else if (GameCanvas.justPressed(16400)) {
                this.actors[actorIdx].timers[1] = 100;
            } else if (GameCanvas.isHeld(32832)) {
                if (this.actors[actorIdx].facing == 0) {
                    setState(actorIdx, 1);
                }
            } else if (GameCanvas.justPressed(32832)) {
                this.actors[actorIdx].timers[1] = 100;
            }
        }
        // Values 100 and 101 are stop frames without movement; at 102 the player stands.
        if (this.actors[actorIdx].timers[1] < 100) {
            this.battle.moveBy(actorIdx, 0, (this.actors[actorIdx].facing == 0) ? 5 : -5, 0);
        } else if (this.actors[actorIdx].timers[1] == 102) {
            setState(actorIdx, 4);
        }
        // When canMove(6, 0, 1) fails and canMove(1, 0, 2) passes the player stands, or with a
        // direction key turns around and enters drop state 19.
        if (!this.battle.canMove(actorIdx, 6, 0, 1) && this.battle.canMove(actorIdx, 1, 0, 2)) {
            setState(actorIdx, 4);
            if (GameCanvas.isHeld(32832) || GameCanvas.isReleased(32832)
            || GameCanvas.isReleased(16400) || GameCanvas.isHeld(16400)) {
                this.actors[actorIdx].setDir((byte)2);
                setState(actorIdx, 19);
            }
        }
    }

    /**
     * Left or right first turns a crouching player; pressing the direction already faced starts a
     * slide. Without a jump mask held it only checks the drop condition and returns.
     */
    private void updateCrouch(int actorIdx) {
        if (GameCanvas.isHeld(16400)) {
            if (this.actors[actorIdx].facing == 0) {
                this.actors[actorIdx].setDir((byte)2);
            }else {
            	setState(actorIdx, 3);
            }
            return;
        } else if (GameCanvas.isHeld(32832)) {
            if (this.actors[actorIdx].facing == 2) {
                this.actors[actorIdx].setDir((byte)2);
            } else {
                setState(actorIdx, 3);
            }
            return;
        } else if (!(GameCanvas.isHeld(4100) || GameCanvas.isHeld(2) || GameCanvas.isHeld(8))) {
            if (!this.battle.canMove(actorIdx, 6, 0, 1) && this.battle.canMove(actorIdx, 1, 0, 2)) {
                setState(actorIdx, 2);
                if (GameCanvas.isHeld(32832) && this.actors[actorIdx].facing == 0 
					|| GameCanvas.isReleased(32832) && this.actors[actorIdx].facing == 0 
					|| GameCanvas.isReleased(16400) && this.actors[actorIdx].facing == 2 
					|| GameCanvas.isHeld(16400) && this.actors[actorIdx].facing == 2 
					|| GameCanvas.isHeld(8448)) {
                    this.actors[actorIdx].setDir((byte)2);
                    setState(actorIdx, 19);
                }
            }
            return;
        }
        // With a jump mask held the full 55 px box is tried: if canMove(1, 0, 1) fails the player
        // stands, otherwise the 30 px crouch box comes back.
        this.actors[actorIdx].setHitBox(1, 1, 5, 0, 15, 55);
        boolean canMove = this.battle.canMove(actorIdx, 1, 0, 1);
        if (!canMove) {
            setState(actorIdx, 4);
            return;
        } else {
            this.actors[actorIdx].setHitBox(1, 1, 5, 25, 15, 30);
            return;
        }
    }

    /**
     * Moves 11 px per frame along facing and ends in crouch, at the animation end or when
     * canMove(6, 0, 1) fails, where a matching direction key turns into drop 19.
     */
    private void updateSlide(int actorIdx) {
    	this.battle.moveBy(actorIdx, 0, 
    		(this.actors[actorIdx].facing == 0) ? 11 : -11, 0);
        if (this.actors[actorIdx].finished()) {
            setState(actorIdx, 2);
        }
        if (!this.battle.canMove(actorIdx, 6, 0, 1)) {
            setState(actorIdx, 2);
            if (this.battle.canMove(actorIdx, 1, 0, 2)) {
                if (GameCanvas.isHeld(32832) && this.actors[actorIdx].facing == 0 
					|| GameCanvas.isReleased(32832) && this.actors[actorIdx].facing == 0 
					|| GameCanvas.isReleased(16400) && this.actors[actorIdx].facing == 2 
					|| GameCanvas.isHeld(16400) && this.actors[actorIdx].facing == 2) {
                    this.actors[actorIdx].setDir((byte)2);
                    setState(actorIdx, 19);
                }
            }
        }
    }

    /**
     * Checks in priority order: the edge drop, masks 2 and 8, 4100, directions (walk), 8448
     * (crouch), attack. Each jump sets velY to -1600 and dashSpeed to 8 toward the facing set just
     * before.
     */
    private void updateStand(int actorIdx) {
    	if (!this.battle.canMove(actorIdx, 6, 0, 1) && this.battle.canMove(actorIdx, 1, 0, 2) && (GameCanvas.isHeld(32832) && this.actors[actorIdx].facing == 0 || GameCanvas.isReleased(32832) && this.actors[actorIdx].facing == 0 || GameCanvas.isReleased(16400) && this.actors[actorIdx].facing == 2 || GameCanvas.isHeld(16400) && this.actors[actorIdx].facing == 2)) {
            setState(actorIdx, 19);
            this.actors[actorIdx].setDir((byte)2);
            return;
        }
        if (GameCanvas.isHeld(2)) {
            if (this.actors[actorIdx].facing == 0) {
                this.actors[actorIdx].setDir((byte)2);
            }
            this.actors[actorIdx].velY = -1600;
            setState(actorIdx, 14);
            this.dashSpeed = (this.actors[actorIdx].facing == 0) ? 8 : -8;
        } else if (GameCanvas.isHeld(8)) {
            if (this.actors[actorIdx].facing == 2) {
                this.actors[actorIdx].setDir((byte)2);
            }
            this.actors[actorIdx].velY = -1600;
            setState(actorIdx, 14);
            this.dashSpeed = (this.actors[actorIdx].facing == 0) ? 8 : -8;
        } else if (GameCanvas.isHeld(4100)) {
            this.actors[actorIdx].velY = -1600;
            setState(actorIdx, 14);
            this.dashSpeed = (this.actors[actorIdx].facing == 0) ? 8 : -8;
        } else if (GameCanvas.isHeld(16400) || GameCanvas.isReleased(16400)) {
            if (this.actors[actorIdx].facing == 0) {
                this.actors[actorIdx].setDir((byte)2);
            }
            setState(actorIdx, 0);
        } else if (GameCanvas.isHeld(32832) || GameCanvas.isReleased(32832)) {
            if (this.actors[actorIdx].facing == 2) {
                this.actors[actorIdx].setDir((byte)2);
            }
            setState(actorIdx, 0);
        } else if (GameCanvas.isHeld(8448)) {
            setState(actorIdx, 2);
        } else if (GameCanvas.isHeld(262176)) {
            setState(actorIdx, 6);
        }
        this.actors[actorIdx].animate();
    }

    /**
     * Same choices as updateStand, except that jump and direction masks also fire on release.
     */
    private void updateReady(int actorIdx) {
    	if (!this.battle.canMove(actorIdx, 6, 0, 1) && this.battle.canMove(actorIdx, 1, 0, 2) && (GameCanvas.isHeld(32832) && this.actors[actorIdx].facing == 0 || GameCanvas.isReleased(32832) && this.actors[actorIdx].facing == 0 || GameCanvas.isReleased(16400) && this.actors[actorIdx].facing == 2 || GameCanvas.isHeld(16400) && this.actors[actorIdx].facing == 2)) {
            setState(actorIdx, 19);
            this.actors[actorIdx].setDir((byte)2);
            return;
        }
        if (GameCanvas.isHeld(2) || GameCanvas.isReleased(2)) {
            if (this.actors[actorIdx].facing == 0) {
                this.actors[actorIdx].setDir((byte)2);
            }
            this.actors[actorIdx].velY = -1600;
            setState(actorIdx, 14);
            this.dashSpeed = (this.actors[actorIdx].facing == 0) ? 8 : -8;
        } else if (GameCanvas.isHeld(8) || GameCanvas.isReleased(8)) {
            if (this.actors[actorIdx].facing == 2) {
                this.actors[actorIdx].setDir((byte)2);
            }
            this.actors[actorIdx].velY = -1600;
            setState(actorIdx, 14);
            this.dashSpeed = (this.actors[actorIdx].facing == 0) ? 8 : -8;
        } else if (GameCanvas.isHeld(4100) || GameCanvas.isReleased(4100)) {
            this.actors[actorIdx].velY = -1600;
            setState(actorIdx, 14);
            this.dashSpeed = (this.actors[actorIdx].facing == 0) ? 8 : -8;
        } else if (GameCanvas.isHeld(16400) || GameCanvas.isReleased(16400)) {
            if (this.actors[actorIdx].facing == 0) {
                this.actors[actorIdx].setDir((byte)2);
            }
            setState(actorIdx, 0);
        } else if (GameCanvas.isHeld(32832) || GameCanvas.isReleased(32832)) {
            if (this.actors[actorIdx].facing == 2) {
                this.actors[actorIdx].setDir((byte)2);
            }
            setState(actorIdx, 0);
        } else if (GameCanvas.isHeld(8448)) {
            setState(actorIdx, 2);
        } else if (GameCanvas.isHeld(262176)) {
            setState(actorIdx, 6);
        }
        this.actors[actorIdx].animate();
    }

    /**
     * Stays put while animating until a held or released direction turns the player toward it and
     * starts a walk; down alone switches to crouch.
     */
    private void updateRecoil(int actorIdx) {
        this.actors[actorIdx].animate();
        if (!GameCanvas.isHeld(16400) && !GameCanvas.isReleased(16400)) {
            if (!GameCanvas.isHeld(32832) && !GameCanvas.isReleased(32832)) {
                if (GameCanvas.isHeld(8448)) {
                    setState(actorIdx, 2);
                }
                return;
            }
            if (this.actors[actorIdx].facing == 2) {
                this.actors[actorIdx].setDir((byte)2);
            }
            setState(actorIdx, 0);
            return;
        }
        if (this.actors[actorIdx].facing == 0) {
            this.actors[actorIdx].setDir((byte)2);
        }
        setState(actorIdx, 0);
    }

    /**
     * The sideways drift comes from dashSpeed set when the jump started. The vertical lift comes
     * from jumpTable by kind.
     */
    private void updateJump(int actorIdx) {
        this.battle.moveBy(actorIdx, 0, this.dashSpeed, 0);
        
        this.battle.moveBy(actorIdx, 0, 0, -jumpTable[this.actors[actorIdx].kind]);
        // At the animation end a failed ground test gives falling (17) and returns before the
        // ledge check; otherwise the player stands (4) and is still checked for a ledge.
        if (this.actors[actorIdx].finished()) {
            if (!this.battle.canMove(actorIdx, 3, 0, 1)) {
                setState(actorIdx, 17);
                return;
            } else {
                setState(actorIdx, 4);
            }
        }
        tryGrabLedge(actorIdx);
    }

    /**
     * At the animation end a skill queued by checkSkillInput takes over, else the player stands.
     * For kinds 3 and 5 the slash effect is turned to the player's facing.
     */
    private void updateAttack(int actorIdx) {
        if (this.actors[actorIdx].finished()) {
            if (this.pendingAction != -1) {
                setState(actorIdx, this.pendingAction);
            } else {
                setState(actorIdx, 4);
            }
        }
        if ((this.actors[actorIdx].kind == 3 || this.actors[actorIdx].kind == 5) 
			&& this.actors[actorIdx].facing != this.effects[1].facing) {
            this.effects[1].setDir((byte)2);
        }
    }

    /**
     * Chains into state 7 when its animation ends; for kinds 3 and 5 the slash effect is switched
     * on and turned to the player's facing.
     */
    private void updateLeftSkill(int actorIdx) {
        if (this.actors[actorIdx].finished()) {
            setState(actorIdx, 7);
        }
        if (this.actors[actorIdx].kind == 3 || this.actors[actorIdx].kind == 5) {
            this.effects[1].enabled = true;
            if (this.actors[actorIdx].facing != this.effects[1].facing) {
                this.effects[1].setDir((byte)2);
            }
        }
        if (this.actors[actorIdx].kind == 3 || this.actors[actorIdx].kind == 5) {
            this.effects[1].enabled = true;
            if (this.actors[actorIdx].facing != this.effects[1].facing) {
                this.effects[1].setDir((byte)2);
            }
        }
    }

    /**
     * Ends in standing and clears the queued skill; kinds 3 and 5 show the slash effect.
     */
    private void updateUpSkill(int actorIdx) {
        if (this.actors[actorIdx].finished()) {
            setState(actorIdx, 4);
            this.pendingAction = -1;
        }
        if (this.actors[actorIdx].kind == 3 || this.actors[actorIdx].kind == 5) {
            this.effects[1].enabled = true;
            if (this.actors[actorIdx].facing != this.effects[1].facing) {
                this.effects[1].setDir((byte)2);
            }
        }
    }

    /**
     * setState runs first because it clears transitionActive for this state; the opening fade from
     * step 0 is switched on only afterwards, and only when a closing fade left the screen black.
     */
    private void updateDownSkill(int actorIdx) {
        if (this.actors[actorIdx].finished()) {
            this.pendingAction = -1;
            setState(actorIdx, 4);
            if (this.screenBlack) {
                this.transitionActive = true;
                this.screenBlack = false;
            }
            this.transitionMode = 1; 
            this.transitionStep = 0;
        }
        if (this.actors[actorIdx].kind == 3 || this.actors[actorIdx].kind == 5) {
            this.effects[1].enabled = true;
            if (this.actors[actorIdx].facing != this.effects[1].facing) {
                this.effects[1].setDir((byte)2);
            }
        }
    }

    /**
     * Holds health at 0 and sinks 5 px per frame. At the animation end it counts the death and
     * puts the player back at the level start in falling state 17, live, with 60 health.
     */
    private void updateDeath(int actorIdx) {
        this.actors[actorIdx].attrs[2] = 0;
        this.actors[actorIdx].live = false;
        this.battle.moveBy(actorIdx, 0, 0, 5); 
        if (this.actors[actorIdx].finished()) {
        	++this.deathCount;
    	    this.actors[actorIdx].setPos(this.startX, this.startY);
            setState(actorIdx, 17);
	    	this.actors[actorIdx].attrs[2] = 60;
            this.actors[actorIdx].live = true;
        }
    }

    /**
     * Loses 1 health per frame until its animation ends, then goes to ready state 13; running out
     * of health meanwhile is caught by updateActor next frame.
     */
    private void updateDrained(int actorIdx) {
        --this.actors[actorIdx].attrs[2];
        if (this.actors[actorIdx].finished()) {
            setState(actorIdx, 13);
        }
    }

    /**
     * Jump starts the climb, and down cancels it to state 17 after a 5 px drop. While climbing,
     * the player moves by climbTable each frame. When the animation ends, the player steps down 4
     * px at a time until the probe finds ground, then enters state 2.
     */
    private void updateHang(int actorIdx) {
		if (!this.climbing) {
        	if (GameCanvas.isHeld(4100)) {
        		this.climbing = true;
	        } else if (GameCanvas.isHeld(8448)) {
                // Cancelling sets state 17 directly, so timers[1] is not reset, and stops the
                // drift.
                this.battle.moveBy(actorIdx, 0, 0, 5);
                this.actors[actorIdx].attrs[1]= 17;
                this.actors[actorIdx].playAnim(this.actors[actorIdx].attrs[1], 0);
                this.dashSpeed = 0;
            }
        }
        if (this.climbing) {
            if (this.actors[actorIdx].finished()) {
                this.climbing = false;
                while (!this.battle.probeWide(actorIdx, 3, 1, -1, 0, 1)) {
                    this.battle.moveBy(actorIdx, 0, 0, 4);
                }
                setState(actorIdx, 2);
            }
            // Applied even on the frame the climb ends, after the switch to state 2.
            this.battle.moveBy(actorIdx, 0, 0, climbTable[this.actors[actorIdx].kind * 2 + 1]);
            this.battle.moveBy(actorIdx, 0, 
            	(this.actors[actorIdx].facing == 0) ? climbTable[this.actors[actorIdx].kind*2] 
            	: -climbTable[this.actors[actorIdx].kind*2], 0);
        }
    }

    /**
     * Loses 1 health per frame like updateDrained, then goes to ready state 13.
     */
    private void updateStun(int actorIdx) {
        --this.actors[actorIdx].attrs[2];
        if (this.actors[actorIdx].finished()) {
            setState(actorIdx, 13);
        }
    }

    /**
     * Moves by the moveTable row for the current state and kind, mirrored for facing 2. On the
     * last frame setState has already switched to 4, so that frame reads the state-4 row.
     */
    private void updateRightSkill(int actorIdx) {
        if (this.actors[actorIdx].finished()) {
            this.pendingAction = -1;
            setState(actorIdx, 4);
        }
        if (this.actors[actorIdx].kind == 3 || this.actors[actorIdx].kind == 5) {
            this.effects[1].enabled = true;
        }
        this.battle.moveBy(actorIdx, 0, 
        	(this.actors[actorIdx].facing == 0) ? moveTable[this.actors[actorIdx].attrs[1]][this.actors[actorIdx].kind][0] 
        	: -moveTable[this.actors[actorIdx].attrs[1]][this.actors[actorIdx].kind][0], 
        	moveTable[this.actors[actorIdx].attrs[1]][this.actors[actorIdx].kind][1]);
    }

    /**
     * velY is in 1/256 px: each frame adds 800 while below 16000, then moves velY / 256 px. A velY
     * of -1600, as a jump sets, gives -800 / 256 = -3 px on the first frame; near the cap each
     * frame moves about 62 px. moveBy reporting true zeroes velY, and the wide probe finding
     * ground stops drift and stands once the animation is done.
     */
    private void updateFall(int actorIdx) {
        if (this.actors[actorIdx].timers[1] == 0) {
            this.actors[actorIdx].finished();
        }
        ++this.actors[actorIdx].timers[1];
        if (this.actors[actorIdx].velY < 16000) {
            this.actors[actorIdx].velY += 800;
        }
       if (this.battle.moveBy(actorIdx, 0, 0, this.actors[actorIdx].velY / 256)) {
            this.actors[actorIdx].velY = 0;
        }
        this.battle.moveBy(actorIdx, 0, this.dashSpeed, 0);
        if (this.battle.probeWide(actorIdx, 3, 2, 2, 0, 1)) {
            this.dashSpeed = 0;
            if (this.actors[actorIdx].finished()) {
                setState(actorIdx, 4);
            }
        }
        tryGrabLedge(actorIdx);
    }

    private void updateDrop(int actorIdx) {
    	this.battle.moveBy(actorIdx, 0, (this.actors[actorIdx].facing == 0) 
    		? dropTable[this.actors[actorIdx].kind * 2] 
    		: -dropTable[this.actors[actorIdx].kind * 2], 0);
    	this.battle.moveBy(actorIdx, 0, 0, dropTable[this.actors[actorIdx].kind * 2 + 1]);
    	this.battle.moveBy(actorIdx, 0, (this.actors[actorIdx].facing == 0) 
    		? -dropTable[this.actors[actorIdx].kind * 2] 
    		: dropTable[this.actors[actorIdx].kind * 2], 0);
        // Only the final frame checks for a ledge to grab.
        if (this.actors[actorIdx].finished()) {
        	tryGrabLedge(actorIdx);
        }
    }

    /**
     * Moves 11 px per frame. At the animation end it keeps running toward any held or released
     * direction, turning if needed, else stands. Attack, or actor 1 inside the player's probe,
     * switches to right skill 12.
     */
    private void updateRun(int actorIdx) {
        if (this.actors[actorIdx].finished()) {
            setState(actorIdx, 4);
            if (!GameCanvas.isHeld(16400) && !GameCanvas.isReleased(16400)) {
                if (GameCanvas.isHeld(32832) || GameCanvas.isReleased(32832)) {
                    if (this.actors[actorIdx].facing == 2) {
                        this.actors[actorIdx].setDir((byte)2);
                    }
                    setState(actorIdx, 1);
                }
            } else {
                if (this.actors[actorIdx].facing == 0) {
                    this.actors[actorIdx].setDir((byte)2);
                }
                setState(actorIdx, 1);
            }
        }
        this.battle.moveBy(actorIdx, 0, (this.actors[actorIdx].facing == 0) ? 11 : -11, 0);
        if (GameCanvas.isHeld(262176) || findTarget(1) != -1) {
            setState(actorIdx, 12);
        }
        if (!this.battle.canMove(actorIdx, 6, 0, 1)) {
            setState(actorIdx, 4);
            if (this.battle.canMove(actorIdx, 1, 0, 2) && (GameCanvas.isHeld(32832) && this.actors[actorIdx].facing == 0 
					|| GameCanvas.isReleased(32832) && this.actors[actorIdx].facing == 0 
					|| GameCanvas.isReleased(16400) && this.actors[actorIdx].facing == 2 
					|| GameCanvas.isHeld(16400) && this.actors[actorIdx].facing == 2)) {
                this.actors[actorIdx].setDir((byte)2);
                setState(actorIdx, 19);
            }
        }
    }

    // 碰到台阶时向上攀爬，超过60步则改为击退
    private void tryGrabLedge(int actorIdx) {
        // When canMove(4, 0, 2) passes the actor tries a 16 px move along facing; if moveBy
        // reports true it is lifted 15 px and then lowered 1 px at a time until canMove(5, 0, 2)
        // passes, giving hang state 18, or jump state 14 after 60 steps.
        if (this.battle.canMove(actorIdx, 4, 0, 2)) {
            if (this.actors[actorIdx].facing == 0) {
                if (this.battle.moveBy(actorIdx, 0, 16, 0)) {
                    this.battle.moveBy(actorIdx, 0, 0, -15);
                    int steps = 0;
                    while (!this.battle.canMove(actorIdx, 5, 0, 2)) {
                        this.battle.moveBy(actorIdx, 0, 0, 1);
                        if (++steps > 60) {
                            setState(actorIdx, 14);
                            return;
                        }
                    }
                    setState(actorIdx, 18);
                    return;
                }
            } else if (this.battle.moveBy(actorIdx, 0, -16, 0)) {
                this.battle.moveBy(actorIdx, 0, 0, -15);
                int steps = 0;
                while (!this.battle.canMove(actorIdx, 5, 0, 2)) {
                    this.actors[actorIdx].move(0, 1);
                    if (++steps > 60) {
                        setState(actorIdx, 14);
                        return;
                    }
                }
                setState(actorIdx, 18);
            }
        }
    }

    // 自由视角时按键移动镜头，否则跟随主角
    private void updateCamera() {
        // In free-camera mode each released direction scrolls 8 px. Otherwise the target is 40 px
        // ahead of the player, and each frame closes a sixth of the horizontal gap and half the
        // vertical one with integer division: a 60 px gap moves 10 px, and gaps under 6 px leave x
        // still.
        if (freeCamera) {
            if (GameCanvas.isReleased(4100)) {
                this.battle.scrollCamera(0, 0, 0, -8);
            }
            if (GameCanvas.isReleased(8448)) {
                this.battle.scrollCamera(0, 0, 0, 8);
            }
            if (GameCanvas.isReleased(16400)) {
                this.battle.scrollCamera(0, 0, -8, 0);
            }
            if (GameCanvas.isReleased(32832)) {
                this.battle.scrollCamera(0, 0, 8, 0);
                return;
            }
        } else {
            int dx;
            if (this.actors[this.playerIndex].facing == 0) {
                dx = this.actors[this.playerIndex].centerX() + 40 - (this.cameras[0].x + (this.cameras[0].width >> 1));
            } else {
                dx = this.actors[this.playerIndex].centerX() - 40 - (this.cameras[0].x + (this.cameras[0].width >> 1));
            }
            int dy = this.actors[this.playerIndex].centerY() - (this.cameras[0].y + (this.cameras[0].height >> 1));
            this.battle.scrollCamera(0, 0, dx / 6, dy / 2);
        }
    }


    /**
     * Disabled actors are skipped entirely. Skill input is read here once per enabled actor, so a
     * skill can be queued only while one of actors 1 to 3 is enabled.
     */
    private void updateEnemy(int actorIdx) {
    	if (!this.actors[actorIdx].enabled) {
    		return;
    	}   
    	
        checkSkillInput();
        switch (this.actors[actorIdx].attrs[1]) {
        case 0:
            // Actor 1 moves 6 px when facing the same way as the player, else 4 px and only on
            // even ticks; others always move 6.
            int speed = 0;
			if (actorIdx == 1) {
                speed = (this.actors[this.playerIndex].facing == this.actors[actorIdx].facing) ? 6 : 4;
			}else {
				speed = 6;
		    }
            if (GameCanvas.ticks % (speed == 4 ? 2 : 1) == 0) {
	            tryMove(actorIdx, speed);
            }
			// Touching the player in states 0, 1 or 5 turns the player into state 7, puts this
			// actor in state 4 and marks it dead with health -1.
			if (Actor.collide(this.actors[actorIdx], 1, this.actors[this.playerIndex], 1)) {
                this.actors[this.playerIndex].setDir((byte)2);
                setState(this.playerIndex, 7);
                setState(actorIdx, 4);
                this.actors[actorIdx].live = false;
                this.actors[actorIdx].attrs[2] = -1;
                return;
            }
            break;
            
        case 1:
            updateCooldown(actorIdx);
			if (Actor.collide(this.actors[actorIdx], 1, this.actors[this.playerIndex], 1)) {
                this.actors[this.playerIndex].setDir((byte)2);
                setState(this.playerIndex, 7);
                setState(actorIdx, 4);
                this.actors[actorIdx].live = false;
                this.actors[actorIdx].attrs[2] = -1;
                return;
            }
            break;
            
        case 6:
            updateKnockback(actorIdx);
            break;
            
        case 3:
            updateHit(actorIdx);
            return;
            
        case 2:
            updateGrab(actorIdx);
            return;
            
        case 4:
            updateSwing(actorIdx);
            return;
            
        case 5:
            updateSearch(actorIdx);
			if (Actor.collide(this.actors[actorIdx], 1, this.actors[this.playerIndex], 1)) {
                this.actors[this.playerIndex].setDir((byte)2);
                setState(this.playerIndex, 7);
                setState(actorIdx, 4);
                this.actors[actorIdx].live = false;
                this.actors[actorIdx].attrs[2] = -1;
                return;
            }
            break;
    	}
    }
    
    /**
     * timers[0] counts airborne frames and is not reset by setState: 10 px up for the first three,
     * 10 px down after, drifting 9 px sideways while off the ground. Landing after more than nine
     * frames sets health to -1 on the first landed frame. On the ground timers[1] counts frames: a
     * dead actor is disabled at 20, a living one returns to state 5 at 13, and timers[0] is zeroed
     * either way.
     */
    private void updateKnockback(int actorIdx) {
        ++this.actors[actorIdx].timers[0];
        this.battle.moveBy(actorIdx, 0, 0, 
        	(this.actors[actorIdx].timers[0] < 4) ? -10 : 10);
	    if (this.battle.probeWide(actorIdx, 3, 2, 2, 0, 1)) {
            if (this.actors[actorIdx].timers[0] > 9) {
            	if (this.actors[actorIdx].timers[1] == 0) {
                    
        	        this.actors[actorIdx].attrs[2] = -1;
	            }
            }
            if (this.actors[actorIdx].finished()) {
            	this.actors[actorIdx].live = true;
            }
            ++this.actors[actorIdx].timers[1];
            if (this.actors[actorIdx].attrs[2] < 0) {
                this.actors[actorIdx].live = false;
                if (this.actors[actorIdx].timers[1] == 20) {
        			this.actors[actorIdx].enabled = false;
                	setState(actorIdx, 5);
                	this.actors[actorIdx].timers[0] = 0;
                }
            } else if (this.actors[actorIdx].timers[1] == 13) {
                setState(actorIdx, 5);
            	this.actors[actorIdx].timers[0] = 0;
            }
        } else {
            this.battle.moveBy(actorIdx, 0, 9 * knockDir, 0);
        }
    }
    
    /**
     * Holds the player for two finished animation cycles counted in timers[1], then sends this
     * actor to state 5 and the player to 13. Within a cycle a passing probe drains the player
     * (state 9) unless recoiling, and actors other than 2 move by attackTable and drag the player
     * the same distance; a falling player ends the grab.
     */
    private void updateGrab(int actorIdx) {
        if (this.actors[actorIdx].kind == 1) {
            playSound(2);
        }
        if (this.actors[actorIdx].timers[1] < 2) {
            if (this.actors[actorIdx].finished()) {
            	++this.actors[actorIdx].timers[1];
                if (this.battle.probe(this.playerIndex, 1, actorIdx, 7, -1)) {
                    this.actors[actorIdx].playAnim(2, 0);
                    if(this.actors[actorIdx].attrs[1] == 9) {
                    	setState(actorIdx, 5);
                    	return;
                    }
                } else {
                    setState(this.playerIndex, 13);
                }
                return;
            } else {
            	if (this.battle.probe(this.playerIndex, 1, actorIdx, 7, -1)) {
	            	if (this.actors[this.playerIndex].attrs[1] != 5) {
                        setState(this.playerIndex, 9);
                    }
                }
            }
            if (actorIdx != 2) {
            	this.battle.moveBy(actorIdx, 0, 
            		(this.actors[actorIdx].facing == 0) ? attackTable[this.actors[actorIdx].attrs[1]][this.actors[actorIdx].kind][0] 
            		: -attackTable[this.actors[actorIdx].attrs[1]][this.actors[actorIdx].kind][0], 
            		attackTable[this.actors[actorIdx].attrs[1]][this.actors[actorIdx].kind][1]);
                this.battle.moveBy(this.playerIndex, 0, 
                	(this.actors[this.playerIndex].facing != 0) ? attackTable[this.actors[actorIdx].attrs[1]][this.actors[actorIdx].kind][0]
                	: -attackTable[this.actors[actorIdx].attrs[1]][this.actors[actorIdx].kind][0], 0);
                if (this.actors[this.playerIndex].attrs[1] == 17) {
                    setState(actorIdx, 5);
                    return;
                }
            }
        } else {
            setState(actorIdx, 5);
            setState(this.playerIndex, 13);
        }
    }
	/**
	 * Animates, then: a player in an attack or skill state whose probe reaches this actor sends it
	 * to hit state 3; if it is on screen, faces the player and its own probe reaches, it enters
	 * state 5. Otherwise it walks speed px, turning when canMove(6, 0, 1) fails or moveBy reports
	 * true, and is pushed 4 px down.
	 */
	private void tryMove(int actorIdx, int speed) {
        this.actors[actorIdx].animate();
	    if (this.battle.probe(this.playerIndex, 7, actorIdx, 1, -1)) {
	        switch (this.actors[this.playerIndex].attrs[1]) {
	        case 6:
			case 7:
			case 12:
			case 15:
			case 16:
                setState(actorIdx, 3);
                return;
			default:
		        break;
	        }
		}
        if (isNear(actorIdx) && isFacing(actorIdx) 
        	&& this.battle.probe(actorIdx, 7, this.playerIndex, 1, -1)) {
            setState(actorIdx, 5);
            return;
        } else {
            if (!this.battle.canMove(actorIdx, 6, 0, 1) 
            || this.battle.moveBy(actorIdx, 0, 
            	(this.actors[actorIdx].facing == 0) ? speed : -speed, 0)) {
                this.actors[actorIdx].setDir((byte)2);
            }
            this.battle.moveBy(actorIdx, 0, 0, 4);
        }
    }
	
	/**
	 * Moves by attackTable each frame and counts finished cycles in timers[1]; a living actor
	 * returns to state 5 after five. A dead one (health below 0) toggles enabled at each cycle end
	 * and is set to state 5, disabled, when the count reaches 20.
	 */
	private void updateSwing(int actorIdx) {
		if (this.actors[actorIdx].finished()) {
	        ++this.actors[actorIdx].timers[1];
            if (this.actors[actorIdx].attrs[2] < 0) {
                this.actors[actorIdx].enabled = !this.actors[actorIdx].enabled;
                this.actors[actorIdx].live = false;
        		if (this.actors[actorIdx].timers[1] == 20) {
	                this.actors[actorIdx].enabled = false;
        	    	setState(actorIdx, 5);
                }
	        } else if (this.actors[actorIdx].timers[1] == 5) {
    	        setState(actorIdx, 5);
        	}
		}
	    this.battle.moveBy(actorIdx, 0, 
			(this.actors[actorIdx].facing == 0) ? attackTable[this.actors[actorIdx].attrs[1]][this.actors[actorIdx].kind][0] 
			: -attackTable[this.actors[actorIdx].attrs[1]][this.actors[actorIdx].kind][0], 
			attackTable[this.actors[actorIdx].attrs[1]][this.actors[actorIdx].kind][1]);
	}

	/**
	 * A player in state 7, 12, 15 or 16 sends this actor to hit state 3. Otherwise every third
	 * frame it returns to state 5, unless the player is attacking (6), and restarts the count.
	 */
	private void updateCooldown(int actorIdx) {
        switch (this.actors[this.playerIndex].attrs[1]) {
        case 7:
		case 12:
		case 15:
		case 16:
            setState(actorIdx, 3);
            break;
		default:
		    ++this.actors[actorIdx].timers[1];
            if (this.actors[actorIdx].timers[1] >= 3) {
            	if (this.actors[this.playerIndex].attrs[1] != 6) {
            	    setState(actorIdx, 5);
                }
                this.actors[actorIdx].timers[1] = 0;
            }
		    break;
        }
    }

    /**
     * timers[1] counts to 5. On screen and facing the player, it switches to state 1 when the
     * probe reaches it during a player attack on ticks % 10 above 5, or while the player jumps,
     * falls or hangs. Every fifth frame it grabs (state 2) if its probe reaches the player,
     * otherwise walks; off screen or not facing it just walks after five frames. A reaching player
     * attack or skill always ends in hit state 3.
     */
    private void updateSearch(int actorIdx) {
        ++this.actors[actorIdx].timers[1];
        if (isNear(actorIdx) && isFacing(actorIdx)) {
            switch (this.actors[this.playerIndex].attrs[1]) {
            case 6:
                if (GameCanvas.ticks % 10 > 5) {
			        	if (this.battle.probe(this.playerIndex, 7, actorIdx, 1, -1)) {
                        setState(actorIdx, 1);
                        return;
                    }
                }
                break;
			case 14:
			case 17:
            case 18:
			    if (this.battle.probe(this.playerIndex, 7, actorIdx, 1, -1)) {
                    setState(actorIdx, 1);
                }
			    return;
			default:
		        break;
            }
            if (this.actors[actorIdx].timers[1] == 5) {
                this.actors[actorIdx].timers[1] = 0;
                if (this.battle.probe(this.playerIndex, 1, actorIdx, 7, -1)) {
                    setState(actorIdx, 2);
                    // Same facing means the player has its back to this actor: drained state 9;
                    // facing each other gives recoil 5.
                    if (this.actors[this.playerIndex].facing 
            			== this.actors[actorIdx].facing) {
                        setState(this.playerIndex, 9);
                    } else {
                        setState(this.playerIndex, 5);
                    }
                } else {
                    setState(actorIdx, 0);
                }
            }
        } else if (this.actors[actorIdx].timers[1] == 5) {
            this.actors[actorIdx].timers[1] = 0;
            setState(actorIdx, 0);
        }
        if (this.battle.probe(this.playerIndex, 7, actorIdx, 1, -1)) {
        	switch (this.actors[this.playerIndex].attrs[1]) {
            case 6:
			case 7:
			case 12:
			case 15:
			case 16:
                setState(actorIdx, 3);
				break;
			default:
		        break;
	        }
		}
    }

	/**
	 * Shows the slash and blood effects on this actor and plays sound 1 every frame in state 3;
	 * actor 2 loses 1 health per frame, others 2. Once the player leaves its attack and skill
	 * states, a weak actor (below 20) turns to face the same way as the player, and actor 2 goes
	 * to state 4, others to knockback 6. An actor at x 120 with the player at 100 gets knockDir 1.
	 */
	private void updateHit(int actorIdx) {
        this.effects[1].enabled = true;
        playSound(1);
		this.hitEffect = true;
	    this.hitIndex = actorIdx;
        if ((GameCanvas.ticks & 1) == 1) {
    	    this.actors[actorIdx].finished();
        }
		this.battle.probe(this.playerIndex, 7, actorIdx, 1, -1);
		if (actorIdx == 2) {
	        --this.actors[actorIdx].attrs[2];
	    }else {
			this.actors[actorIdx].attrs[2] -= 2;
		}
	    switch (this.actors[this.playerIndex].attrs[1]) {
        case 6:
		case 7:
		case 12:
		case 15:
		case 16:
            break;
		default:
	    	if (this.actors[actorIdx].attrs[2] < 20) {
                if (this.actors[actorIdx].facing != this.actors[this.playerIndex].facing) {
                    this.actors[actorIdx].setDir((byte)2);
            	}
		    }
		    if (actorIdx == 2) {
                setState(actorIdx, 4);
            }else {
				setState(actorIdx, 6);
            }
            this.knockDir = (this.actors[actorIdx].x - this.actors[this.playerIndex].x > 0) ? 1 : -1;
		    break;
	    }        
    }

	
    /**
     * True when the player is within 40 px vertically and on the side the actor faces: positive x
     * for facing 0, negative x otherwise.
     */
    private boolean isFacing(int actorIdx) {
        if (this.actors[actorIdx].facing 
        	== 0) {
            if (Math.abs(this.actors[actorIdx].y - this.actors[this.playerIndex].y) < 40 && this.actors[actorIdx].x - this.actors[this.playerIndex].x < 0) {
                return true;
            }
            return false;
        } else if (Math.abs(this.actors[actorIdx].y - this.actors[this.playerIndex].y) < 40 && this.actors[actorIdx].x - this.actors[this.playerIndex].x > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when the actor's centre is less than half a screen from the camera centre on both axes.
     */
    private boolean isNear(int actorIdx) {
        if (Math.abs(this.actors[actorIdx].centerX() - this.cameras[0].centerX()) 
        	< GameCanvas.width >> 1 && Math.abs(this.actors[actorIdx].centerY() - this.cameras[0].centerY()) 
        	< GameCanvas.height >> 1) {
            return true;
        }
        return false;
    }

	/**
	 * Player bar: one pixel per health point from x 41 on two rows, flashing white on odd ticks at
	 * 20 or less. Each actor 1 to 3 that is on screen, enabled and inside the player's probe draws
	 * its bar in the bottom-right corner, all at the same spot, with coin frame 1 for actor 2.
	 */
	private void paintHud(Graphics g) {
        int healthBar = (this.actors[this.playerIndex].attrs[2] > 0) ? this.actors[this.playerIndex].attrs[2] : 0;
        this.statusBar.draw(g, 0, 0, 0);
        g.setColor((healthBar > 20) ? 0xFF0000 : 
		(GameCanvas.ticks % 2 == 0) ? 0xFF0000 : 0xFFFFFF);
	    g.drawLine(41, 12, 41 + healthBar, 12);
    	g.setColor((healthBar > 20) ? 0xCE0000 :
		(GameCanvas.ticks % 2 == 0) ? 0xFF0000 : 0xFFFFFC);
    	g.drawLine(41, 13, 41 + healthBar, 13);
		g.drawLine(41, 12, 41, 13);
		for (int i = 1; i < 4; ++i) {
            int healthValue = (this.actors[i].attrs[2] > 0) ? this.actors[i].attrs[2] : 0;
			if (isNear(i) && this.actors[i].enabled && 
			findTarget(i) != -1) {
	            int posX = GameCanvas.width - this.hudIcons[0].frameWidth(0);
			    int posY = GameCanvas.height - this.hudIcons[0].frameHeight(0);
	    	    this.hudIcons[0].draw(g, 0, posX, posY);
				this.hudIcons[1].draw(g, (i == 2) ? 1 : 0, posX + 66, posY + 3);
            	g.setColor((healthValue > 20) ? 0xFF0000 :
				(GameCanvas.ticks % 2 == 0) ? 0xFF0000 : 0xFFFFFF);
        	    g.drawLine(posX + 5, posY + 19, posX + 5 + healthValue, posY + 19);
            	g.setColor((healthValue > 20) ? 0xCE0000 :
				(GameCanvas.ticks % 2 == 0) ? 0xFF0000 : 0xFFFFFC);
            	g.drawLine(posX + 5, posY + 20, posX + 5 + healthValue, posY + 20);
				g.drawLine(posX +5, posY + 19, posX + 6, posY + 20);
            }
		}
		if (this.skillReady) {
            this.numberSprite.draw(g, 4, 43, 20);
        }
        if (this.pendingAction != -1) {
            this.numberSprite.draw(g, 
				(this.pendingAction ==	 7) ? 7 : 
				(this.pendingAction == 15) ? 3 : 
				(this.pendingAction == 12) ? 5 : 
				1, 61, 20);
		}
    }

    /**
     * For the player, crouch and slide (2, 3) get a 30 px box starting 25 px down and return
     * early; every other state gets the 55 px box and clears the free camera. State 15 with any
     * actor 1 to 3 in the player's probe starts a closing fade, 15 without one leaves the fade
     * flag alone, and all other states stop a running fade.
     */
    private void setState(int actorIdx, int state) {
        this.actors[actorIdx].timers[1] = 0;
        this.actors[actorIdx].attrs[1] = state;
        this.actors[actorIdx].playAnim(state, 0);
        if (actorIdx == this.playerIndex && (state == 2 || state == 3)) {
            this.actors[actorIdx].setHitBox(1, 1, 5, 25, 15, 30);
			return;
        } else if (actorIdx == this.playerIndex) {
			freeCamera = false;
            this.actors[actorIdx].setHitBox(1, 1, 5, 0, 15, 55);
		    if (state == 15) {
                if (findTarget(1) != -1 || findTarget(2) != -1 || findTarget(3) != -1) {
                    this.transitionActive = true;
                    this.transitionMode = 2; 
                    return;
                }
            } else {
                this.transitionActive = false;
            }
        }
    }

    /**
     * Keeps the slash effect at x + 42 when the player faces 0, x - 32 otherwise, 11 px up; at its
     * animation end it is switched off and rewound.
     */
    private void updateSlash() {
    	this.effects[1].setPos(this.actors[this.playerIndex].x + ((this.actors[this.playerIndex].facing == 0) ? 42 : -32), this.actors[this.playerIndex].y - 11);
	    if (this.effects[1].finished()) {
            this.effects[1].enabled = false;
            this.effects[1].playAnim(0, 0);
        }
    }

    /**
     * Arcs age first: a positive x is negated and anything else is removed. Each particle then
     * moves 30 px left and 40 px down, and at y 148 or more becomes an arc at its x and y 144 plus
     * Gfx.randomInt(3, 10). Four new particles join each frame at x 0 to 284, y 0 to 20; one
     * starting at y 10 turns into an arc on its fourth update (50, 90, 130, 170).
     */
    private void updateSmoke() {
        for (int i = this.arcX.length - 1; i >= 0; --i) {
            if (this.arcX[i] > 0) {
                this.arcX[i] = -this.arcX[i];
            } else {
                this.arcX = Gfx.resize(this.arcX, i, -1);
                this.arcY = Gfx.resize(this.arcY, i, -1);
            }
        }
        for (int i = this.smokeX.length - 1; i >= 0; --i) {
            this.smokeX[i] -= 30;
            this.smokeY[i] += 40;
            if (this.smokeY[i] >= 148) {
                int count = this.arcX.length;
                this.arcX = Gfx.resize(this.arcX, count, 1);
                this.arcY = Gfx.resize(this.arcY, count, 1);
                this.arcX[count] = this.smokeX[i];
                this.arcY[count] = 144 + Gfx.randomInt(3, 10);
                this.smokeX = Gfx.resize(this.smokeX, i, -1);
                this.smokeY = Gfx.resize(this.smokeY, i, -1);
            }
        }
        int count = this.smokeX.length;
        this.smokeX = Gfx.resize(this.smokeX, count, 4);
        this.smokeY = Gfx.resize(this.smokeY, count, 4);
        for (int i = 0; i < 4; ++i) {
            this.smokeX[count + i] = Gfx.randomInt(0, 284);
            this.smokeY[count + i] = Gfx.randomInt(0, 20);
        }
    }
    
    /**
     * Particles are short lines rising 5 px to the right, drawn 30 px below their stored y and not
     * shifted by the camera. Arcs are 3 by 2 on their first update and 5 by 2 on their second,
     * moved left 1 or 2 px to stay centred, and placed vertically relative to the camera.
     */
    private void paintSmoke(Graphics g) {
        g.setColor(0xA09DBA);
        for (int i = this.smokeX.length - 1; i >= 0; --i) {
            g.drawLine(GameCanvas.offsetX + this.smokeX[i],
				GameCanvas.offsetY + 30 + this.smokeY[i],
				GameCanvas.offsetX + this.smokeX[i] + 5, 
				GameCanvas.offsetY + 30 + this.smokeY[i] - 5);
        }
        for (int i = this.arcX.length - 1; i >= 0; --i) {
            int posX = 0;
			int offset = 0;
            if (this.arcX[i] > 0) {
				posX = this.arcX[i];
				offset = 1;
			} else {
				posX = -this.arcX[i];
				offset = 2;
			}
            g.drawArc(GameCanvas.offsetX + (posX - offset),
				GameCanvas.offsetY + 100 - this.cameras[0].y + this.arcY[i], 
				(this.arcX[i] > 0) ? 3 : 5, 
				2, 0, 360);
        }
    }

    /**
     * Two half-screen black bars, each step an eighth of half the screen height: 13 px on a 208 px
     * screen. Opening modes slide the bars out by step * 13 and stop at step 8; closing modes
     * start 8 steps out, slide in, and after step 9 stop and leave the screen black. The step
     * advances once per paint and resets whenever no fade runs.
     */
    private void paintFade(Graphics g) {
        if (this.transitionActive) {
            GameCanvas.clipScreen();
            g.setColor(0);
            switch (this.transitionMode) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 9:
                g.fillRect(0, -(this.transitionStep * ((GameCanvas.height >> 1) >> 3)), 
					GameCanvas.width, GameCanvas.height >> 1);
                g.fillRect(0, (GameCanvas.height >> 1) + 
					this.transitionStep * ((GameCanvas.height >> 1) >> 3), 
					GameCanvas.width, GameCanvas.height >> 1);
                if ((this.transitionStep << 1) >= 16) {
                    this.transitionActive = false;
                }
                break;
            case 2:
            case 4:
            case 6:
            case 8:
            case 10:
                g.fillRect(0, -((8 - this.transitionStep) * ((GameCanvas.height >> 1) >> 3)), 
					GameCanvas.width, GameCanvas.height >> 1);
                g.fillRect(0, (GameCanvas.height >> 1) + ((8 - this.transitionStep) * ((GameCanvas.height >> 1) >> 3)), 
				GameCanvas.width, GameCanvas.height >> 1);
                if ((this.transitionStep << 1) > 16) {
                    this.transitionActive = false;
                    this.screenBlack = true;
                    Gfx.log("curTransitionTimer = " + this.transitionStep);
                }
                break;
            }
            ++this.transitionStep;
        } else {
            this.transitionStep = 0;
        }
        if (this.screenBlack) {
            GameCanvas.fillScreen(0);
        }
    }
    
	/**
	 * Plays the 10 blood frames once, one per paint, at the hit actor's position offset by (-11,
	 * -9).
	 */
	private void paintHit(Graphics g, int actorIdx) {
        if (this.hitEffect) {
            this.hitSprite.draw(g, this.hitFrame % 10, 
				this.actors[actorIdx].x - this.cameras[0].x - 11, 
				this.actors[actorIdx].y - this.cameras[0].y - 9);
            this.hitFrame = (this.hitFrame + 1) % 10;
            if (this.hitFrame == 0) {
                this.hitEffect = false;
            }
        }
    }

	/**
	 * A resting coin waits for the player's touch, then records its y in attrs[0] and jumps 96 px
	 * up and left; a moving coin travels 10 px right and down per frame. Starting 96 px above a
	 * recorded y of 200, it reaches 204 after ten moves and ends on the eleventh frame with sound
	 * 0 and animation 1. Touching the player on the way drains the player (state 9) and removes
	 * the coin.
	 */
	private void updateCoins() {
		if (this.stageTable[this.levelIndex] == 0) {
    		return;
    	}
	    for (int i = coins.length-1; i >= 0; --i) {
			if (!this.coins[i].visible || !coins[i].live) {
				continue;
			}
			if (this.coins[i].enabled) {
			    if (this.coins[i].y >= this.coins[i].attrs[0]) {					
			    	this.playSound(0);		
    	        	this.coins[i].playAnim(1, 0);
					this.coins[i].live = false;
	                this.coins[i].attrs[1] = 0; 
           		} else {
    	        	this.coins[i].attrs[1] = 2;
					this.coins[i].move(8 + this.coins[i].attrs[1],8 + this.coins[i].attrs[1]);
					if (Actor.collide(this.actors[this.playerIndex], 1, this.coins[i], 1)) {
						this.setState(this.playerIndex, 9);
						this.coins[i].live = false;
						this.coins[i].enabled=false;
						this.coins[i].attrs[1] = 0; 
					}
				}
			} else {
				if (Actor.collide(this.actors[this.playerIndex], 1, this.coins[i], 1)) {
			        this.coins[i].enabled = true;
        		    this.coins[i].attrs[0] = this.coins[i].y;
					this.coins[i].setPos(this.coins[i].x - 96, this.coins[i].y - 96);
				}
			}
    	}
    }

    private void updateDoors() {
        for (int i = this.doors.length - 1; i >= 0; --i) {
            // A visible door is enabled once actor 1 is off screen and the door lies inside the
            // view with an 8 px margin: for a 208 px tall view and a 64 px door the centres must
            // be under 64 px apart vertically.
            if (!isNear(1) 
				&& this.doors[i].visible 
				&& Math.abs(this.doors[i].centerY() - this.cameras[0].centerY()) 
				< this.cameras[0].height - this.doors[i].height - 16 >> 1 
				&& Math.abs(this.doors[i].centerX() - this.cameras[0].centerX()) 
				< this.cameras[0].width - this.doors[i].width - 16 >> 1 ) {
                this.doors[i].enabled = true;
            }
			// The door test is 15 px narrower than the two widths. A match records the door's
			// screen position for the key icon and stops the loop, so a lower-index door cannot
			// clear atDoor again.
			if (this.doors[i].enabled 
				&& Math.abs(this.doors[i].centerX() - this.actors[this.playerIndex].centerX()) 
				< (this.doors[i].width + this.actors[this.playerIndex].width >> 1) - 15 
				&& Math.abs(this.doors[i].centerY() - this.actors[this.playerIndex].centerY()) 
				< this.doors[i].height + this.actors[this.playerIndex].height >> 1) {
				this.atDoor =true;
                this.keyIconX = this.doors[i].x - this.cameras[0].x;
                this.keyIconY = this.doors[i].y - this.cameras[0].y;
				return;
			}
            else {
            	this.atDoor = false;
            }
    	    // Enabled doors away from the exitOffsets spot count frames: at 3 actor 1 comes out of
    	    // the door, and at 6 the door is retired.
    	    if (this.doors[i].enabled 
				&& (this.doors[i].x - exitOffsets[stageTable[this.levelIndex]][0] * 16 != 0 
				|| this.doors[i].y - exitOffsets[stageTable[this.levelIndex]][1] * 16 != 0) 
				) {//门框
			    this.doors[i].frame++;
	            switch (this.doors[i].frame) {
				case 6:
			    	// Non-zero levels always retire the door; level 0 keeps doors up to index
			    	// maxStage.
			    	if ( levelIndex != 0) {
                        this.doors[i].visible = false;
        	            this.doors[i].enabled = false;
                    } else {
                    	if ( i>maxStage) {
                    		this.doors[i].visible = false;
        	            	this.doors[i].enabled = false;
                    	}
                    }
		            break;
			    case 3:
				    // Rewinding to frame 0 and returning keeps the door waiting and skips the
				    // doors not yet scanned this frame.
				    if (isNear(1) || this.atDoor) {
	                    this.doors[i].frame = 0;
                        return;
                    }
        		    // Actor 1 is turned toward the player before it is placed at the door.
        		    if (this.actors[1].x - this.actors[this.playerIndex].x > 0) {
		        	    if ( this.actors[1].facing == 0) {
                            this.actors[1].setDir((byte)2);
                        }
                    }
	    	    	if (this.actors[1].x - this.actors[this.playerIndex].x < 0) {
		        	    if ( this.actors[1].facing == 2) {
				            this.actors[1].setDir((byte)2);
                    	}
                    }
                    this.setState(1, 5);
					this.actors[1].attrs[2] = 54;
                    this.actors[1].live = true;
					this.actors[1].setPos(this.doors[i].x, this.doors[i].y);
                    int count = 0;
		    	    // Overlapping the player, actor 2 or actor 3 at the door cancels the
		    	    // appearance.
		    	    if (Actor.collide(this.actors[this.playerIndex], 1, this.actors[1], 1)) {
            	        this.actors[1].live = false;
                        this.actors[1].enabled = false;
            	        break;
                    }
		    	    if (Actor.collide(this.actors[2], 1, this.actors[1], 1)) {
            	        this.actors[1].live = false;
                        this.actors[1].enabled = false;
            	        break;
                    }
		    	    if (Actor.collide(this.actors[3], 1, this.actors[1], 1)) {
            	        this.actors[1].live = false;
                        this.actors[1].enabled = false;
            	        break;
                    }
                    this.actors[1].enabled = true;
                    // Lowered at most 41 px, 1 px at a time, until canMove(1, 3, 0, 1) passes.
                    do {
                    	if (this.battle.canMove(1, 3, 0, 1)) {
                    		break;
                    	}
                	    this.battle.moveBy(1, 0, 0, 1);
                	} while(++count <= 40);
                	break;
            	default:
		            break;
    	    	}
        	}
	    }
    }

	/**
	 * Needs the player at a door, standing (state 4) and mask 1024 held; it then opens the result
	 * phase and records ticks / frameDelay, so 2025 ticks at a delay of 15 give 135.
	 */
	private boolean tryEnterDoor() {
        if (!this.atDoor) {
		    return false;
	    }
        if (this.actors[this.playerIndex].attrs[1] != 4) {
		    return false;
	    }
	    if (!GameCanvas.isHeld(1024)) {
		    return false;
	    }
        keyPressed(3);
        this.score = GameCanvas.ticks / GameMIDlet.frameDelay ;
	    return true;
	}
    
    /**
     * Animates the hazard once, then places it on each spawn point from the last; at the first
     * point the enabled beam overlaps, a live player touching the hazard dies and the scan stops.
     * It runs before checkTraps, so it sees the beam as the previous frame left it.
     */
    private void checkSpawn(int actorIdx) {
        this.shots[0].animate();
        for (int i = spawnX.length - 1; i >= 0; --i) {
            this.shots[0].setPos(spawnX[i], spawnY[i]);
            if (this.traps[0].enabled && Math.abs(this.shots[0].centerX() - this.traps[0].centerX()) < this.shots[0].width + this.traps[0].width >> 1 && Math.abs(this.shots[0].centerY() - this.traps[0].centerY()) < this.shots[0].height + this.traps[0].height >> 1) {
		        if (this.actors[actorIdx].live) {
		            if (Actor.collide(this.actors[actorIdx], 1, this.shots[0], 0)) {
			            setState(actorIdx, 8);
		            }
                }
        		return;
			}
    	}
    }
    
    /**
     * Queues at most one skill by priority: 16400 gives 15, 32832 gives 12, 8448 gives 7, 4100
     * gives 16. Nothing more is queued until the value is back to -1.
     */
    private void checkSkillInput() {
        if (!this.skillReady || this.pendingAction != -1) {
		    return;
	    }
        if (GameCanvas.isHeld(16400)) {
		    this.pendingAction = 15;
            return;
        }else if (GameCanvas.isHeld(32832)) {
			this.pendingAction = 12;
            return;
        } else if (GameCanvas.isHeld(8448)) {
            this.pendingAction = 7;
            return;
        }
        if (GameCanvas.isHeld(4100)) {
            this.pendingAction = 16;
            return;
        }
	}

	/**
	 * Places the beam on each trap tile from the last and enables it on the first one the player
	 * overlaps, leaving it there; with no overlap it ends disabled on index 0. With no traps it
	 * keeps its previous position and flag.
	 */
	private void checkTraps(int actorIdx) {
        for (int i = trapX.length - 1; i >= 0; --i) {
            this.traps[0].setPos(trapX[i], trapY[i]);
            if (Math.abs(this.traps[0].centerX() - this.actors[actorIdx].centerX()) < this.traps[0].width + this.actors[actorIdx].width >> 1 && Math.abs(this.traps[0].centerY() - this.actors[actorIdx].centerY()) < this.traps[0].height + this.actors[actorIdx].height >> 1) {
		        this.traps[0].enabled = true;
                return;
            } else {
            	this.traps[0].enabled = false;            
            }

        }
    }
    
    /**
     * Draws light frames that alternate every 6 ticks on sign tiles overlapping the view
     * rectangle.
     */
    private void paintSigns(Graphics g) {
	    for (int i = this.signX.length - 1; i >= 0; --i) {
            if (Gfx.rectOverlap(this.signX[i], this.signY[i], 16, 16, this.cameras[0].x, this.cameras[0].y, screenWidth, screenHeight)) {
            	this.lightSprite.draw(g, (GameCanvas.ticks / 6) % 2, this.signX[i] - this.cameras[0].x, this.signY[i] - this.cameras[0].y);
    	    }
        }
    }
    
	/**
	 * Silent when sound is off, the players were never made, or the index or slot is empty; a
	 * sound still playing is not restarted.
	 */
	private void playSound(int soundIdx) {
        if (!MainMenu.soundOn) {
            return;
        }
    	if (this.sounds == null) {
    		return;
    	}
    	if (soundIdx >= this.sounds.length) {
    		return;
    	}
    	if (this.sounds[soundIdx] == null) {
    		return;
    	}
        for (int i = 0; i < this.sounds.length; ++i) {
            if (this.sounds[soundIdx].isPlaying()) {
    		    return;
    		}
    	}
    	this.sounds[soundIdx].play();
    }

	/**
	 * For each row, while the player's box overlaps the area (tile values times 16), draws the key
	 * image at the icon tile minus the camera, with the row's digit frame 3 px right and 2 px
	 * down.
	 */
	private void paintItems(Graphics g, int[][] items) {
	    int count = items.length;
	    for (int i = 0; i < count; ++i) {
	        if (Actor.overlapRect(this.actors[this.playerIndex], 1, items[i][0] * 16, items[i][1] * 16, items[i][2] * 16, items[i][3] * 16)) {
	            int posX = items[i][4] * 16 - this.cameras[0].x;
		        int posY = items[i][5] * 16 - this.cameras[0].y;
	            g.drawImage(this.keyImage, posX, posY, Graphics.TOP | Graphics.LEFT);
	            this.numberSprite.draw(g, items[i][6], posX + 3, posY + 2);
    	    }
	    }
	}

    /**
     * Phase 2 only: a 50 px black band, the speaker's coinIcon frame and the current line.
     */
    private void paintBottom(Graphics g) {
        if ( phase != 2  ) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, GameCanvas.height - 50, GameCanvas.width, 50);
        coinIcon.draw(g, speaker, 4, GameCanvas.height - 45);
        dialogMenu.paint(g);
    }


	/**
	 * Each confirm reads the speaker digit at dialogPos, shows the text after it and moves two
	 * entries on. For row 0: the title card showed entry 1 and set dialogPos to 2; the first press
	 * sets speaker 1 and shows entry 3, the second speaker 0 and entry 5, and the third, with
	 * dialogPos 6 at or past 5, starts the battle. The first line keeps whatever speaker was set
	 * before.
	 */
	private void advanceDialog() {
        if (GameCanvas.isHeld(0x10000)) {
            if (dialogPos >= dialogScript[levelIndex].length - 1) {
                keyPressed(1);
                return;
            } else {
                if (dialogScript[levelIndex][dialogPos].charAt(0) == '0') {
                    this.speaker = 0;
                } else if (dialogScript[levelIndex][dialogPos].charAt(0) == '1') {
                    this.speaker = 1;
                } else if (dialogScript[levelIndex][dialogPos].charAt(0) == '2') {
                    this.speaker = 2;
                }
                ++dialogPos;
                dialogMenu.setItems(dialogScript[levelIndex][dialogPos]);
                ++dialogPos;
            }
        }
    }

    
}
