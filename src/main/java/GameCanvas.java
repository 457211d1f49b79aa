/*
 * Runs a tile-based MIDP game from one full-screen Canvas: a background thread requests a repaint
 * every 100 ms, and paint switches on the scene byte to draw the splash, menus, story and ending
 * scrolls, help, loading, an iris transition, or the playing field drawn by the map and hero
 * objects. Key events change scenes or pass through to the hero. Pointer events hit-test an
 * editable on-screen keypad held in the sprites table, and the key code they produce goes into the
 * same keyPressed and keyReleased handlers. The shared frame field counts paints within the active
 * scene, and scenes that count with it reset it to 0 when they hand over. Unlocked-level progress
 * is kept as one byte in a record store, and looping MIDI music is started or stopped on each
 * paint.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

	/**
	 * Set as the current colour in the first splash phase, where only the logo image is drawn
	 * after paint has already cleared the screen white.
	 */
	int bgColor = 0xffffff;
	/**
	 * Fill colour behind the second splash logo.
	 */
	int fadeColor = 0x000000;

	/**
	 * Fixed logical screen size used for clipping, clearing and layout; paint does not query the
	 * real canvas size.
	 */
	public final int screenWidth = 240;
	public final int screenHeight = 320;
	public final byte tileSize = 20;
	/**
	 * Multiplies the hero's width and height once in the constructor, and the product is cast back
	 * to byte, so those sizes must stay within 127.
	 */
	public final byte scaleFactor = 1;

	// 按键码
	public static final byte KEY_UP = -1;
	/**
	 * Keypad rows 0 to 6 send -(i+1), which is -1 to -7, so these values also fix which keypad row
	 * sends which key.
	 */
	public static final byte KEY_DOWN = -2;
	public static final byte KEY_LEFT = -3;
	public static final byte KEY_RIGHT = -4;
	public static final byte KEY_SOFT_LEFT = -6;
	public static final byte KEY_SOFT_RIGHT = -7;
	public static final byte KEY_FIRE = -5;

	/**
	 * Set by the left soft key; the story and ending scrolls then advance 10 pixels per paint
	 * instead of 2.
	 */
	public boolean speedUp = false;
	public Image logoImage = null;
	/**
	 * Per-scene paint counter used by splash, loading, transition and the scrolls, and used as the
	 * page number in help; a scene that finishes resets it to 0 so the next one starts at its
	 * first step.
	 */
	public int frame = 0;
	// 游戏场景状态
	public final byte sceneSplash = 0; // 启动画面
	public final byte sceneMainMenu = 1; // 主菜单
	public final byte scenePlaying = 2; // 游戏中
	public final byte sceneAudio = 3; // 声音设置
	public final byte sceneGameAudio = 14; // 游戏中的声音设置
	public final byte sceneStartAudio = 16; // 开始前的声音设置
	public final byte sceneHelp = 4; // 帮助
	public final byte sceneAbout = 5; // 关于
	public final byte sceneExit = 6; // 退出
	public final byte sceneGameMenu = 7; // 游戏菜单
	public final byte scenePauseMenu = 8;
	public final byte sceneEnding = 9; // 结局
	public final byte sceneStory = 10; // 故事
	public final byte sceneLoading = 11; // 加载
	public final byte sceneTransition = 12; // 过场动画
	public final byte sceneLevelSelect = 13; // 选关
	public final byte scenePause = 15; // 暂停

	/**
	 * Current scene id, one of the scene constants above; paint and keyPressed both switch on it,
	 * and keyPressed may change it before its own switch runs.
	 */
	public byte scene = sceneSplash;

	/**
	 * 1-based level number; it selects the row width in the map's column table, the blocking tiles
	 * in canMoveTo and the base offsets in updateCamera.
	 */
	public byte currentLevel = 1;

	// 摄像机
	public byte levelCursor = 0; // 场景选择光标
	/**
	 * Offsets recomputed by updateCamera from the hero's position.
	 */
	public int scrollX = 0; // 场景水平滚动
	public int scrollY = 0;
	public Image backgroundImage = null; // 背景图片
	public Image[] menuImages = null; // 目录数组
	public Image[] levelImages = null; // 场景数组

	/**
	 * Highlighted row shared by the main menu (0 to 4) and the in-game menu (0 to 3); both reset
	 * it to 0 when an item is chosen.
	 */
	public byte menuIndex = 0; // 目录缩影
	// 声音
	Player midiPlayer;
	/**
	 * Resource stream feeding the MIDI player; loadMusic closes the previous one before opening
	 * another.
	 */
	InputStream midiStream;
	/**
	 * 0 means sound on: paint plays music only when this is 0 during play, and the audio screens
	 * box the first row for 0 and the second row for 1. Up and down flip it between 0 and 1.
	 */
	byte audioOff = 0; // 声音开关

	TileMap gameMap;
	Hero hero;

	/**
	 * Count of playable levels read from the record store; the level-select tile with 0-based
	 * index i is locked when i is at least this value.
	 */
	public byte unlockedLevels = 1;
	/**
	 * True until the first loading screen has read saved progress and jumped currentLevel to the
	 * highest unlocked level.
	 */
	public boolean firstLoad = true;
	String[] storyLines; // 故事情节行
	String[] endingLines; // 结局行

	/**
	 * Set by drawHelpScreen from the text length and read by keyPressed to stop paging past the
	 * last page.
	 */
	int helpPageCount; // 帮助页数

	String[] creditLines; // 制作人员行

	int defaultSpacing = 44;

	/**
	 * Size the clip is reset to after each region draw, and from which the keypad layout is built.
	 */
	private int viewWidth = 240;
	private int viewHeight = 320;

	/**
	 * Sheet of keypad glyphs; keyRects holds the source rectangle of each glyph.
	 */
	private Image keyImage; // 按钮图片
	/**
	 * Sheet of mode buttons cut by buttonRects into six 70 by 18 frames stacked vertically; frames
	 * 2 and 3 are the display toggle's two states, 4 the normal-mode toggle and 5 the edit-mode
	 * toggle.
	 */
	private Image buttonImage;
	// 虚拟键盘的精灵
	private byte[][] buttonRects = {
			{ 0, 0, 70, 18 }, { 0, 18, 70, 18 }, { 0, 36, 70, 18 }, { 0, 54, 70, 18 }, { 0, 72, 70, 18 },
			{ 0, 90, 70, 18 }, };
	/**
	 * Source rectangles {x, y, width, height} in keyImage, indexed like the sprites rows so glyph
	 * i is drawn inside keypad sprite i; entries 19 and 20 are the previous and next arrows in
	 * edit mode.
	 */
	private byte[][] keyRects = { { 0, 54, 18, 18 }, 
			// 1
			{ 0, 72, 18, 18 },
			// 2
			{ 0, 108, 18, 18 },
			// 3
			{ 18, 108, 18, 18 },
			// 4
			{ 0, 90, 18, 18 },
			// 5
			{ 18, 54, 54, 18 },
			// 6
			{ 18, 72, 54, 18 },
			// 7
			{ 0, 0, 18, 18 },
			// 8
			{ 18, 0, 18, 18 },
			// 9
			{ 36, 0, 18, 18 },
			// 10
			{ 54, 0, 18, 18 },
			// 11
			{ 0, 18, 18, 18 },
			// 12
			{ 18, 18, 18, 18 },
			// 13
			{ 36, 18, 18, 18 },
			// 14
			{ 54, 18, 18, 18 },
			// 15
			{ 0, 36, 18, 18 },
			// 16
			{ 18, 36, 18, 18 },
			// 17
			{ 36, 36, 18, 18 },
			// 18
			{ 54, 36, 18, 18 },
			// 19
			{ 18, 90, 18, 18 },
			// 20
			{ 36, 90, 18, 18 }
	};

	// 图标和虚拟键盘布局
	public int sprites[][] = null;
	/**
	 * Pointer position relative to the selected sprite's corner at press time, so dragging keeps
	 * the grab point under the finger.
	 */
	public int dragOffsetX = 0;
	public int dragOffsetY = 0;
	public int selectedSprite = 0;

	/**
	 * Graphics translation captured in drawKeypad; each pointer handler adds it to every sprite
	 * position before hit-testing and subtracts it afterwards, so the two loops must stay paired.
	 */
	int cameraX = 0, cameraY = 0;

	/**
	 * True while a press started on the selected sprite's bottom-right handle; pointerDragged then
	 * resizes instead of moving.
	 */
	boolean resizing = false; // 是否正在调整大小
	/**
	 * Top-left corner of the sprite being resized; the new size is the pointer position minus this
	 * corner.
	 */
	int resizeStartY = 0;
	int resizeStartX = 0;
	int spareCounter = 0; // 预留参数
	/**
	 * Cycles from 0 to 10 in drawKeypad to blink the resize handle.
	 */
	private byte blinkFrame = 0; // 闪烁，用于调整大小

	/**
	 * Set while an edit-mode size button is held; drawKeypad changes the selected sprite by 1
	 * pixel per paint until release or a limit clears the flag.
	 */
	private boolean movingLeft = false;
	private boolean movingRight = false;
	private boolean movingUp = false;
	private boolean movingDown = false;
	/**
	 * Keypad row drawn in a darker blue; 20 matches no drawn row, since drawKeypad draws only rows
	 * 0 to 18.
	 */
	private byte pressedSprite = 20; // 按下的精灵索引

	// 双击检测
	int tapTimer = 0;
	/**
	 * checkDoubleTap accepts a repeat only while tapTimer is below this, that is within 3 paint
	 * ticks of the first tap.
	 */
	int doubleTapWindow = 3; // 双击阈值
	/**
	 * Key of the previous tap, cleared after a double tap is reported so a third press starts a
	 * new pair.
	 */
	int lastKey = 0;
	
	/**
	 * Sets full-screen mode, prepares looping music, creates the map and hero with a reference
	 * back to this canvas, then starts the repaint thread.
	 */
	public GameCanvas() {
		super();

		// 初始化关键游戏部件
		this.setFullScreenMode(true);
		loadMusic("/mu.mid"); // 加载音乐

		gameMap = new TileMap(this);
		hero = new Hero(this);

		// From here on, run requests a repaint every 100 ms.
		Thread gameThread = new Thread(this);
		gameThread.start(); // 开始主循环线程

		// 应用缩放因子并设置尺寸
		hero.width = (byte) (hero.width * scaleFactor);
		hero.height = (byte) (hero.height * scaleFactor);
		viewWidth = 240;
		viewHeight = 320;

	}

	/**
	 * Advances map and hero one step and then derives scroll offsets: the base offset is (0, -20),
	 * except on level 2 where it is (0, 0), and an axis shifts only while the hero sticks out past
	 * that screen edge. Levels outside 1 to 10 change nothing.
	 */
	public void updateCamera() {
		// 根据不同关卡设置不同的滚动偏移量
		switch (currentLevel) {
		case 1:// 关卡1
			scrollX = 0;
			scrollY = 0 - 20;
			gameMap.update();
			hero.update();
			if (hero.x < 0 || hero.x + hero.width > screenWidth) {
				// Example: hero.x 250 on a 240-wide screen gives scrollX = 0 - (240 - 250) = 10.
				scrollX = scrollX - (screenWidth - hero.x);
			}
			if (hero.y < 0 || hero.y + hero.height > screenHeight) {
				// Example on level 1: hero.y 330 with height 20 gives scrollY = -20 - (320 - 330)
				// + 20 = 10.
				scrollY = scrollY - (screenHeight - hero.y) + hero.height;
			}
			break;
		// Same as the other levels except that the vertical base offset is 0 instead of -20.
		case 2:// 关卡2
			scrollX = 0;
			scrollY = 0;
			gameMap.update();
			hero.update();
			if (hero.x < 0 || hero.x + hero.width > screenWidth) {
				scrollX = scrollX - (screenWidth - hero.x);
			}
			if (hero.y < 0 || hero.y + hero.height > screenHeight) {
				scrollY = scrollY - (screenHeight - hero.y) + hero.height;
			}
			break;
			//关卡3，4，5，6，7，8，9，10
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:			
			scrollX = 0;
			scrollY = 0 - 20;
			gameMap.update();
			hero.update();
			if (hero.x < 0 || hero.x + hero.width > screenWidth) {
				scrollX = scrollX - (screenWidth - hero.x);
			}
			if (hero.y < 0 || hero.y + hero.height > screenHeight) {
				scrollY = scrollY - (screenHeight - hero.y) + hero.height;
			}
			break;
		}
	}

	/**
	 * Called for each repaint request: music is synchronised first, then the whole 240 by 320 area
	 * is cleared black before the scene is drawn, and the on-screen keypad is drawn last so it
	 * overlays every scene.
	 */
	protected void paint(Graphics graphics) {

	    // Evaluated on every paint, so leaving play or turning sound off stops the player within
	    // one tick.
	    if (this.scene == scenePlaying && this.audioOff == 0) {
	        setMusicPlaying((byte)1);
	    } else {
	    	setMusicPlaying((byte)0);
	    }

		// 设置裁剪区域并清除背景为黑色
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		switch (scene) {
		case sceneSplash:
			clearScreen(graphics, 0xffffff);
			drawLogoSplash(graphics);
			System.gc();
			break;
		case sceneMainMenu:
			clearScreen(graphics, 0x000000);
			try {
				drawMainMenu(graphics);
			} catch (Exception e) {
				System.out.println("iiiiiiii" + e);
			}

			System.gc();
			break;
		case scenePlaying:
			try {
				gameMap.draw(graphics);
				hero.draw(graphics);
			} catch (Exception e) {
				System.out.println("33333333333333333333333dddddddddddddddddddd" + e);
			}
			break;
		case sceneHelp:
			drawHelpScreen(graphics);
			break;
		case sceneAbout:
			drawCredits(graphics);
			break;
		case sceneExit:

			// Reached after a menu sets sceneExit; the next paint ends the MIDlet.
			midlet.instance.notifyDestroyed();
			break;
		case sceneAudio:		
		case sceneGameAudio:
		case sceneStartAudio:
			drawAudioOptions(graphics);
			// The start-audio variant shares the drawing but adds a hint, since the fire key here
			// moves on to the story.
			if (scene == sceneStartAudio) {
				graphics.drawString("CenterButton to enter", screenWidth / 2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
			}
			break;
		case sceneGameMenu:
			drawGameMenu(graphics);
			break;

		case sceneEnding:
			drawEndingScroll(graphics);
			break;
		case sceneStory:
			// Drops the menu images on every story frame so their memory can be reclaimed while
			// the long scroll runs.
			releaseImages();
			clearScreen(graphics, 0x000000);
			drawStoryScroll(graphics);
			break;
		case sceneLoading:
			drawLoading(graphics);
			break;
		case sceneTransition:
			drawTransition(graphics);
			break;
		case sceneLevelSelect:

			drawLevelSelect(graphics);

			break;
		case scenePause:
			graphics.setColor(0, 255, 255);
			graphics.drawString("pause……", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			break;
		}

		drawKeypad(graphics);
	}

	/**
	 * Reads the unlocked-level byte from record 1 of the store. When opening an existing store
	 * fails, it creates the store with a default of 1. Errors are printed and leave unlockedLevels
	 * unchanged.
	 */
	public void loadProgress() {
		RecordStore rs = null;
		try {
			try {
				rs = RecordStore.openRecordStore("clmx", false);
			} catch (Exception e) {
				try {
					rs = RecordStore.openRecordStore("clmx", true);
					// Default of one unlocked level; addRecord on a new store yields record id 1,
					// which the read below expects.
					byte[] defaultRecord = { 0x01 };
					rs.addRecord(defaultRecord, 0, defaultRecord.length);
					System.out.println("ioioioioioioioioioioioioioioioioioioioioioioioioioioio");
				} catch (Exception e2) {
					System.out.println("1sdfsdfsdf");

				}
			}

			{
				ByteArrayInputStream byteStream = new ByteArrayInputStream(rs.getRecord(1));
				DataInputStream dataInput = new DataInputStream(byteStream);

				// Only the first byte of the record is read; saveProgress writes exactly one byte.
				unlockedLevels = dataInput.readByte();

				byteStream.close();
				dataInput.close();
				rs.closeRecordStore();
				rs = null;
			}
		} catch (Exception e3) {
			System.out.println("sssdddddddddddddddddddd = " + e3);
		}
	}

	/**
	 * Overwrites record 1 with newLevel only when it is not lower than the in-memory
	 * unlockedLevels, so a smaller value is never written here. Example: with 3 unlocked,
	 * saveProgress(2) returns at once, while saveProgress(4) stores 4. The field itself is not
	 * updated; the next loadProgress picks up the stored value.
	 */
	public void saveProgress(byte newLevel) {

		if (newLevel < unlockedLevels)
			return;
		try {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore("clmx", false);
			} catch (Exception e) {
				rs = RecordStore.openRecordStore("clmx", true);
				// Placeholder so that record 1 exists for setRecord below, which replaces it right
				// away.
				byte[] defaultRecord = { 0x00 };
				try {
					rs.addRecord(defaultRecord, 0, defaultRecord.length);
				} catch (Exception e2) {
				}
			}

			{
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream dataOutput = new DataOutputStream(byteStream);
				dataOutput.writeByte(newLevel);
				byte[] saveData = byteStream.toByteArray();
				rs.setRecord(1, saveData, 0, saveData.length);
				rs.closeRecordStore();
				rs = null;
			}
		} catch (Exception e) {
			System.out.println("ssssssssssssssssssssssssssssssssssss = " + e);
		}
	}

	/**
	 * Shows a loading message for 9 paints (frame 0 to 8). The first of them does the real work:
	 * it loads progress on the very first load and runs one updateCamera step. It then hands over
	 * to the transition with frame reset to 0.
	 */
	private void drawLoading(Graphics graphics) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		graphics.setFont(font);

		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		graphics.setColor(0, 255, 255);

		graphics.drawString("Loading……", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);

		if (frame == 0) {
			if (firstLoad) {
				loadProgress();
				// Only the first load jumps to the highest unlocked level; later loads keep the
				// level chosen in level select.
				currentLevel = unlockedLevels;
				firstLoad = false;
			}
			 // Positions map and hero once so the transition has a prepared field to reveal.
			 updateCamera();

			System.out.println("11111111111133333333555555544444449999999997777777788888888");
		}
		frame++;
		if (frame > 8) {
			frame = 0;
			scene = sceneTransition;
		} else {

			graphics.setColor(0, 255, 255);
			graphics.drawString("Loading……", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * Draws ten level thumbnails in a grid with labels, lock notes and a cursor frame. The first
	 * call only loads s0 to s9 and draws nothing else. Later calls lay out rows of perRow tiles,
	 * with a column step of image width + 15 and a row step of image height + 40. All thumbnails
	 * are sized from image 0.
	 */
	public void drawLevelSelect(Graphics graphics) {
		// Runs on every paint, so the lock notes follow the stored progress.
		loadProgress();
		if (levelImages == null) {

			levelImages = new Image[10];
			for (int i = 0; i < levelImages.length; i++) {
				try {
					levelImages[i] = Image.createImage("/s" + i + ".png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			int dy = 0;
			int drawX = 0;
			int drawY = 0;
			// Example: 40-pixel-wide thumbnails give (240 - 20) / 55 = 4 per row; 50-pixel ones
			// give 220 / 65 = 3.
			int perRow = (screenWidth - 20) / (levelImages[0].getWidth() + 15);
			for (int i = 0; i < 10; i++) {
				graphics.setColor(0x2cf2bc);
				Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				graphics.setFont(font);
				// An odd count centres the middle column on the screen centre.
				if (perRow % 2 == 1) {

					if (11 + levelCursor / perRow * (levelImages[0].getHeight() + 40) + dy
							+ (levelImages[0].getHeight() + 40) > screenHeight) {
						dy -= (levelImages[0].getHeight() + 40);
					}

					// Example with width 50 and 3 per row: 120 - 25 - 65 + col * 65, so the
					// columns start at 30, 95 and 160.
					drawX = (screenWidth / 2)
							- (levelImages[0].getWidth() / 2) - (perRow / 2) * (levelImages[0].getWidth() + 15)
							+ (i % perRow) * (levelImages[0].getWidth() + 15);
					drawY = 15 + (i / perRow) * (levelImages[0].getHeight() + 40);
					graphics.drawImage(levelImages[i], drawX, drawY, 0);

					graphics.setColor(0, 255, 255);
					graphics.drawString("LV" + (i + 1) + "", drawX, drawY + levelImages[0].getHeight() + 5, 0);

					graphics.setColor(255, 0, 0);
					if (i >= unlockedLevels) {
						graphics.drawString("Not open", drawX, drawY + levelImages[0].getHeight() + 5 + 17, 0);
					}

					if (levelCursor == i) {
						graphics.setColor(0, 255, 255);

						// The cursor frame starts 4 pixels left of and above its thumbnail and is
						// 7 pixels larger, so it surrounds the image with a small margin.
						graphics.drawRect((screenWidth / 2) - (levelImages[0].getWidth() / 2) - (perRow / 2)
								* (levelImages[0].getWidth() + 15) - 4 + (levelCursor % perRow)
								* (levelImages[0].getWidth() + 15), 11 + (levelCursor / perRow)
								* (levelImages[0].getHeight() + 40), levelImages[levelCursor].getWidth() + 7,
								levelImages[levelCursor].getHeight() + 7);
					}

				} else {

					if (perRow % 2 == 0) {
						if (15 + levelCursor / perRow * (levelImages[0].getHeight() + 40) + dy
								+ (levelImages[0].getHeight() + 40) > screenHeight) {
							dy -= (levelImages[0].getHeight() + 40);
						}

						// Even counts use a fixed reference of 127. Example with width 40 and 4
						// per row: 127 - 110 + col * 55 puts the columns at 17, 72, 127 and 182.
						drawX = 127
								- (perRow / 2) * (levelImages[0].getWidth() + 15) + (i % perRow)
								* (levelImages[0].getWidth() + 15);
						drawY = 15 + (i / perRow) * (levelImages[0].getHeight() + 40);
						graphics.drawImage(levelImages[i], drawX, drawY, 0);
						graphics.setColor(0, 255, 255);
						graphics.drawString("LV" + (i + 1) + "", drawX, drawY + levelImages[0].getHeight() + 5, 0);

						graphics.setColor(255, 0, 0);
						if (i >= unlockedLevels) {
							graphics.drawString("Not open", drawX, drawY + levelImages[0].getHeight() + 5 + 17, 0);
						}

						if (levelCursor == i) {
							graphics.setColor(0, 255, 255);

							// 123 is the even-layout reference minus the same 4-pixel margin used
							// by the odd layout.
							graphics.drawRect(123
									- (perRow / 2) * (levelImages[0].getWidth() + 15) + (levelCursor % perRow)
									* (levelImages[0].getWidth() + 15), 11 + (levelCursor / perRow)
									* (levelImages[0].getHeight() + 40), levelImages[levelCursor].getWidth() + 7,
									levelImages[levelCursor].getHeight() + 7);
						}
					}

				}

			}

		}
	}

	/**
	 * Shows two logos in turn. Frame counts 1 to 9 with the first image. At 10 the second image is
	 * loaded, and from then on frame rises by 2 per paint (11, 13, 15, 17, 19), so the second
	 * phase lasts 5 paints before the main menu starts and frame returns to 0.
	 */
	public void drawLogoSplash(Graphics graphics) {
		// The first image is loaded once, on the first paint of the scene.
		if (frame == 0) {
			if (logoImage == null) {
				try {
					logoImage = Image.createImage("/logo.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		frame++;
		if (frame < 10) {
			// 第一阶段
			graphics.setColor(bgColor);

			// 在这里绘制第一张图片
			graphics.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		} else {

			if (frame == 10) {
				// The first logo's reference is dropped before the second one is created, so both
				// are not held at once.
				logoImage = null; // 释放第一张图片的资源

				if (logoImage == null) {
					try {
						logoImage = Image.createImage("/logo1.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			frame++;
			if (frame < 20) {
				// 第二阶段：绘制第二张图片
				graphics.setColor(fadeColor);
				graphics.fillRect(0, 0, screenWidth, screenHeight);

				graphics.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				// 动画结束，进入主菜单
				logoImage = null; // 释放第二张图片的资源
				scene = sceneMainMenu; // 进入主菜单
				frame = 0; // 重置帧计数
			}
		}

	}

	/**
	 * Draws the centred background and, at the top right, one menu image chosen by menuIndex.
	 * Images load lazily; the paint that creates the menu images returns after the background, so
	 * the menu appears from the next paint on.
	 */
	public void drawMainMenu(Graphics graphics) {
		if (backgroundImage == null) {

			try {
				backgroundImage = Image.createImage("/jianghu.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		int centerX = screenWidth / 2;
		int centerY = screenHeight / 2;
		graphics.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);

		if (menuImages == null) {
			try {

				menuImages = new Image[6];
				for (int i = 0; i < menuImages.length; i++) {

					try {
						menuImages[i] = Image.createImage("/t" + i + ".png");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				System.out.println("菜單按鍵出错" + e);
			}
			return;
		}
		graphics.setColor(255, 0, 0);

		// The mapping from index to image swaps 1 and 2: index 1, which keyPressed opens as audio,
		// shows image 2, and index 2, help, shows image 1.
		if (menuIndex == 0) {
			graphics.drawImage(menuImages[0], screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
		} else if (menuIndex == 1) {

			graphics.drawImage(menuImages[2], screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
		} else if (menuIndex == 2) {

			graphics.drawImage(menuImages[1], screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
		} else if (menuIndex == 3) {

			graphics.drawImage(menuImages[3], screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
		} else if (menuIndex == 4) {

			graphics.drawImage(menuImages[4], screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
		}

	}

	/**
	 * Draws four fixed labels and a 100 by 25 highlight box around the row at menuIndex.
	 */
	public void drawGameMenu(Graphics graphics) {
		int itemSpacing = 30;
		int itemWidth = 100;
		int itemHeight = 25;

		Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		graphics.setFont(menuFont);

		graphics.setColor(0, 255, 255);
		// Labels are anchored at their bottom, at y 90, 120, 150 and 180.
		graphics.drawString("continue", screenWidth / 2, 90, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.drawString("setup", screenWidth / 2, 90 + itemSpacing, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.drawString("Back to main", screenWidth / 2, 90 + itemSpacing * 2, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.drawString("exit", screenWidth / 2, 90 + itemSpacing * 3, Graphics.BOTTOM | Graphics.HCENTER);

		graphics.setColor(0xffff00);
		// 160 - 93 is 67, so row 0's box covers y 67 to 92 around text ending at 90; each later
		// row adds itemSpacing, 30.
		graphics.drawRect((screenWidth - itemWidth) / 2, menuIndex * itemSpacing + 160 - 93, itemWidth, itemHeight);
	}

	/**
	 * Drops the cached main-menu images so drawMainMenu reloads them on its next paint.
	 */
	public void releaseImages() {
		if (backgroundImage != null) {
			backgroundImage = null;
		}
		if (menuImages != null) {
			menuImages = null;
		}
	}

	/**
	 * Converts a pixel position to the tile id at that cell, taking the current level's row width
	 * from gameMap.levelColumns[currentLevel][1]. Returns -1 when the flat index falls outside the
	 * tile array; -1 is in no blocking list in canMoveTo, so such points count as open.
	 */
	public int tileAt(int x, int y) {
		// Example: x 45, y 65 and a row width of 12 give 45/20 + (65/20) * 12 = 2 + 36 = 38.
		int num = (x / tileSize) + ((y / tileSize) * gameMap.levelColumns[currentLevel][1]);
		if (0 <= num && num < gameMap.tiles.length) {
			return gameMap.tiles[num];
		} else {
			return -1;
		}
	}

	/**
	 * Same index arithmetic and bounds rule as tileAt, returning the position in gameMap.tiles
	 * instead of the tile's value.
	 */
	public int tileIndexAt(int x, int y) {
		int num = (x / tileSize) + ((y / tileSize) * gameMap.levelColumns[currentLevel][1]);
		if (0 <= num && num < gameMap.tiles.length) {
			return num;
		} else {
			return -1;
		}
	}

	/**
	 * Answers whether a point may be entered by testing the tile under it against the current
	 * level's set of blocking ids. Tile 41 blocks in every level from 1 to 10, and the other ids
	 * differ by level (level 8 blocks only 41). Any other level number allows movement everywhere.
	 */
	public boolean canMoveTo(int x, int y) {
		switch (currentLevel) {

		case 1: { // 第一关边界
			if (

			tileAt(x, y) == 14 || tileAt(x, y) == 15 || tileAt(x, y) == 16 || tileAt(x, y) == 17
					|| tileAt(x, y) == 18 || tileAt(x, y) == 19

							|| tileAt(x, y) == 41

			) {

				return false;
			}
		}
			break;
		// Level 2 blocks only 21, 24 and 41, not the full 21 to 26 run used by levels 4, 5, 7 and
		// 9.
		case 2: { // 第二关边界
			if (

			tileAt(x, y) == 21 || tileAt(x, y) == 24 || tileAt(x, y) == 41

			) {

				return false;
			}
		}
			break;
		case 3: { // 第三关边界
			if (

			tileAt(x, y) == 14 || tileAt(x, y) == 15 || tileAt(x, y) == 16 || tileAt(x, y) == 17
					|| tileAt(x, y) == 18 || tileAt(x, y) == 19 ||

					tileAt(x, y) == 41 )

			{

				return false;
			}
		}
			break;
		case 4: { // 第四关边界
			if (

			tileAt(x, y) == 14 || tileAt(x, y) == 15 || tileAt(x, y) == 16 || tileAt(x, y) == 17
					|| tileAt(x, y) == 18 || tileAt(x, y) == 19 ||

					tileAt(x, y) == 21 || tileAt(x, y) == 22 || tileAt(x, y) == 23 || tileAt(x, y) == 24
					|| tileAt(x, y) == 25 || tileAt(x, y) == 26 ||

					tileAt(x, y) == 41 )

			{

				return false;
			}
		}
			break;
		case 5: { // 第五关边界
			if (

			tileAt(x, y) == 14 || tileAt(x, y) == 15 || tileAt(x, y) == 16 || tileAt(x, y) == 17
					|| tileAt(x, y) == 18 || tileAt(x, y) == 19 ||

					tileAt(x, y) == 21 || tileAt(x, y) == 22 || tileAt(x, y) == 23 || tileAt(x, y) == 24
					|| tileAt(x, y) == 25 || tileAt(x, y) == 26 ||

					tileAt(x, y) == 41 )

			{
				return false;
			}
		}
			break;
		case 6: { // 第六关边界
			if (

			tileAt(x, y) == 14 || tileAt(x, y) == 15 || tileAt(x, y) == 16 || tileAt(x, y) == 17
					|| tileAt(x, y) == 18 || tileAt(x, y) == 19 ||

					tileAt(x, y) == 20 ||

					tileAt(x, y) == 41 )

			{

				return false;
			}
		}
			break;
		case 7: { // 第七关边界
			if (

			tileAt(x, y) == 21 || tileAt(x, y) == 22 || tileAt(x, y) == 23 || tileAt(x, y) == 24
					|| tileAt(x, y) == 25 || tileAt(x, y) == 26 ||

					tileAt(x, y) == 41 )

			{
				return false;
			}
		}
			break;
		case 8: { // 第八关边界
			if (

			tileAt(x, y) == 41 )

			{

				return false;
			}
		}
			break;
		case 9: { // 第九关边界
			if (

			tileAt(x, y) == 14 || tileAt(x, y) == 15 || tileAt(x, y) == 16 || tileAt(x, y) == 17
					|| tileAt(x, y) == 18 || tileAt(x, y) == 19 ||

					tileAt(x, y) == 21 || tileAt(x, y) == 22 || tileAt(x, y) == 23 || tileAt(x, y) == 24
					|| tileAt(x, y) == 25 || tileAt(x, y) == 26 ||

					tileAt(x, y) == 41 )

			{
				return false;
			}
		}
			break;
		case 10: { // 第十关边界
			if (

			tileAt(x, y) == 14 || tileAt(x, y) == 15 || tileAt(x, y) == 16 || tileAt(x, y) == 17
					|| tileAt(x, y) == 18 || tileAt(x, y) == 19 ||

					tileAt(x, y) == 41 )

			{
				return false;
			}
		}
			break;
		}

		// Reached when no blocking id matched or when the level has no case.
		return true;
	}

	public void clearScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Repaint loop with no exit condition: each pass waits 100 ms, so frame counters advance about
	 * ten times a second, and an interrupt only prints a message before the loop continues.
	 */
	public void run() {
		while (true) {
			try {
				Thread.sleep(100);

				repaint(0, 0, screenWidth, screenHeight);

			} catch (InterruptedException e) {
				System.out.println("this is sleep time error = " + e);
			}
		}
	}

	private void drawStoryScroll(Graphics graphics) {
		try {
			graphics.setColor(0x2cf2bc);
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			graphics.setFont(font);
			if (storyLines == null) {

				storyLines = new String[] { "story", "", "Ah, Peter is a ", "treasure hunter,", " Fam explore to",
						" find the treasure", " of the love of ", "his life that day ", "he had received a",
						" mysterious ", "invitation from ", "the East. ", "An anonymous help", " employers to ",
						"require ah, Peter", " found hidden in ", "the ancient Chinese", "Old ruins of sacred",
						" objects ", "“Dragon Heart” with", "a simple map legend", "“Dragon Heart” is ",
						"currently the world", " knowThe.", " most powerful ", "magic items. Ah, ",
						"Peter has been since", " the map, of course,", " to find out. But ",
						"the road will never ", "be as simple as that", " insidious beast ", "ferocious enemy ",
						"deadly traps, ah, ", "Peter has been ", "waiting for the ", "challenge. At the",
						" same time, ah, Dr. ", "Peter Piot also ", "require in-depth ", "need in-depth series",
						" of tests to find ", "this mysterious", "“Dragon Heart” and use", " their wisdom to escape",
						" from danger." };

			}
			// Lines start at y 300 and move up by frame; the scroll ends once frame has covered
			// all the lines plus those 300 pixels, so the last line has left the top.
			int totalHeight = (storyLines.length * 20) + 300;
			if (totalHeight - frame > 0) {

				for (int i = 0; i < storyLines.length; i++) {
					graphics.setColor(0x2cf2bc);
					graphics.drawString(storyLines[i], screenWidth / 2, 300 + (i * 20) - frame, Graphics.HCENTER | Graphics.TOP);
				}
				// frame advances after drawing, so the first paint shows the text at its start
				// position.
				if (speedUp) {
					frame += 10;
				} else {
					frame += 2;
				}
			} else {
				// Releasing the lines lets them be rebuilt on the next visit; frame is reset for
				// the loading scene.
				storyLines = null;
				frame = 0;

				scene = sceneLoading;
			}
			// A black band over the top 30 pixels is painted after the text, so lines vanish there
			// instead of at the screen edge.
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, screenWidth, 30);

		} catch (Exception e) {
			System.out.println("ffffffffffffffffffffffff");
		}
	}

	/**
	 * Same scroll mechanism as the story, with the ending text, and it returns to the main menu
	 * when done.
	 */
	private void drawEndingScroll(Graphics graphics) {
		try {
			graphics.setColor(0x2cf2bc);
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			graphics.setFont(font);
			if (endingLines == null) {

				endingLines = new String[] { "Concluding remarks", "                ", "Ah, Peter has been ",
						"the spirit of ", "intellectual and ", "physical tests,", " and many eventually",
						" find the heart of", " the dragon. And use", " their wisdom to ", "flee the danger." };
			}
			// The 11 ending lines give 11 * 20 + 300 = 520: 260 paints at 2 pixels each, or 52
			// with speedUp.
			int totalHeight = (endingLines.length * 20) + 300;
			if (totalHeight - frame > 0) {
				for (int i = 0; i < endingLines.length; i++) {
					graphics.setColor(0x2cf2bc);
					graphics.drawString(endingLines[i], screenWidth / 2, 300 + (i * 20) - frame, Graphics.HCENTER | Graphics.TOP);
				}
				if (speedUp) {
					frame += 10;
				} else {
					frame += 2;
				}
			} else {
				endingLines = null;
				frame = 0;

				scene = sceneMainMenu;
			}
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, screenWidth, 30);

		} catch (Exception e) {

			System.out.println("ffffffffffffffffffffffff");
		}
	}

	/**
	 * Shows the fixed text in pages of 8 outlined lines, using frame as the page number, with
	 * arrows for the pages that exist on either side.
	 */
	private void drawHelpScreen(Graphics graphics) {
		String[] instructions = { "story", "             ", "Ah, Peter is a ", "treasure hunter,", " Fam explore to",
				" find the treasure", " of the love of ", "his life that day ", "he had received a",
				" mysterious ", "invitation from ", "the East. ", "An anonymous help", " employers to ",
				"require ah, Peter", " found hidden in ", "the ancient Chinese", "Old ruins of sacred", " objects ",
				"“Dragon Heart” with", "a simple map legend", "“Dragon Heart” is ", "currently the world",
				" knowThe.", " most powerful ", "magic items. Ah, ", "Peter has been since", " the map, of course,",
				" to find out. But ", "the road will never ", "be as simple as that", " insidious beast ",
				"ferocious enemy ", "deadly traps, ah, ", "Peter has been ", "waiting for the ", "challenge. At the",
				" same time, ah, Dr. ", "Peter Piot also ", "require in-depth ", "need in-depth series",
				" of tests to find ", "this mysterious", "“Dragon Heart” and use", " their wisdom to escape",
				" from danger.", "", "Rules", "", "A small red mark through", " the door clearance", "",
				"Operation guide", "The arrow keys and the", " corresponding number", " keys to control the",
				" movement of the ", "protagonist", "Number 1 button to ", "select the points",
				"The left softkey to ", "suspend the game", "Exhaled right softkey", " menu" };

		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		int linesPerPage = 8;
		// Ceiling division: the 64 lines give 63 / 8 + 1 = 8 pages.
		helpPageCount = (instructions.length - 1) / linesPerPage + 1;

		// Wraps an out-of-range page back into range: for example 9 becomes (9 + 8) % 8 = 1 and -1
		// becomes 7.
		if (frame >= helpPageCount || frame < 0) {
			frame = (frame + helpPageCount) % helpPageCount;
		}

		int startIndex = frame * linesPerPage;
		graphics.setColor(0x2cf2bc);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);

		// Stops at the end of the array so that a short last page does not index past it.
		for (int i = 0; i < linesPerPage && startIndex + i < instructions.length; i++) {
			drawOutlinedText(graphics, instructions[startIndex + i], screenWidth / 2, 10 + i * 20);
		}

		graphics.setColor(0xffffff);
		// << is drawn starting at the centre and >> ending there, so they sit side by side at y
		// 280.
		if (frame != 0) {
			graphics.drawString("<<", screenWidth / 2, 280, Graphics.TOP | Graphics.LEFT);
		}
		if (frame != helpPageCount - 1) {
			graphics.drawString(">>", screenWidth / 2, 280, Graphics.TOP | Graphics.RIGHT);
		}

		graphics.drawString("Return", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Draws text with a two-layer outline: four grey copies offset by 2 pixels, four near-white
	 * copies offset by 1 pixel, then the dark text itself on top, nine draws per call. The dark
	 * colour stays set afterwards.
	 */
	public void drawOutlinedText(Graphics graphics, String text, int x, int y) {
		graphics.setColor(0x918f8f);
		graphics.drawString(text, x - 2, y, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(text, x + 2, y, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(text, x, y - 2, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(text, x, y + 2, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(0xfdf9f9);
		graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(0x241f20);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	public static void drawPlainText(Graphics g, String text, int x, int y) {
		g.setColor(0x2cf2bc);
		g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Builds the credit lines lazily and draws them outlined, 30 pixels apart from y 20, with a
	 * Return label whose key is handled in keyPressed.
	 */
	public void drawCredits(Graphics graphics) {

		if (creditLines == null) {
			creditLines = new String[] { "", "supplied by nordvale", "", "", "", "", "", "" };
		}

		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 176, 208);

		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		graphics.setFont(font);

		int startY = 20;
		int lineHeight = 30;

		// Empty strings still take their slot, so the second entry always sits at y 50.
		for (int i = 0; i < creditLines.length; i++) {
			drawOutlinedText(graphics, creditLines[i], screenWidth / 2, startY + i * lineHeight);
		}

		graphics.setColor(0xffffff);
		graphics.drawString("Return", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Replaces the music: stops the old player and closes its stream, then opens the resource,
	 * creates and realizes a MIDI player and sets it to loop. The player is not started here;
	 * setMusicPlaying does that from paint. A failure on the first load leaves midiPlayer null,
	 * which setMusicPlaying checks for.
	 */
	private void loadMusic(String filePath) {
		try {

			if (midiPlayer != null)
				midiPlayer.stop();
			if (midiStream != null)
				midiStream.close();

			midiStream = getClass().getResourceAsStream(filePath);

			midiPlayer = Manager.createPlayer(midiStream, "audio/midi");

			midiPlayer.realize();

			// -1 is the MMAPI value for looping indefinitely; realize has already run, as
			// setLoopCount requires.
			midiPlayer.setLoopCount(-1);

		} catch (Exception ex) {
			System.out.println("this is LoadMusic Error" + ex);
		}
	}

	/**
	 * 1 starts the player if it is not already started, and any other value stops it; errors are
	 * printed. It runs on every paint.
	 */
	private void setMusicPlaying(byte shouldPlay) {
		try {
			if (midiPlayer != null) {
				if (shouldPlay == 1) {
					if (midiPlayer.getState() != Player.STARTED) // 已在播放时再调用start会与循环播放死锁
						midiPlayer.start();
				} else
					midiPlayer.stop();
			}
		} catch (Exception ex) {
			System.out.println("this is PlayMusic Error" + ex);
		}
	}

	/**
	 * Draws the two sound rows and a box around the selected one: audioOff 0 boxes x 55 to 170, y
	 * 95 to 125 around the first row, and 1 moves the box down 40 pixels.
	 */
	public void drawAudioOptions(Graphics graphics) {
		clearScreen(graphics, 0x000000);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		graphics.setFont(font);
		graphics.setColor(0, 255, 255);

		graphics.drawString("audio", 80, 100, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("audio", 80, 100 + 40, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("on", 160, 100, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("off", 160, 100 + 40, Graphics.TOP | Graphics.HCENTER);

		if (audioOff == 0) {

			graphics.setColor(0xffff00);
			graphics.drawRect(55, 95, 115, 30);
		} else {

			graphics.setColor(0xffff00);
			graphics.drawRect(55, 95 + 40, 115, 30);
		}

		// The start variant leaves with the fire key, so it shows no Return label.
		if (scene != sceneStartAudio) {
			graphics.drawString("Return", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		}

	}

	/**
	 * Reveals the freshly loaded map with a shrinking black iris. Four 90-degree arcs of a
	 * 480-pixel circle centred on (120, 160) cover the whole screen, since the farthest corner is
	 * only 200 pixels away. Each paint adds 2 to frame, so each arc's sweep shrinks by 8 degrees.
	 */
	private void drawTransition(Graphics graphics) {

		int totalFrames = 24; // 总的动画帧数
		int numArcs = 4; // 分布在圆周上的条数

		// 清空屏幕
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		try {
			gameMap.draw(graphics);
		} catch (Exception e) {
			System.out.println("3213213123213212= " + e);
		}

		// Each stage sets the same black, so the arc colour does not change during the animation.
		if (frame <= totalFrames / 6) {
			graphics.setColor(0x000000); // 第一种颜色
		} else if (frame <= totalFrames / 3) {
			graphics.setColor(0x000000); // 第二种颜色
		} else if (frame <= 2 * totalFrames / 3) {
			graphics.setColor(0x000000); // 第三种颜色
		} else if (frame <= totalFrames) {
			graphics.setColor(0x000000); // 第四种颜色
		}

		// Arcs are drawn for frames 0 to 20, with sweeps from 90 down to 10 degrees; at 22 nothing
		// covers the map.
		if (frame < 22) {
			for (int i = 0; i < numArcs; i++) {
				graphics.fillArc(-screenWidth / 2, -screenHeight / 4 , 480, 480, (360 - i * 90) , (90 - frame * 4));
			}
		}

		frame += 2;
		// frame must arrive exactly at 24, so the scene must start with an even frame; drawLoading
		// leaves it at 0.
		if (frame == totalFrames) {
			scene = scenePlaying;
			frame = 0;
		}
	}

	/**
	 * Handles the global soft keys first and then the per-scene switch. Soft right can change the
	 * scene before the switch, so the switch sees the new scene: in help, for example, soft right
	 * moves to the main menu, and the main-menu case then ignores that key.
	 */
	protected void keyPressed(int keyCode) {
		if (keyCode == KEY_SOFT_RIGHT) {
			if (scene == sceneStory) {
				frame = 0;
				scene = sceneLoading;
			} else if (scene == sceneAbout || scene == sceneAudio) {
				scene = sceneMainMenu;
			} else if (scene == sceneHelp) {
				frame = 0;
				scene = sceneMainMenu;
			}
		}

		else if (keyCode == KEY_SOFT_LEFT) {
			// The flag is set by every left soft press in any scene; the scrolls read it.
			speedUp = true;
		}

		switch (scene) {

		case sceneMainMenu:
			switch (keyCode) {

			case KEY_UP:

				// The main menu has five entries and wraps from 0 to 4 in both directions.
				if (menuIndex >= 0) {
					menuIndex--;
					if (menuIndex < 0)
						menuIndex = 4;
				}

				break;

			case KEY_DOWN:

				if (menuIndex <= 4) {
					menuIndex++;
					if (menuIndex >= 5)
						menuIndex = 0;
				}
				break;

			case KEY_FIRE:
				if (menuIndex == 0) {
					scene = sceneStartAudio;
				} else if (menuIndex == 1) {
					scene = sceneAudio;
				} else if (menuIndex == 2) {
					scene = sceneHelp;
				} else if (menuIndex == 3) {
					scene = sceneAbout;
				} else if (menuIndex == 4) {
					scene = sceneExit;
				}
				// Reset so that the next menu opens on its first entry.
				menuIndex = 0;

				break;
			}
			break;
		case sceneGameAudio:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				scene = sceneGameMenu;
				break;
			case KEY_DOWN:

				// Down and up both just flip audioOff between 0 and 1.
				audioOff++;
				if (audioOff > 1) {
					audioOff = 0;
				}

				break;

			case KEY_UP:

				audioOff--;
				if (audioOff < 0) {
					audioOff = 1;
				}
				break;
			}
			break;

		case sceneHelp:
			switch (keyCode) {
			case KEY_RIGHT:
				if (frame < (helpPageCount - 1)) {
					frame++;
				}
				break;
			case KEY_LEFT:
				if (frame > 0) {
					frame--;
				}
				break;

			}
			break;
		case sceneAbout:
			break;
		case sceneAudio:
			switch (keyCode) {

			case KEY_DOWN:

				audioOff++;
				if (audioOff > 1) {
					audioOff = 0;
				}

				break;

			case KEY_UP:

				audioOff--;
				if (audioOff < 0) {
					audioOff = 1;
				}
				break;

			}
			break;
		case scenePlaying:

			// Every key pressed during play reaches the hero first, including the soft keys that
			// then leave the scene.
			hero.handleKey(keyCode);
			switch (keyCode) {
			case KEY_SOFT_RIGHT:

				scene = sceneGameMenu;
				break;
			case KEY_SOFT_LEFT:

				scene = scenePause;
				break;
			}

			break;
		case sceneStartAudio:
			switch (keyCode) {

			case KEY_FIRE:

				scene = sceneStory;
				break;
			case KEY_DOWN:

				audioOff++;
				if (audioOff > 1) {
					audioOff = 0;
				}

				break;

			case KEY_UP:

				audioOff--;
				if (audioOff < 0) {
					audioOff = 1;
				}
				break;
			}
			break;
		case sceneGameMenu:
			switch (keyCode) {

			case KEY_UP:

				if (menuIndex >= 0) {
					menuIndex--;
					if (menuIndex < 0)
						menuIndex = 3;
				}

				break;

			case KEY_DOWN:

				if (menuIndex <= 3) {
					menuIndex++;
					if (menuIndex >= 4)
						menuIndex = 0;
				}
				break;

			case KEY_FIRE:

				if (menuIndex == 0) {
					scene = scenePlaying;
				} else if (menuIndex == 1) {
					scene = sceneGameAudio;
				} else if (menuIndex == 2) {
					scene = sceneMainMenu;
				} else if (menuIndex == 3) {
					scene = sceneExit;
				}
				menuIndex = 0;

				break;
			}
			break;
		case sceneLevelSelect:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				scene = scenePlaying;
				break;

			case KEY_FIRE:

				// Refreshes progress so the lock check uses the stored value; the level under the
				// cursor is allowed when its number does not exceed unlockedLevels.
				loadProgress();
				if (levelCursor + 1 <= unlockedLevels) {
					currentLevel = (byte) (levelCursor + 1);
					scene = sceneLoading;
					levelCursor = 0;
				}

				break;

			case KEY_RIGHT:
				// The cursor stays within 0 to 9 and moves one step per press.
				if (levelCursor < 9) {
					levelCursor++;
					if (levelCursor > 9) {
						levelCursor = 0;
					}
				}
				break;
			case KEY_LEFT:
				if (levelCursor > 0) {
					levelCursor--;
					if (levelCursor < 0) {
						levelCursor = 0;
					}
				}
				break;
			}
			break;
		case scenePause:
			switch (keyCode) {
			// Left soft both enters pause during play and leaves it here.
			case KEY_SOFT_LEFT:

				scene = scenePlaying;
				break;
			}
			break;
		}

	}

	/**
	 * Forwards releases to the hero only while playing; other scenes ignore them.
	 */
	protected void keyReleased(int keyCode) {
		if (scene == scenePlaying) {
			hero.releaseKey(keyCode);
		}
	}

	/**
	 * Decodes a packed image resource. It has a 4-byte masked header with two unsigned 16-bit
	 * values (buffer size and image count), then a masked table of 16-bit lengths, then each
	 * image's bytes masked and passed to Image.createImage. Each mask is an XOR with a fixed byte,
	 * applied in place. On any exception it prints a message and returns what was built so far,
	 * which may be null or have null slots.
	 */
	public Image[] loadImageArray(String path) {
		Image[] imageArray = null;
		DataInputStream dis;
		ByteArrayInputStream bais;

		InputStream rd;
		byte[] b = null;
		int i;
		int bufferLength = 0;
		int imageCount = 0;
		int[] imageLengths = null;
		byte[] imageBuffer = null;
		try {
			rd = this.getClass().getResourceAsStream(path);
			if (b == null) {
				b = new byte[1000];
			}

			// The stream over b is created before the XOR loop, but ByteArrayInputStream reads the
			// array itself, so readChar below sees the bytes after the XOR.
			rd.read(b, 0, 4);
			bais = new ByteArrayInputStream(b);
			dis = new DataInputStream(bais);
			for (i = 0; i < 4; i++) {
				b[i] = (byte) (b[i] ^ 0xED);
			}

			bufferLength = dis.readChar();

			imageCount = dis.readChar();

			// One shared buffer serves every image, so the header's size must cover the longest
			// image.
			imageBuffer = new byte[bufferLength];

			if (imageLengths == null) {
				imageLengths = new int[imageCount];
			}
			bais = null;
			System.gc();

			// A fresh stream starts at b[0], where the length table is now stored, two bytes per
			// image.
			rd.read(b, 0, imageCount * 2);
			bais = new ByteArrayInputStream(b);
			dis = new DataInputStream(bais);
			for (i = 0; i < imageCount * 2; i++) {
				b[i] = (byte) (b[i] ^ 0xBA);
			}

			for (i = 0; i < imageCount; i++) {
				imageLengths[i] = dis.readChar();

			}

			bais = null;
			System.gc();

			if (imageArray == null) {
				imageArray = new Image[imageCount];

				for (i = 0; i < imageCount; i++) {
					imageArray[i] = null;
				}
			}

			for (i = 0; i < imageCount; i++) {

				if (imageArray[i] == null) {

					// Images are read in table order straight from the resource stream, and only
					// the first imageLengths[i] bytes of the buffer are unmasked and decoded.
					rd.read(imageBuffer, 0, imageLengths[i]);

					for (int j = 0; j < imageLengths[i]; j++) {
						imageBuffer[j] = (byte) (imageBuffer[j] ^ 0xCD);
					}
					imageArray[i] = Image.createImage(imageBuffer, 0, imageLengths[i]);
				}
			}

			return imageArray;
		} catch (Exception exception) {
			System.out.println("image array new" + exception.getMessage());
		}

		return imageArray;
	}

	/**
	 * When the canvas is hidden during play, switches to pause, where the hero is neither drawn
	 * nor given keys, and stops the music at once rather than at the next paint.
	 */
	public void hideNotify() {
		if (scene == scenePlaying) {

			scene = scenePause;

			setMusicPlaying((byte) 0);
		}
	}

	public void showNotify() {

	}

	/**
	 * Draws a whole image through the region path, so it gets the same clip handling.
	 */
	public void drawImageAnchored(Graphics g, Image img, int x, int y, int anchor) {

		drawImageRegion(g, img, x, y, 0, 0, img.getWidth(), img.getHeight(), anchor);
	}

	/**
	 * The region is given as a byte rectangle {x, y, w, h}, like the entries of keyRects and
	 * buttonRects.
	 */
	public void drawSpriteBytes(Graphics g, Image img, int x, int y, byte[] spriteRect, int anchor) {
		drawImageRegion(g, img, x, y, spriteRect[0], spriteRect[1], spriteRect[2], spriteRect[3], anchor);
	}

	/**
	 * Same as drawSpriteBytes, for rectangles held as shorts.
	 */
	public void drawSpriteShorts(Graphics g, Image img, int x, int y, short[] spriteRect, int anchor) {
		drawImageRegion(g, img, x, y, spriteRect[0], spriteRect[1], spriteRect[2], spriteRect[3], anchor);
	}

	/**
	 * Draws the part of img at (srcX, srcY, srcW, srcH) so that the part sits at x, y under the
	 * given anchor. It clips to the destination rectangle and draws the whole image shifted so
	 * that the source corner lands on the clip corner. The clip is then reset to the full view,
	 * which replaces any clip the caller had set.
	 */
	public void drawImageRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int srcW, int srcH, int anchor) {
		if (isOnScreen(x, y, srcW, srcH, anchor)) {

			switch (anchor) {

			// 0 is handled as top-left; anchors not listed draw nothing but still reset the clip.
			case 0:
			case Graphics.TOP | Graphics.LEFT:
				g.setClip(x, y, srcW, srcH);
				g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
				break;
			case Graphics.HCENTER | Graphics.VCENTER:

				// Example: x 100, y 50 with source {18, 54, 54, 18} clips to (73, 41, 54, 18) and
				// draws the sheet at (55, -13), so pixel (18, 54) lands on (73, 41).
				g.setClip(x - (srcW >>> 1), y - (srcH >>> 1), srcW, srcH);
				g.drawImage(img, x - srcX - (srcW >>> 1), y - srcY - (srcH >>> 1), Graphics.TOP | Graphics.LEFT);
				break;
			case Graphics.HCENTER | Graphics.TOP:
				g.setClip(x - (srcW >>> 1), y, srcW, srcH);
				g.drawImage(img, x - srcX - (srcW >>> 1), y - srcY, Graphics.TOP | Graphics.LEFT);
				break;
			case Graphics.RIGHT | Graphics.TOP:
				g.setClip(x - srcW, y, srcW, srcH);
				g.drawImage(img, x - srcX - srcW, y - srcY, Graphics.TOP | Graphics.LEFT);
				break;
			case Graphics.HCENTER | Graphics.BOTTOM:

				g.setClip(x - (srcW >>> 1), y - srcH, srcW, srcH);
				g.drawImage(img, x - srcX - (srcW >>> 1), y - srcY - srcH, Graphics.TOP | Graphics.LEFT);
				break;
			case Graphics.LEFT | Graphics.BOTTOM:

				g.setClip(x, y - srcH, srcW, srcH);
				g.drawImage(img, x - srcX, y - srcY - srcH, Graphics.TOP | Graphics.LEFT);
				break;
			}

			g.setClip(0, 0, this.viewWidth, this.viewHeight);
		}
	}

	public boolean isOnScreen(int ax, int ay, int width, int height, int anchor) {
		switch (anchor) {
		case Graphics.TOP | Graphics.LEFT:
			if (ax > -width && ax < this.viewWidth && ay > -height && ay < this.viewHeight) {
				return true;
			}
			break;
		case Graphics.LEFT | Graphics.BOTTOM:
			if (ax > -width && ax < this.viewWidth && ay > 0 && ay < this.viewHeight + height) {
				return true;
			}
			break;

		}
		return true;
	}

	/**
	 * Turns a tap into a key code or a layout edit. Column 2 of sprite row 19 holds the mode: 0 is
	 * layout editing, 1 is normal play and 2 marks a key pressed on the keypad. In normal mode the
	 * tap is hit-tested against the visible keys; in edit mode it selects, resizes, moves or
	 * toggles sprites. The resulting code, or 0 if nothing was hit, goes to keyPressed.
	 */
	public void pointerPressed(int x, int y) {
		int keyCode = 0;

		// 恢复原始坐标
		if (cameraX != 0 || cameraY != 0) {
			for (int i = 0; i < sprites.length; i++) {
				sprites[i][0] = sprites[i][0] + cameraX;
				sprites[i][1] = sprites[i][1] + cameraY;
			}
		}

		// 检查布局按钮
		if (sprites[19][2] == 1 || sprites[19][2] == 0) {
			// The mode button is as wide as buttonImage and 18 pixels high; a tap on it flips
			// between editing and normal mode.
			if (pointInRect(x, y, sprites[19][0], sprites[19][1], buttonImage.getWidth(), buttonRects[5][3])) {
				if (sprites[19][2] == 0) {
					sprites[19][2] = 1;
				} else if (sprites[19][2] == 1) {
					sprites[19][2] = 0;
				}
			}
		}
		// A held state of 2 left over from the last key falls back to normal mode on the next
		// press.
		if (sprites[19][2] != 0 && sprites[19][2] != 1) {
			sprites[19][2] = 1;
		}

		// 处理虚拟按键点击
		if (sprites[19][2] != 0) {
			// Later checks overwrite keyCode, so where rectangles overlap the direction keys,
			// tested last, win.
			if (pointInRect(x, y, sprites[10][0], sprites[10][1], sprites[10][4], sprites[10][5])
					&& sprites[10][2] == 0) {
				keyCode = 'j';
				sprites[19][2] = 2; // 触发自定义按钮的持续按键状态
				pressedSprite = 10;
			} else if (pointInRect(x, y, sprites[11][0], sprites[11][1], sprites[11][4], sprites[11][5])
					&& sprites[11][2] == 0) {
				keyCode = 'u';
				sprites[19][2] = 2; // 触发自定义按钮的持续按键状态
				pressedSprite = 11;
			}

			// 检查数字键
			for (byte i = 7; i <= 16; i++) {
				if (pointInRect(x, y, sprites[i][0], sprites[i][1], sprites[i][4], sprites[i][5])
						&& sprites[i][2] == 0) {
					// Rows 7 to 16 give the digit characters: row 7 is '0' and row 16 is '9'.
					keyCode = i + '0' - 7;
					sprites[19][2] = 2; // 触发自定义按钮的持续按键状态
					pressedSprite = i;
					break;
				}
			}

			// 检查方向键
			for (byte i = 0; i < 7; i++) {
				if (pointInRect(x, y, sprites[i][0], sprites[i][1], sprites[i][4], sprites[i][5]) && sprites[i][2] == 0) {
					// Rows 0 to 6 give -1 to -7: KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT, KEY_FIRE
					// and the two soft keys, in that order.
					keyCode = -(i + 1);
					sprites[19][2] = 2; // 触发自定义按钮的持续按键状态
					pressedSprite = i;
					break;
				}
			}
		} else if (sprites[19][2] == 0) {
			// 处理自定义布局编辑
			// 调整选中精灵的大小
			if (pointInRect(x, y, sprites[selectedSprite][0] + sprites[selectedSprite][4] - 5,
					sprites[selectedSprite][1] + sprites[selectedSprite][5] - 5, 5, 5)) {
				// The handle is the 5 by 5 square inside the selected sprite's bottom-right
				// corner; pointerDragged resizes from the corner stored here.
				resizing = true;
				resizeStartY = sprites[selectedSprite][1];
				resizeStartX = sprites[selectedSprite][0];
			} else if (!pointInRect(x, y, sprites[selectedSprite][0], sprites[selectedSprite][1],
					sprites[selectedSprite][4], sprites[selectedSprite][5])) {
				// 选择一个不同的精灵
				for (byte i = 0; i < (sprites.length - 3); i++) {
					// Only the 19 keypad rows are candidates, since rows 19 to 21 hold controls
					// and offsets, and a hidden key cannot be picked by tapping it.
					if (pointInRect(x, y, sprites[i][0], sprites[i][1], sprites[i][4], sprites[i][5])
							&& sprites[i][2] == 0) {
						selectedSprite = i;
						break;
					}
				}
				resizing = false;
			} else {
				resizing = false;
			}

			// 微调选中精灵的控制
			if (pointInRect(x, y,
					sprites[20][0] + viewWidth / 2 - 15, sprites[20][1] + viewHeight - keyImage.getHeight() / 6 - 30,
					sprites[19][4], sprites[19][5])) {
				// 切换选中精灵的可见性
				if (sprites[selectedSprite][2] == 0) {
					sprites[selectedSprite][2] = 1;
				} else {
					sprites[selectedSprite][2] = 0;
				}
			} else if (pointInRect(x, y,
					sprites[20][0] + viewWidth / 2 - keyImage.getWidth() / 2 - keyImage.getWidth() / 6 / 2,
					sprites[20][1] + viewHeight - keyImage.getHeight() / 6 - 30, keyImage.getWidth() / 4,
					keyImage.getHeight() / 6)) {
				// 切换到上一个拖动图标
				if (selectedSprite <= 0) {
					// Previous and next wrap over rows 0 to 18 without checking visibility, so a
					// hidden sprite can still be selected and shown again.
					selectedSprite = 18;
				} else {
					selectedSprite--;
				}
			} else if (pointInRect(x, y,
					sprites[20][0] + viewWidth / 2 + keyImage.getWidth() / 2 - keyImage.getWidth() / 6 / 2,
					sprites[20][1] + viewHeight - keyImage.getHeight() / 6 - 30, keyImage.getWidth() / 4,
					keyImage.getHeight() / 6)) {
				// 切换到下一个拖动图标
				if (selectedSprite >= 18) {
					selectedSprite = 0;
				} else {
					selectedSprite++;
				}
			} else if (pointInRect(x, y,
					sprites[21][0] + viewWidth / 2 - buttonImage.getWidth() / 2 - keyRects[20][2],
					sprites[21][1] + viewHeight / 2 - buttonRects[0][3], sprites[19][4], sprites[19][5])
					&& sprites[selectedSprite][2] == 0 && sprites[selectedSprite][4] > 20 && sprites[19][3] == 0) {
				// The size buttons act only on a visible selection while keys are displayed, and
				// start only when the size is not already at its bound: width above 20 to shrink
				// it, below the screen width to grow it.
				movingLeft = true;
			} else if (pointInRect(x, y,
					sprites[21][0] + viewWidth / 2 + buttonImage.getWidth() / 2,
					sprites[21][1] + viewHeight / 2 - buttonRects[0][3], sprites[19][4], sprites[19][5])
					&& sprites[selectedSprite][2] == 0 && sprites[selectedSprite][4] < screenWidth
					&& sprites[19][3] == 0) {
				movingRight = true;
			} else if (pointInRect(x, y,
					sprites[21][0] + viewWidth / 2 - buttonImage.getWidth() / 2 - keyRects[20][2],
					sprites[21][1] + viewHeight / 2 + buttonRects[1][3], sprites[19][4], sprites[19][5])
					&& sprites[selectedSprite][2] == 0 && sprites[selectedSprite][5] > 20 && sprites[19][3] == 0) {
				movingUp = true;
			} else if (pointInRect(x, y,
					sprites[21][0] + viewWidth / 2 + buttonImage.getWidth() / 2,
					sprites[21][1] + viewHeight / 2 + buttonRects[1][3], sprites[19][4], sprites[19][5])
					&& sprites[selectedSprite][2] == 0 && sprites[selectedSprite][5] < screenHeight
					&& sprites[19][3] == 0) {
				movingDown = true;
			} else if (pointInRect(x, y,
					sprites[19][0], sprites[19][1] - buttonImage.getHeight() / 6, buttonImage.getWidth(),
					buttonRects[2][3])) {
				// 切换按键显示
				if (sprites[19][3] == 0) {
					sprites[19][3] = 1;
				} else {
					sprites[19][3] = 0;
				}
			}
			// 拖动选中的精灵
			if (pointInRect(x, y, sprites[selectedSprite][0],
					sprites[selectedSprite][1], sprites[selectedSprite][4], sprites[selectedSprite][5])
					&& sprites[selectedSprite][2] == 0) {
				// Column 3 of a key row is its dragging flag, which pointerReleased clears again.
				sprites[selectedSprite][3] = 1;
				dragOffsetX = x - sprites[selectedSprite][0];
				dragOffsetY = y - sprites[selectedSprite][1];
			}
		}

		// 恢复相机偏移
		if (cameraX != 0 || cameraY != 0) {
			for (int i = 0; i < sprites.length; i++) {
				sprites[i][0] = sprites[i][0] - cameraX;
				sprites[i][1] = sprites[i][1] - cameraY;
			}
		}

		keyPressed(keyCode);
	}

	/**
	 * Repeats the key hit-test of pointerPressed so that keyReleased gets the code of the key
	 * under the finger, then clears the selected sprite's drag flag and all four size flags
	 * whatever the mode.
	 */
	protected void pointerReleased(int x, int y) {
		int keyCode = 0;

		// 恢复相机偏移
		if (cameraX != 0 || cameraY != 0) {
			for (int i = 0; i < sprites.length; i++) {
				sprites[i][0] = sprites[i][0] + cameraX;
				sprites[i][1] = sprites[i][1] + cameraY;
			}
		}

		// 处理松开时的持续按键状态
		if (sprites[19][2] != 0) {
			if (pointInRect(x, y, sprites[10][0], sprites[10][1], sprites[10][4], sprites[10][5])
					&& sprites[10][2] == 0) {
				keyCode = 'j';
				sprites[19][2] = 2; // 触发自定义按钮的持续按键状态
			} else if (pointInRect(x, y, sprites[11][0], sprites[11][1], sprites[11][4], sprites[11][5])
					&& sprites[11][2] == 0) {
				keyCode = 'u';
				sprites[19][2] = 2; // 触发自定义按钮的持续按键状态
			}

			// 检查数字键
			for (byte i = 7; i <= 16; i++) {
				if (pointInRect(x, y, sprites[i][0], sprites[i][1], sprites[i][4], sprites[i][5])
						&& sprites[i][2] == 0) {
					keyCode = i + '0' - 7;
					sprites[19][2] = 2; // 触发自定义按钮的持续按键状态
					pressedSprite = i;
					break;
				}
			}

			// 检查方向键以获取松开状态
			for (byte i = 0; i < 7; i++) {
				if (pointInRect(x, y, sprites[i][0], sprites[i][1], sprites[i][4], sprites[i][5]) && sprites[i][2] == 0) {
					keyCode = -(i + 1);
					sprites[19][2] = 2; // 触发自定义按钮的持续按键状态
					pressedSprite = i;
					break;
				}
			}
		}

		// 重置所有拖动状态
		sprites[selectedSprite][3] = 0; // 取消选中精灵的拖动
		movingLeft = false;
		movingRight = false;
		movingUp = false;
		movingDown = false;
		pressedSprite = 20; // 重置按下的精灵索引

		// 恢复相机偏移
		if (cameraX != 0 || cameraY != 0) {
			for (int i = 0; i < sprites.length; i++) {
				sprites[i][0] = sprites[i][0] - cameraX;
				sprites[i][1] = sprites[i][1] - cameraY;
			}
		}

		// As in pointerPressed, 0 is forwarded when no key was under the finger.
		keyReleased(keyCode);
	}

	/**
	 * Continues a gesture begun in pointerPressed: it resizes while the handle is held and
	 * otherwise moves the dragged sprite in edit mode.
	 */
	protected void pointerDragged(int x, int y) {
		// 恢复原始坐标
		if (cameraX != 0 || cameraY != 0) {
			for (int i = 0; i < sprites.length; i++) {
				sprites[i][0] = sprites[i][0] + cameraX;
				sprites[i][1] = sprites[i][1] + cameraY;
			}
		}

		if (resizing) {
			// 计算新尺寸，确保不小于最小值
			sprites[selectedSprite][4] = x - resizeStartX;
			// Minimum sizes are 60 by 30 for the two soft keys and 30 by 30 for the rest. Example:
			// a resize started at x 100 with the pointer at 120 gives width 20, which is raised to
			// 30.
			sprites[selectedSprite][5] = y - resizeStartY;

			// 软键（5、6）宽度至少为60
			if (selectedSprite == 5 || selectedSprite == 6) {
				if (sprites[selectedSprite][4] < 60)
					sprites[selectedSprite][4] = 60; // 宽度始终至少为2*30
				if (sprites[selectedSprite][5] < 30)
					sprites[selectedSprite][5] = 30;
			} else {
				// 其他所有精灵
				if (sprites[selectedSprite][4] < 30)
					sprites[selectedSprite][4] = 30;
				if (sprites[selectedSprite][5] < 30)
					sprites[selectedSprite][5] = 30;
			}
		} else if (sprites[19][2] == 0) {
			// Moving needs both the drag flag set on press and a visible sprite.
			if ((sprites[selectedSprite][3] == 1) && (sprites[selectedSprite][2] == 0)) {
				// 拖动选中的精灵
				sprites[selectedSprite][0] = x - dragOffsetX;
				sprites[selectedSprite][1] = y - dragOffsetY;
			}
		}

		// 恢复相机偏移
		if (cameraX != 0 || cameraY != 0) {
			for (int i = 0; i < sprites.length; i++) {
				sprites[i][0] = sprites[i][0] - cameraX;
				sprites[i][1] = sprites[i][1] - cameraY;
			}
		}
	}

	/**
	 * Draws the on-screen keypad over every scene and also runs its per-paint state: the
	 * double-tap timer, the blinking resize handle and the 1-pixel size steps of the held edit
	 * buttons. The images and the sprite table are created on the first call.
	 */
	protected void drawKeypad(Graphics graphics) {
		// 更新双击计时器
		if (tapTimer <= doubleTapWindow) {
			// Stops at doubleTapWindow + 1, so the counter does not grow without bound between
			// taps.
			tapTimer++;
		}

		// 确保图片已加载
		if (keyImage == null) {
			try {
				keyImage = Image.createImage("/key.png");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (buttonImage == null) {
			try {
				buttonImage = Image.createImage("/zi.png");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 初始化精灵
		if (sprites == null) {
			// Rows 0 to 18 are keys as {x, y, hidden flag, dragging flag, width, height}. Rows 0
			// to 6 start visible as directions, fire and soft keys, and rows 7 to 18 start hidden
			// in a grid four wide. Row 19 is the mode button, with the mode in column 2 and the
			// key-display flag in column 3. Rows 20 and 21 are only {x, y} offsets for the edit
			// controls. buttonImage must already be loaded, because row 19 reads its size.
			sprites = new int[][] { 
				{ viewWidth / 2 - 15, 0, 0, 0, 30, 30 },
					{ viewWidth / 2 - 15, viewHeight - 30, 0, 0, 30, 30 }, 
					{ 0, viewHeight / 2 - 15, 0, 0, 30, 30 },
					{ viewWidth - 30, viewHeight / 2 - 15, 0, 0, 30, 30 }, 
					{ viewWidth / 2 - 15, viewHeight / 2 - 15, 0, 0, 30, 30 },
					{ 0, 0, 0, 0, 60, 30 }, 
					{ viewWidth - 60, 0, 0, 0, 60, 30 }, 
					{ 0, 0, 1, 0, 30, 30 }, 
					{ 30, 0, 1, 0, 30, 30 }, 
					{ 60, 0, 1, 0, 30, 30 }, 
					{ 90, 0, 1, 0, 30, 30 },
					{ 0, 30, 1, 0, 30, 30 }, 
					{ 30, 30, 1, 0, 30, 30 }, 
					{ 60, 30, 1, 0, 30, 30 }, 
					{ 90, 30, 1, 0, 30, 30 }, 
					{ 0, 60, 1, 0, 30, 30 }, 
					{ 30, 60, 1, 0, 30, 30 },
					{ 60, 60, 1, 0, 30, 30 }, 
					{ 90, 60, 1, 0, 30, 30 },
					{ viewWidth - buttonImage.getWidth(), viewHeight - buttonImage.getHeight() / 6 * 3, 2, 1, 30, 30 },
					{ 0, 0 },
					{ 0, 0 }  };
		}

		graphics.setClip(0, 0, viewWidth, viewHeight);
		// Saved for the pointer handlers, which must compare touch points in the same coordinates
		// the keypad was drawn in.
		cameraX = graphics.getTranslateX();
		cameraY = graphics.getTranslateY();

		// 绘制精灵
		for (int i = 0; i < 19; i++) {
			// 绘制边框
			if ((sprites[i][2] == 0) && (sprites[19][3] == 0)) {
				if (sprites[19][2] == 0) {
					if (selectedSprite == i) {
						// The handle blinks on an 11-paint cycle: 5 paints coloured, 5 black, then
						// one coloured paint that resets the count.
						if (blinkFrame < 5) {
							graphics.setColor(167, 150, 99);
							graphics.fillArc(sprites[selectedSprite][0] + sprites[selectedSprite][4] - 5,
									sprites[selectedSprite][1] + sprites[selectedSprite][5] - 5, 6, 6, 225, 180);
							graphics.setColor(3, 102, 251); // 蓝色
							blinkFrame++;
						} else if (blinkFrame < 10) {
							graphics.setColor(0x000000);
							graphics.fillArc(sprites[selectedSprite][0] + sprites[selectedSprite][4] - 5,
									sprites[selectedSprite][1] + sprites[selectedSprite][5] - 5, 6, 6, 225, 180);
							graphics.setColor(0x000000);
							blinkFrame++;
						} else {
							graphics.setColor(167, 150, 99);
							graphics.fillArc(sprites[selectedSprite][0] + sprites[selectedSprite][4] - 5,
									sprites[selectedSprite][1] + sprites[selectedSprite][5] - 5, 6, 6, 225, 180);
							graphics.setColor(3, 102, 251); // 蓝色
							blinkFrame = 0; // 重置帧
						}
					} else {
						graphics.setColor(3, 102, 251); // 蓝色
					}
				} else {
					graphics.setColor(3, 102, 251); // 蓝色
				}
				// The pressed key overrides the border colour for as long as pressedSprite names
				// it.
				if (pressedSprite == i) {
					graphics.setColor(0, 0, 200);
				}
				graphics.drawRect(sprites[i][0], sprites[i][1], sprites[i][4], sprites[i][5]);
				// Glyph i is centred in sprite i, so the order of keyRects must follow the sprites
				// rows.
				drawSpriteBytes(graphics, keyImage, sprites[i][0] + sprites[i][4] / 2,
						sprites[i][1] + sprites[i][5] / 2, keyRects[i], Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		// 在自定义模式下绘制控件
		if (sprites[19][2] == 0) {
			// Edit controls: the selected sprite's glyph in the middle with the previous and next
			// arrows on either side, then the mode button and, above it, one of two display-toggle
			// frames.
			drawSpriteBytes(graphics, keyImage, sprites[20][0] + viewWidth / 2,
					sprites[20][1] + viewHeight - keyImage.getHeight() / 6 - 30, keyRects[selectedSprite],
					Graphics.HCENTER | Graphics.TOP);
			drawSpriteBytes(graphics, keyImage,
					sprites[20][0] + viewWidth / 2 - keyImage.getWidth() / 2,
					sprites[20][1] + viewHeight - keyImage.getHeight() / 6 - 30, keyRects[19], Graphics.HCENTER | Graphics.TOP);
			drawSpriteBytes(graphics, keyImage,
					sprites[20][0] + viewWidth / 2 + keyImage.getWidth() / 2,
					sprites[20][1] + viewHeight - keyImage.getHeight() / 6 - 30, keyRects[20], Graphics.HCENTER | Graphics.TOP);
			drawSpriteBytes(graphics, buttonImage, sprites[19][0], sprites[19][1], buttonRects[5], 0);

			if (sprites[19][3] == 0) {
				drawSpriteBytes(graphics, buttonImage, sprites[19][0], sprites[19][1] - buttonImage.getHeight() / 6, buttonRects[2],
						0);
			} else {
				drawSpriteBytes(graphics, buttonImage, sprites[19][0], sprites[19][1] - buttonImage.getHeight() / 6, buttonRects[3],
						0);
			}
		} else if (sprites[19][2] == 1) {
			// 持续按键模式 - 只绘制切换按钮
			drawSpriteBytes(graphics, buttonImage, sprites[19][0], sprites[19][1], buttonRects[4], 0);
		}

		// 检查软键（5、6）的尺寸边界
		if (selectedSprite == 5 || selectedSprite == 6) {
			// A size flag is cleared once its dimension is below the minimum (width 60 for soft
			// keys or 30 for others, height one sixth of buttonImage plus 6) or at least the view
			// size.
			if (sprites[selectedSprite][4] < 60)
				movingLeft = false; // 宽度必须为2*30
			else if (sprites[selectedSprite][4] >= viewWidth) {
				movingRight = false;
			}
			if (sprites[selectedSprite][5] < buttonImage.getHeight() / 6 + 6)
				movingUp = false;
			else if (sprites[selectedSprite][5] >= viewHeight) {
				movingDown = false;
			}
		} else {
			if (sprites[selectedSprite][4] < 30) {
				movingLeft = false;
			} else if (sprites[selectedSprite][4] >= viewWidth) {
				movingRight = false;
			}
			if (sprites[selectedSprite][5] < buttonImage.getHeight() / 6 + 6) {
				movingUp = false;
			} else if (sprites[selectedSprite][5] >= viewHeight) {
				movingDown = false;
			}
		}
		// Only one dimension changes per paint, with priority left, right, up, down.
		if (movingLeft) {
			sprites[selectedSprite][4]--;
		} else if (movingRight) {
			sprites[selectedSprite][4]++;
		} else if (movingUp) {
			sprites[selectedSprite][5]--;
		} else if (movingDown) {
			sprites[selectedSprite][5]++;

		}
	}

	/**
	 * Strict comparisons exclude the edges: for a rectangle at (0, 0) of size 30, the point (0, 5)
	 * misses and (1, 1) hits.
	 */
	protected boolean pointInRect(int tpx, int tpy, int spx, int spy, int spw, int sph) {
		// 检查点是否在精灵矩形内
		if (tpx > spx && tpx < spx + spw && tpy > spy && tpy < spy + sph) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns keyCode when the same key came again while tapTimer is still below doubleTapWindow;
	 * otherwise it records the key, restarts the timer and returns 0. Example: the first press
	 * returns 0, drawKeypad raises tapTimer to 1 or 2, and a second press of the same key then
	 * returns it and clears lastKey.
	 */
	protected int checkDoubleTap(int keyCode) {
		// 检查双击
		if (lastKey == keyCode && tapTimer < doubleTapWindow) {
			lastKey = 0;
			return keyCode;
		}
		// 重置双击计时器
		tapTimer = 0;
		lastKey = keyCode;
		return 0;
	}

}
