/*
 * Runs the title scene. It shows a centred splash sequence first, then a six-entry rotating menu
 * whose confirmed choice moves the scene into a sub-state: sound toggle, scrolling help or info
 * text, the cutscene, a saved level, or exit. update reads held keys and changes state through
 * keyPressed, while paint draws whatever state, selection and the flash counters currently hold.
 * introPhase and soundOn are static, so they outlive one instance: while introPhase stays false, a
 * new MainMenu skips the splash. Timing is done with counters: frameCount paces the splash, and
 * GameCanvas.ticks with flashStep drive the corner flash.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * 主菜单场景：先显示开幕图，然后显示主菜单，包括声音设置、游戏帮助、关于信息和退出游戏。
 */
public final class MainMenu implements Scene 
{              
	/**
	 * Indices 0/1, 2/3 and 4/5 are alternate pairs picked by flashIndex; index 6 is always drawn
	 * the same way.
	 */
	private Sprite[]	menuIcons	= new Sprite[7];
	/**
	 * Both strips are played only by drawMenuFlash: [0] is the 3-frame flash and [1] the 4-frame
	 * light.
	 */
	private Sprite[]	flashIcons	= new Sprite[2];
	/**
	 * menuItems[0] has six frames, one for each selection value 0 to 5; [1] supplies the smaller
	 * neighbour labels.
	 */
	private Sprite[]	menuItems	= new Sprite[2];	
	private Sprite[]	rectIcons	= new Sprite[4];
	private Sprite 		subIcon 	= null;										
	private int			menuItemX	= 0;
	/**
	 * Step 0 to 9 of the flash sequence, advanced once per paint while blinkOn is set.
	 */
	private int			flashStep	= 0;
	/**
	 * 0 or 1, written by drawMenuFlash after paint has already used it, so the icon variant
	 * changes one frame after the flash.
	 */
	private int			flashIndex	= 0;
	private boolean		blinkOn		= false;
	/**
	 * 1 is the rotating list; any other value is the selection index that keyPressed last applied.
	 */
	private int				state			= 1;
	/**
	 * Ranges over 0 to 5 and wraps in both directions.
	 */
	private int				selection		= 1;
	private ListMenu 		menu			= null;							
	/**
	 * For example, a 176-pixel-wide canvas gives 146.
	 */
	public static final int	menuWidth		= GameCanvas.width - 30;
	/** 关于信息内容 */
	private String 			infoText	= "\u661f\u5149\u4e92\u52a8\u5a31\u4e50|\u6709\u9650\u516c\u53f8|\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c||\u7f51  \u5740|www.game.example||\u5ba2\u670d\u7535\u8bdd|010-00000000|\u90ae  \u7bb1|service@game.example";
										
	private MidiPlayer	midi		= null;					// MIDI音乐作为菜单的背景音                   
	public static boolean	soundOn;						// 音效打开标志                          
	/** 公司开幕图是否正在显示  */
	public static boolean	introPhase	= true;							
	/**
	 * 开幕图文件路径。
	 * 第一个索引对应的图片最先绘制，然后依次往后绘制
	 */
	private static final String[] introImages = new String[]
	{ "/2.png", "/2.png" };
	/** 开幕图帧 */
	private Image[] introFrames = new Image[introImages.length];
	/** 帧计数，开幕图每隔12帧切换一次，因此需要帧计数来实现 */
	private int frameCount = 0;
	/** 当前帧索引 */
	private int introIndex = 0;
	/** 开幕图绘制X坐标 */
	private int introX = 0;
	/** 开幕图绘制Y坐标 */
	private int introY = 0;

 /**
  * 初始化主菜单。
  */
	public MainMenu()
	{     // Lock input while initializing.
		// The three canvas switches are off while init loads sprites and are turned back on
		// afterwards; ticks is reset so the blink timing in paint starts from zero.
		GameCanvas.inputEnabled = false;
		GameCanvas.drawEnabled = false;
		GameCanvas.updateEnabled = false;
		GameCanvas.ticks = 0;
		Gfx.setMode(0);
		init();
		// 初始化完成后接受输入
		GameCanvas.inputEnabled = true;
		GameCanvas.drawEnabled = true;
		GameCanvas.updateEnabled = true;
	} // MainMenu()		

	public final void init()
	{          // init()                                
        if(introPhase)
        {
        	// introIndex counts down to -1 while introImages[length-1-introIndex] walks the paths
        	// forwards, so with two paths index 1 shows introImages[0] first.
        	introIndex = introImages.length - 1;
        	introFrames[introIndex] = Gfx.loadImage(introImages[introImages.length - 1 - introIndex]);
			// Centres the image; for example, a 176-wide canvas and a 120-wide image give 56>>1 =
			// 28. The vertical centre is then raised by 12 pixels.
			introX = (GameCanvas.width - introFrames[introIndex].getWidth()) >> 1;
			introY = ((GameCanvas.height - introFrames[introIndex].getHeight()) >> 1) - 12;
        	frameCount = 0;
        }
        
		GameState.levelIndex = 0;
		// Initialize menu icons.
		int length = menuIcons.length;
		for ( int i = 0; i < length; i++ )
		{           // for
			// Loads /menu0.png through /menu6.png, calling load() on each one.
			menuIcons[i] = new Sprite(Gfx.loadImage("/menu" + i + ".png"), 1);
			menuIcons[i].load();
		}  // for 
		length = rectIcons.length;
		for ( int i = 0; i < length; i++ )
		{           // for
			rectIcons[i] = new Sprite(Gfx.loadImage("/rect_" + i + ".png"), 1);
			rectIcons[i].load();
		}  // for

		flashIcons[0] = new Sprite(Gfx.loadImage("/menu_flash0.png"), 3);
		flashIcons[0].setFrameBox(0, 0, 135, 44, 45, 44);
		
		flashIcons[1] = new Sprite(Gfx.loadImage("/menu_flash1.png"), 4);
		flashIcons[1].setFrameBox(0, 0, 156, 81, 39, 81);
		
		menuItems[0] = new Sprite(Gfx.loadImage("/menu_item0.png"), 6);
		menuItems[0].setFrameBox(0, 0, 68, 96, 68, 16);
		// Centres the 68-pixel item frame; on a 176-wide canvas this gives 54.
		menuItemX = (GameCanvas.width - menuItems[0].frameWidth(0)) >> 1;
		menuItems[1] = new Sprite(Gfx.loadImage("/menu_item1.png"), 6);
		menuItems[1].setFrameBox(0, 0, 46, 66, 46, 11);
		// This list holds the help and info text shown in states 3 and 4.
		menu = new ListMenu(15, 40, menuWidth, 160, 0xFFFFFF, 0, 0, 0, false);
		subIcon = new Sprite(Gfx.loadImage("/subicon.png"), 2);
		subIcon.setFrameBox(0, 0, 24, 12, 12, 12);
		// Play the background audio.
		if ( soundOn && !introPhase)
		{  // if
			midi = new MidiPlayer("/sound/1.mid", "audio/midi", -1);
			midi.play();
		}  // if
	}

	public final void update()
	{
		if (introPhase)
		{
			boolean gotoGame = false;
			
			// Each intro image stays up for about 12 updates. The switch happens on the update
			// that finds frameCount at 12.
			if (frameCount >= 12)
			{
				introIndex--;
				
				// -1 means the last path has already been shown.
				if (introIndex == -1)
				{
					gotoGame = true;
				}
				else
				{
					frameCount = 0;
					introFrames[introIndex] = Gfx.loadImage(introImages[introImages.length - 1 - introIndex]);
					introX = (GameCanvas.width - introFrames[introIndex].getWidth()) >> 1;
					introY = ((GameCanvas.height - introFrames[introIndex].getHeight()) >> 1) - 12;
					frameCount = 0;
				}
			}

			if (gotoGame)
			{
				// introPhase is cleared before returning, so paint never indexes introFrames with
				// -1.
				introPhase = false;

				// Play the background audio.
				if ( soundOn && !introPhase)
				{  // if
					midi = new MidiPlayer("/sound/1.mid", "audio/midi", -1);
					midi.play();
				}  // if
				
				GameCanvas.setScene(1);
				
				return;
			}
			
			frameCount++;
			
			return;
		}
		
		// From any sub-state this key calls keyPressed(1), which only returns to the list, because
		// keyPressed compares against the old state.
		if (state != 1 && GameCanvas.isHeld(131072))
			keyPressed(1);
		else
		{
			switch(state)
			{
			case 1:
				// Adding 6 keeps the decrement non-negative: from 0, (0+6-1)%6 = 5; going up from
				// 5, (5+7)%6 = 0.
				if(GameCanvas.isHeld(4100))
					selection = (selection + 6 + 1) % 6;
				else if(GameCanvas.isHeld(8448))
					selection = (selection + 6 - 1) % 6;
				else if(GameCanvas.isHeld(327712))
					keyPressed(selection);
				break;
			case 2:
				// Each confirm flips sound. Turning it off stops and drops the player and sets
				// flag 0 to 1; turning it on builds and starts a new player and sets the flag to
				// 0.
				if(GameCanvas.isHeld(327712))
					if(soundOn)
					{
						soundOn = false;
						midi.stop(); // 关闭音乐播放
						midi = null;
						GameCanvas.setFlag(0, 1);
						GameCanvas.flush();
					}
					else
					{					
						soundOn = true;
						midi = new MidiPlayer("/sound/1.mid", "audio/midi", -1);
						midi.play();
						GameCanvas.setFlag(0, 0);
						GameCanvas.flush();
					}
				break;
			case 3:			
			case 4:
				// Use the keypad to control the menu.
				menu.update();
				break;
			// States 5 and 0 need no updating, because keyPressed already requested exit or a
			// level.
			case 5:
			case 0:
				break;
			}
		}
	}

	/** 
	 * 绘制菜单。
	 * @param g Graphics
	 */
	public final void paint( Graphics g )
	{          // paint()                               
		if (introPhase)
		{
			GameCanvas.fillScreen(0x00FFFFFF);
			
			g.drawImage(introFrames[introIndex], introX, introY, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			if (state != 5 && state != 0)
			{
				// Draw the corner icons.
				menuIcons[0 + flashIndex].draw(g, 0, 0, 0);
				menuIcons[4 + flashIndex].draw(g, 0, 36, 118);
				menuIcons[6].draw(g, 0, 14, 138);

				// A blink starts whenever ticks is a multiple of 20 and then runs through the ten
				// steps of drawMenuFlash.
				if(GameCanvas.ticks % 20 == 0)
					blinkOn = true;
				if(blinkOn)
					drawMenuFlash(g, 13, 5, 34, 17);
					
				// Outside the list, the chosen entry's label is shown as a title at the top.
				if (state != 1)
					menuItems[0].draw(g, selection, menuItemX, 14);
					
				switch(state)
				{

				case 1:
					menuIcons[2 + flashIndex].draw(g, 0, 22, 17);

					// Draw menu choices.
					menuItems[0].draw(g, selection, 81, 158);

					// The neighbours of the selection are drawn with the next one above at y 142
					// and the previous one below at y 179; with selection 0 these are frames 1 and
					// 5.
					menuItems[1].draw(g,(selection + 6 + 1) % 6, 92, 142);
					menuItems[1].draw(g,(selection + 6 - 1) % 6, 92, 179);
					break;

				case 2:
					drawBorder(g, GameCanvas.width, GameCanvas.height);
					if(soundOn)
						Gfx.drawText(g, "\u58f0 \u97f3 \u5173 \u95ed", (GameCanvas.width - Gfx.stringWidth("\u58f0 \u97f3 \u5f00 \u542f")) >> 1, (GameCanvas.height - Gfx.fontHeight) >> 1, 5190152, 9141866, 87056);
					else
						Gfx.drawText(g, "\u58f0 \u97f3 \u5f00 \u542f", (GameCanvas.width - Gfx.stringWidth("\u58f0 \u97f3 \u5173 \u95ed")) >> 1, (GameCanvas.height - Gfx.fontHeight) >> 1, 5190152, 9141866, 87056);
					
					g.setColor(5190152);
					// Frame 0 sits at the bottom left and frame 1 at the bottom right, each 28
					// pixels in from its edge.
					subIcon.draw(g, 0, 28, GameCanvas.height - 24);
					subIcon.draw(g, 1, GameCanvas.width - 28 - subIcon.frameWidth(0), GameCanvas.height - 24);
					break;

				case 3:
				case 4:
					drawBorder(g, GameCanvas.width, GameCanvas.height);
					menu.paint(g);
					
					g.setColor(0xFFFFFF);
					// The scrollbar is drawn only when this difference is non-zero, which also
					// guards the division. For example, scrollOffset 5 and a difference of 10 give
					// 5*97/10 = 48, putting the thumb at y 100.
					if(menu.items.length - menu.reserved != 0)
					{
						g.drawRect(160, 50, 6, 110);
						g.fillRect(162, 40 + menu.scrollOffset * 97/(menu.items.length - menu.reserved) + 12, 3, 10);
					}

					subIcon.draw(g, 1, GameCanvas.width - 28 - subIcon.frameWidth(0), GameCanvas.height - 24);
					break;
				}
			}
		}
	}

	/**
	 * 此场景消亡前将调用此方法
	 */
	public final void release()
	{

		// Stops the background music so it does not go on after the scene ends.
		if(midi != null)
		{
			midi.stop();
			midi = null;
		}
		menuIcons = null;
		flashIcons = null;
		menuItems = null;
	}

	public final void keyPressed(int keyCode)
	{
		// Each choice starts its text scrolled to the top.
		menu.scrollOffset = 0;
		switch(keyCode)
		{
		case 3:
			menu.setItems("[\u6280\u80fd\u4f7f\u7528]|\u5728\u63095\u952e\u51fa\u73b0\u653b\u51fb\u52a8\u4f5c\u540c\u65f6\uff0c\u7ec4\u5408\u6570\u5b57\u952e2\uff0c4\uff0c6\uff0c8\u4f7f\u7528\u8fde\u7eed\u7adf\u80fd\u3002|[\u6e38\u620f\u80cc\u666f]|\u5e55\u5e9c\u70df\u4e91\u518d\u8d77\uff0c\u5728\u5b81\u9759\u7684\u5916\u8868\u4e0b\u9762\u5f80\u5f80\u6697\u85cf\u6740\u673a\uff0c\u548c\u8c10\u6e29\u60c5\u7684\u5bb6\u65cf\u4e00\u591c\u4e4b\u95f4\u7070\u98de\u70df\u706d\uff0c\u56db\u5904\u98d8\u96f6\u7684\u6d6a\u5ba2\u53ea\u80fd\u5728\u897f\u98ce\u4e2d\u542c\u53d6\u5f80\u65e5\u7684\u6b22\u6b4c\uff0c\u4fa0\u9aa8\u67d4\u80a0\u672c\u662f\u82f1\u96c4\u672c\u8272\uff0c\u5bb6\u56fd\u4e4b\u6068\u4e0e\u4e07\u6c11\u4e4b\u798f\u5b70\u8f7b\u5b70\u91cd\uff0c\u90a3\u4e00\u5ff5\u4e4b\u95f4\u78b0\u649e\u51fa\u7684\u5374\u662f\u6d69\u7136\u4e8e\u5929\u5730\u7684\u5343\u5e74\u4fa0\u4e49\u4e4b\u884c\u3002|[\u6e38\u620f\u64cd\u4f5c]|\u5de6\u8f6f\u4ef6\uff1a\u786e\u5b9a|\u53f3\u8f6f\u4ef6\uff1a\u8fd4\u56de|\u6570\u5b57\u952e1\uff1a\u5411\u53f3\u8df3|\u4e0a\u65b9\u5411\u952e\u3001\u6570\u5b57\u952e2\uff1a\u8df3|\u6570\u5b57\u952e3\uff1a\u5411\u5de6\u8df3|\u5de6\u65b9\u5411\u952e\u3001\u6570\u5b57\u952e4\uff1a\u5411\u5de6\u8d70|\u4e2d\u95f4\u952e\u3001\u6570\u5b57\u952e5\uff1a\u653b\u51fb|\u53f3\u65b9\u5411\u952e\u3001\u6570\u5b57\u952e6\uff1a\u5411\u53f3\u8d70|\u4e0b\u65b9\u5411\u952e\u3001\u6570\u5b57\u952e8\uff1a\u4e0b\u8e72|\u6570\u5b57\u952e0\uff1a\u67e5\u770b\u5730\u56fe|*\u53f7\u952e\uff1a\u8fdb\u5165\u5927\u95e8");
			break;
		case 4 :
			menu.setItems(infoText);
			break;
		case 1 :
			// Only a confirm of entry 1 while already in state 1 opens the cutscene; from a
			// sub-state the same call just returns to the list.
			if(state == keyCode)
				GameCanvas.goScene(GameCanvas.CUTSCENE);
			break;
		case 5:
			GameMIDlet.exitRequested = true;
			break;
		case 0 :
			// The saved level index is read before switching to the level scene.
			GameState.levelIndex = GameCanvas.loadState(1);
			GameCanvas.goScene(GameCanvas.LEVEL);
			break;
		}

		// state is assigned after the switch so that case 1 can compare against the previous
		// state.
		state = keyCode;
	}


	/**
	 * 在屏幕绘制边框。先绘制下层，再逐次往上绘制上层
	 * @param g Graphics
	 * @param width 边框宽度。
	 * @param height 边框的高度。
	 */
	private void drawBorder(Graphics g, int width, int height)
	{


		// The offsets come from these frame sizes: the sides start below the top-corner height,
		// the edges start after the bottom-corner width, and the right and bottom pieces are
		// pulled in by their own size.
		int h1FrameWidth = rectIcons[0].frameWidth(0);
		int v1FrameHeight = rectIcons[1].frameHeight(0);
		int h2FrameWidth = rectIcons[2].frameWidth(0);
		int v2FrameHeight = rectIcons[2].frameHeight(0);
		int h3FrameWidth = rectIcons[3].frameWidth(0);
		int v3FrameHeight = rectIcons[3].frameHeight(0);

		// left side
		rectIcons[0].draw(g, 0, 0, v2FrameHeight);
		// right side, mirrored
		rectIcons[0].draw(g, 0, width-h1FrameWidth, v2FrameHeight, 2);
		// top edge
		rectIcons[1].draw(g, 0, h3FrameWidth, 0);
		// bottom edge, mirrored
	 	rectIcons[1].draw(g, 0, h3FrameWidth, height-v1FrameHeight, 2);
	 	// top-left corner
		rectIcons[2].draw(g, 0, 0, 0);
		// top-right corner, mirrored
		rectIcons[2].draw(g, 0, width - h2FrameWidth, 0, 2);
		// bottom-left corner
		rectIcons[3].draw(g, 0, 0, height - v3FrameHeight);
		// bottom-right corner, mirrored
		rectIcons[3].draw(g, 0, width - h3FrameWidth, height - v3FrameHeight, 2);

	}

	private void drawMenuFlash(Graphics g, int flashX, int flashY, int light0X, int light0Y)
	{
		// Reset on every call; only steps 1, 3 and 4 set it to 1.
		flashIndex = 0;
		switch(flashStep)
		{
		case 0:
			flashIcons[0].draw(g, 0, flashX, flashY);
			break;
		case 1:
			flashIcons[0].draw(g, 1, flashX, flashY);
			flashIndex = 1;
			break;
		case 2:
			flashIcons[0].draw(g, 2, flashX, flashY);
			flashIcons[1].draw(g, 0, light0X, light0Y);
			break;
		case 3:
			flashIcons[0].draw(g, 1, flashX, flashY);
			flashIcons[1].draw(g, 1, light0X, light0Y);
			flashIndex = 1;
			break;
		case 4:
			flashIcons[0].draw(g, 0, flashX, flashY);
			flashIcons[1].draw(g, 2, light0X, light0Y);
			flashIndex = 1;
			break;
		case 5:
			flashIcons[1].draw(g, 3, light0X, light0Y);
			break;
		case 6:
			flashIcons[1].draw(g, 2, light0X, light0Y);
			break;
		case 7:
			flashIcons[1].draw(g, 1, light0X, light0Y);
			break;
		case 8:
			flashIcons[1].draw(g, 0, light0X, light0Y);
			break;
		// Step 9 draws nothing. It rewinds the sequence and ends the blink, returning before the
		// increment so the next blink starts at step 0.
		case 9:
			flashStep = 0;
			blinkOn = false;
			return;
		}
		flashStep++;
	}

} // MainMenu class
