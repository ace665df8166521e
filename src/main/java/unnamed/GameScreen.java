/*
 * Drives a 128×128 game's screens as a state machine. setNextState only records a request;
 * changeState later applies it, resets frame and phase, and runs that state's entry work. update
 * advances per-state counters, paint draws the current state, and handleKey routes keys to the
 * matching handler. Startup runs through splash states 60, 61 and 62 to the title (0) and main
 * menu (1). A new game alternates wipe 18 and act intro 17, which step through sequenceSteps into
 * story (11), dialog (12) or battle (10), then return to the menu after the last step. initGame
 * creates board, the cache arrays and every resource, so it has to run before the other states are
 * used.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 界面类。定义了绘制各个画面显示效果方法及定时、按键、资源载入等方法。
 */
public class GameScreen {
	/**系统标准字体(小)*/
	public static Font smallFont = Font.getFont(
				Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * The splash and logo images are used only by startup states 60 to 62, and changeState drops
	 * both references on entering state 0.
	 */
	private Image splashImage;
	private Image logoImage;

	/**当前游戏状态*/
	public int state;
	/**下一游戏状态(用于状态转换)*/
	public int nextState = -1;

	/**画面帧计数*/
	public int frame;
	/**画面游戏周期计数*/
	public int phase;
	/**选项值*/
	private int selected;
	
	/**定时器计数器*/
	public int cooldown;

	/**主程序类*/
	private GameCanvas canvas;
	/**游戏说明文本数据*/
	private StringTable textTable;
	/**说明画面的当前页*/
	private int helpPage;
	/**说明画面的页面数*/
	private int pageCount;
	/**打字机效果每列字符数*/
	private int charsPerColumn = 8;
	/**说明文本共有行数*/
	private int lineCount;
	/**游戏主体循环类*/
	public BattleScene board;

	/**随机数*/
	private static Random random;

	/**图像缓存*/
	private Image[] imageCache;
	/**缓存键*/
	private byte[] cacheKeys;
	/**缓存命中计数*/
	private byte[] cacheHits;
	/**最大缓存数*/
	private final static int CACHE_SIZE = 32;
	/**图像共有帧数*/
	private final static int frameCount = 68;
	/**当前图像索引*/
	private int loadedIndex = -1;

	/**原始数据*/
	private byte[] rawData;
	/**偏移量*/
	private int[] offsets;

	/**当前图像*/
	public Image currentImage;

	/**当前数据输入流*/
	public static DataInputStream resStream;

	/**资源文件偏移表*/
	private int[] offsetTable;
	/**偏移计数*/
	private int offsetCount;

	/**各幕标题文本(每个标题占3个字符)*/
	private String actTitles = "   第一幕   第二幕   最终幕         ";

	/**关于画面每行的字符数*/
	private byte[] aboutLineLengths = {
			9, 1, 7, 7, 10, 1, 13, 16
	};
	/**关于画面文本*/
	private String introText =
			"东方不败之风云再起 版本：V1.0中国大陆地区由样例游戏公司独家发行 (C) 示范工坊 2004Power by EXAMPLE";
	/**音效菜单*/
	private String soundMenuText = "继续游戏音效 开退出游戏音效 关";
	/**主菜单*/
	private String mainMenuText = "开始游戏游戏说明关  于退出游戏";

	/**每个菜单选项占用的字符数*/
	private final int unitSize = 4;

	/**按键映射*/
	public byte[] keyMap = {
			-1, -1, -1, -1, -1, -1, 0,  1, -1, -1, -1,  2,
	};
	/**脚本文件*/
	public byte[] scriptData;
	/**标志位*/
	public byte[] flags;

	/**各类角色的精灵数据*/
	public SpriteData[] spriteTables;

	/**播放顺序指针*/
	private byte sequenceIndex = -1;
	/**播放顺序(低4位为状态, 高4位为关卡)*/
	private byte[] sequenceSteps = {
			11 + (1 << 4), 12 + (1 << 4), 10 + (1 << 4), 10 + (2 << 4),
			11 + (2 << 4), 10 + (3 << 4), 11 + (3 << 4),
	};
	/**打字机效果最大列数*/
	private final static int maxColumns = 9;

	/**
	 * Obtained lazily from the Graphics passed to the first paint call, then reused for every
	 * later frame.
	 */
	public DirectGraphics directGraphics;

	/**背景图块图像*/
	public Image tileImage;
	/**背景图像*/
	public Image bgImage;
	/**按钮图像*/
	public Image buttonImage;

	/**剧情文本*/
	private StringTable storyPage;
	/**当前列号*/
	private int columnIndex;
	/**当前行的字符索引*/
	private int charIndex;
	/**当前文本行号*/
	private int lineIndex;
	/**闪烁计数*/
	private int blinkTimer;
	/**文本结束标记*/
	private boolean textDone;

	/**对话场景*/
	public DialogScene dialogScene;

	/**标题音乐*/
	public SoundPlayer titleMusic;
	/**菜单音效*/
	public SoundPlayer menuSound;
	/**音效*/
	public SoundPlayer attackSound1;
	/**音效*/
	public SoundPlayer attackSound2;
	/**音效*/
	public SoundPlayer attackSound3;

	/**
	 * state starts at -1, which matches no case in update or paint, so nothing is drawn until
	 * initGame queues state 60 and changeState applies it.
	 */
	public GameScreen(GameCanvas canvas) {
		this.canvas = canvas;
		GameCanvas.resetFrameDelay();

		state = -1;

		random = new Random(System.currentTimeMillis());
		random.setSeed(System.currentTimeMillis());
	}

	/**
	 * 产生随机数
	 * @param min
	 * @param max
	 * @return
	 */
	public static int randomInRange(int min, int max) {
		// Both bounds are inclusive. With min 2 and max 5 the modulus is 4, so results run 2..5.
		// random is assigned only in the constructor, so a GameScreen must exist before this
		// static method is called.
		return (Math.abs(random.nextInt()) % (max - min + 1)) + min;
	}

	/**
	 * 读取缓存的图像
	 * @param key
	 * @param data
	 * @param index
	 * @return
	 */
	private Image loadCachedImage(int key, byte[] data, int index) {
		// A hit is found by key alone and ignores data and index, so the first image built for a
		// key is returned even if a later call passes different data.
		for (int t = 0; t < CACHE_SIZE; t++) {
			if (cacheKeys[t] == key) {
				cacheHits[t]++;
				return imageCache[t];
			}
		}

		// On a miss, the slot with the fewest hits is replaced, and ties go to the lowest index
		// because the test is strict. After clearImageCache every slot has 0 hits, so empty slots
		// fill in order 0, 1, 2…
		int hitCount = 99999;
		int hitIndex = 0;
		for (int i = 0; i < CACHE_SIZE; i++) {
			if (cacheHits[i] < hitCount) {
				hitCount = cacheHits[i];
				hitIndex = i;
			}
		}

		int start = offsets[key];

		// A blob's length is the gap to the next offset, so offsets needs an entry at key+1.
		int length = offsets[key + 1] - offsets[key];
		if (data != null) {
			// data[0] sets the record size n·3+4, and record index is copied into the frame bytes
			// at start+41 before decoding. With data[0]=4 and index 2, step is 16 and data[33..48]
			// goes to rawData[start+41..start+56]. The copy changes rawData itself, so later
			// decodes of this frame see the patched bytes too.
			int step = (data[0] * 3) + 4;
			System.arraycopy(data, (index * step) + 1, rawData, start + 41,
					step);
		}
		this.imageCache[hitIndex] = Image.createImage(rawData, start, length);

		// A new entry starts at one hit, so it outranks slots that are still empty when the next
		// victim is chosen.
		cacheHits[hitIndex] = 1;
		cacheKeys[hitIndex] = (byte) key;

		return imageCache[hitIndex];
	}

	/**
	 * 清除图像缓存
	 */
	public void clearImageCache() {
		// Key -1 matches no non-negative frame index, and 0 hits makes every slot the first to be
		// reused. currentImage is not touched. The arrays are allocated in initGame, so this needs
		// initGame to have run.
		for (int t = 0; t < CACHE_SIZE; t++) {
			cacheKeys[t] = -1;
			cacheHits[t] = 0;
			imageCache[t] = null;
		}
	}

	/**
	 * 装载
	 * @param idx
	 * @param data
	 * @param index
	 */
	public void loadFrame(int idx, byte[] data, int index) {
		// Resetting loadedIndex makes the fallback showFrame below decode again instead of
		// returning early.
		loadedIndex = -1;
		currentImage = null;

		this.currentImage = loadCachedImage(idx, data, index);

		if (currentImage == null) {
			showFrame(idx);
		}
	}

	/**
	 * 载入指定帧为当前图像
	 * @param idx
	 */
	public void showFrame(int idx) {
		// Only indices 0..frameCount-1 are stored in rawData. Larger indices are ignored and leave
		// currentImage unchanged.
		if (idx >= frameCount) {
			return;
		}

		// Asking again for the frame already shown keeps the existing image without decoding.
		if (loadedIndex == idx) {
			return;
		}

		loadedIndex = -1;
		currentImage = null;

		try {
			int start = offsets[idx];

			int length = offsets[idx + 1] - offsets[idx];
			// If decoding throws, currentImage stays null and loadedIndex stays -1, because the
			// exception is swallowed.
			this.currentImage = Image.createImage(rawData, start, length);

			loadedIndex = idx;
		} catch (Exception e) {
		}
	}

	/**
	 * 创建具体图像
	 * @param idx
	 * @return
	 */
	public Image createFrameImage(int idx) {
		// Returns a fresh image each call and does not change currentImage. It returns null if
		// decoding fails.
		Image result = null;

		try {
			int start = offsets[idx];

			int length = offsets[idx + 1] - offsets[idx];
			result = Image.createImage(rawData, start, length);

			// Because loadedIndex is set here, a following showFrame with the same idx returns
			// early and keeps whatever currentImage holds.
			loadedIndex = idx;
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * 计算显示图像的宽度
	 * @param idx
	 * @return
	 */
	public int getFrameWidth(int idx) {
		// Reads one raw byte at a fixed distance from the frame start, without decoding the image.
		// Indices at or above frameCount give 0.
		if (idx >= frameCount) {
			return 0;
		}
		int start = offsets[idx];
		return rawData[start + 19];
	}

	/**
	 * 计算显示图像的高度
	 * @param idx
	 * @return
	 */
	public int getFrameHeight(int idx) {
		if (idx >= frameCount) {
			return 0;
		}
		int start = offsets[idx];
		return rawData[start + 23];
	}

	/**
	 * 加载游戏主体各个资源
	 */
	public void initGame() {
		// board, spriteTables, flags and the cache arrays must exist before loadResources, which
		// writes into them.
		board = new BattleScene(this);
		this.dialogScene = new DialogScene(this);

		this.spriteTables = new SpriteData[5];

		this.flags = new byte[4];

		imageCache = new Image[CACHE_SIZE];

		cacheKeys = new byte[CACHE_SIZE];
		cacheHits = new byte[CACHE_SIZE];

		// board, spriteTables and the cache arrays must exist before this call, since loading
		// writes into all of them.
		loadResources();

		// linesPerPage is declared below this method, but instance initialisers run during
		// construction, so it is already 8 here.
		lineCount = textTable.count;

		// pageCount is the rounded-up quotient. For example, 20 lines give 2 full pages plus 4
		// lines, so 3 pages, while 0 lines give 0 pages.
		pageCount = lineCount / linesPerPage;
		if (lineCount % linesPerPage != 0) {
			pageCount++;
		}

		// The splash image and logo come from resources loaded above, so states 60 to 62 can draw
		// them.
		setNextState(60);
		// This only reads the '/msn' offset table into offsetTable. seekResource reopens the file
		// each time an entry is needed.
		openResource("/msn");

		System.out.println("loading end");

		cooldown = -100;
	}

	private int linesPerPage = 8; //每页行数

	/**
	 * '/raw' is read in one sequential pass. Each blob's size is the difference of consecutive
	 * offsets, so the read order below must match the file exactly. Blobs 0..67 are frames, 68..73
	 * are six images, 74..78 are sprite tables, 79 the weapon palettes, 80 the script, 81..85
	 * sounds and 86 the text table, so the table needs at least 87 entries.
	 */
	private void loadResources() {
		int tempIndex = -1;
		DataInputStream dataInputStream = null;

		try {
			dataInputStream =
					new DataInputStream("".getClass().getResourceAsStream(
							"/raw"));

			// The count is one unsigned byte, so the table holds at most 255 offsets.
			int total = dataInputStream.readUnsignedByte();

			offsets = new int[total];
			for (int a = 0; a < total; a++) {
				offsets[a] = dataInputStream.readInt();
			}

			// Offsets are positions within the data area after the table. rawData therefore holds
			// exactly frames 0..67, and offsets index into it directly.
			if (frameCount > 0) {
				rawData = new byte[offsets[frameCount]];
				dataInputStream.readFully(rawData); //读取所有静态图像数据
			}
			tempIndex = frameCount;
			board.bonusImage = readImage(dataInputStream, tempIndex);

			tempIndex++;
			this.bgImage = readImage(dataInputStream, tempIndex);

			tempIndex++;
			board.iconImage = readImage(dataInputStream, tempIndex);

			tempIndex++;
			this.splashImage = readImage(dataInputStream, tempIndex);

			tempIndex++;
			this.logoImage = readImage(dataInputStream, tempIndex);

			tempIndex++;
			this.buttonImage = readImage(dataInputStream, tempIndex);

			tempIndex++;
			// Each SpriteData reads its own length from the stream. tempIndex still advances once
			// per table so later blobs find their offsets, and leaves the loop at 79.
			for (int a = 0; a < spriteTables.length; a++) {
				spriteTables[a] = new SpriteData(dataInputStream);
				tempIndex++;
			}

			// Runs after the sprite tables are loaded and before weaponPalettes is assigned.
			board.start();

			board.weaponPalettes = new byte[offsets[tempIndex + 1]
										- offsets[tempIndex]];
			dataInputStream.readFully(board.weaponPalettes); //读取武器调色板

			tempIndex++;
			this.scriptData = new byte[offsets[tempIndex + 1]
										- offsets[tempIndex]];
			dataInputStream.readFully(this.scriptData); //读取脚本数据

			tempIndex++;
			this.titleMusic = new SoundPlayer(dataInputStream,
					offsets[tempIndex + 1] - offsets[tempIndex]);
			tempIndex++;
			this.menuSound = new SoundPlayer(dataInputStream,
					offsets[tempIndex + 1] - offsets[tempIndex]);
			tempIndex++;
			attackSound1 = new SoundPlayer(dataInputStream,
					offsets[tempIndex + 1] - offsets[tempIndex]);
			tempIndex++;
			attackSound2 = new SoundPlayer(dataInputStream,
					offsets[tempIndex + 1] - offsets[tempIndex]);
			tempIndex++;
			this.attackSound3 = new SoundPlayer(dataInputStream,
					offsets[tempIndex + 1] - offsets[tempIndex]);

			// The text table parses its own length, which is why no size is passed.
			tempIndex++;
			textTable = new StringTable(dataInputStream);
		} catch (Exception e) {
			// tempIndex names the blob being read when the failure happened. Every field after it
			// stays null.
			System.out.println("read raw data error at idata = "+tempIndex);
		}

		closeStream(dataInputStream);
		dataInputStream = null;
	}

	/**
	 * 读取图像
	 * @param dataInputStream
	 * @param idata
	 * @return
	 */
	private Image readImage(DataInputStream dataInputStream, int idata) {
		// Bytes are consumed before decoding, so a decode failure still leaves the stream
		// positioned at the next blob and returns null.
		try {
			byte[] imageData = new byte[offsets[idata + 1] - offsets[idata]];
			dataInputStream.readFully(imageData);

			Image image = Image.createImage(imageData, 0, imageData.length);
			imageData = null;

			return image;
		} catch (Exception e) {
			System.out.println("load raw image " + idata + " faild");
		}
		return null;
	}

	/**
	 * 关闭数据输入流.
	 * @param res 数据输入流
	 */
	public static void closeStream(DataInputStream res) {
		if (res != null) {
			try {
				res.close();
			} catch (Exception e) {
			}
		}
		// This clears only the parameter. Callers that want their field cleared set it to null
		// themselves, as loadStory and changeState do.
		res = null;
	}

	/**
	 * 打开资源文件。
	 * @param resPath 资源路径
	 */
	public void openResource(String resPath) {
		// The stream is closed as soon as the table is read. resStream keeps the closed stream
		// until seekResource replaces it.
		try {
			resStream =
					new DataInputStream("".getClass().getResourceAsStream(
							resPath));
			offsetCount = resStream.readUnsignedByte();
			offsetTable = new int[offsetCount];
			for (int a = 0; a < offsetCount; a++) {
				offsetTable[a] = resStream.readInt();
			}
		} catch (Exception e) {
		}

		// After this, offsetCount and offsetTable describe the '/msn' layout that seekResource
		// depends on.
		closeStream(resStream);
	}

	/**
	 * 定位资源文件中的下一个。
	 * @param resPath 资源文件路径名
	 * @param di 资源索引
	 */
	public void seekResource(String resPath, int di) {
		closeStream(resStream);
		try {
			resStream =
					new DataInputStream("".getClass().getResourceAsStream(
							resPath));
			// The header is one count byte plus four bytes per offset, and entry offsets are
			// counted from the end of it. With 12 offsets, entry di starts at 49 +
			// offsetTable[di].
			resStream.skip((offsetCount << 2) + 1 + offsetTable[di]);
		} catch (Exception e) {
			closeStream(resStream);
		}
	}

	/**
	 * 在画布通过矩形剪切区域为绘制指定的Image。
	 * @param g Graphics
	 * @param image 被显示的Image
	 * @param x 剪切区左上角的x坐标
	 * @param y 剪切区左上角的y坐标
	 * @param w 图像在x方向的偏移
	 * @param h 图像在y方向的偏移
	 * @param clipWidth 剪切区宽度
	 * @param clipHeight 剪切区高度
	 */
	public static void drawClipped(Graphics g, Image image, int x, int y,
			int w, int h, int clipWidth, int clipHeight) {
		// Draws the part of image starting at (w, h) inside a clipWidth×clipHeight box at (x, y).
		// For x=10, y=20, w=30, h=0 and a 16×16 clip, the image is placed at (−20, 20), showing
		// image columns 30..45.
		g.setClip(x, y, clipWidth, clipHeight);
		g.drawImage(image, x - w, y - h, Graphics.LEFT | Graphics.TOP);
		// Restores the clip to the full 128×128 screen that all drawing here assumes.
		g.setClip(0, 0, 128, 128);
	}

	/**
	 * 下一个索引
	 * @param i
	 * @param max
	 * @param isLoop
	 * @return
	 */
	public static int nextIndex(int i, int max, boolean isLoop) {
		// Past the end, the index wraps to 0 when isLoop is set and otherwise sticks at max-1.
		// With i=2 and max=3 this gives 0 or 2.
		if (++i >= max) {
			i = isLoop ? 0 : (max - 1);
		}
		return i;
	}

	/**
	 * 上一个索引
	 * @param i
	 * @param max
	 * @param isLoop
	 * @return
	 */
	public static int prevIndex(int i, int max, boolean isLoop) {
		// Mirrors nextIndex. Below 0 it wraps to max-1, or stays at 0 without isLoop.
		if (--i < 0) {
			i = isLoop ? (max - 1) : 0;
		}
		return i;
	}

	/**
	 * 音效菜单按键处理
	 * @param keyCode
	 */
	private void handleSoundMenuKey(int keyCode) {
		// Three entries: 0 resumes the battle, 1 toggles sound, and 2 opens the quit confirmation
		// (21). -7 also resumes the battle directly.
		switch (keyCode) {
		//enter
		case -6:// left soft key
		case Canvas.KEY_NUM5:
			switch (selected) {
			case 0:
				setNextState(10);
				break;
			case 1:
				// Volume has only two settings, 0 and 255. drawSoundMenu reads it to show the on
				// or off label.
				SoundPlayer.volume = SoundPlayer.volume != 0 ? 0 : 255;
				break;
			case 2:
				setNextState(21);
				break;
			}
			break;

		case -7: // ESC
			setNextState(10);
			break;

		case -4:
		case Canvas.KEY_NUM6:
			selected = nextIndex(selected, 3, true);
			menuSound.play();
			break;
		case -3:
		case Canvas.KEY_NUM4:
			selected = prevIndex(selected, 3, true);
			menuSound.play();
			break;
		}
	}

	/**
	 * 主菜单按键事件处理
	 * @param keyCode
	 */
	private void handleMainMenuKey(int keyCode) {
		// Selections: 0 starts a game, 1 opens the help pages (4), 2 the about screen (3), and 3
		// stops the canvas.
		switch (keyCode) {
			case Canvas.KEY_NUM5:
			case -6:// left soft key
				switch (selected) {
					case 0:
						startGame();
						break;
					case 1:
						setNextState(4);
						break;
					case 2:
						setNextState(3);
						break;
					case 3:
						canvas.stop();
						break;
				}
				break;
			case Canvas.KEY_NUM6:
			case -4:
				// mainMenuText holds 16 characters in 4-character units, so this cycles over 4
				// entries.
				selected = nextIndex(selected, mainMenuText.length() / unitSize, true);
				menuSound.play();
				break;
			case Canvas.KEY_NUM4:
			case -3:
				selected = prevIndex(selected, mainMenuText.length() / unitSize, true);
				menuSound.play();
				break;
		}
	}

	/**
	 * 处理按键(数字键)事件
	 * @param keyCode
	 * @param repeatCount
	 */
	public void handleDigitKey(int keyCode, int repeatCount) {
		// Only during battle are the four direction digits forwarded to GameCanvas.pressKey. Other
		// states and keys are ignored.
		switch(state) {
			case 10:
				switch (keyCode) {
					case Canvas.KEY_NUM2:
					case Canvas.KEY_NUM4:
					case Canvas.KEY_NUM6:
					case Canvas.KEY_NUM8:
						GameCanvas.pressKey(keyCode);
						break;
				}

				break;
		}
	}

	/**
	 * 处理按键释放事件
	 * @param keyStates
	 */
	public void onKeyRelease(int keyStates) {
		switch(state) {
			case 1:
				break;
			case 10:
				break;
		}
	}

	/**
	 * 处理按键事件(按键)
	 * @param keyCode
	 */
	public void handleKey(int keyCode) {
		// Every case returns except 11 and 12, so only story and dialog reach the -7 skip check
		// after the switch.
		switch (state) {
			// 首页
			case 0:
				// Any pressed key leaves the title screen.
				if (keyCode != GameCanvas.SENTINEL_KEY)
					setNextState(1);
				return;

				// 主菜单
			case 1:
				handleMainMenuKey(keyCode);
				return;

				// 关于
			case 3:
				switch (keyCode) {
					case -7:
						setNextState(1);
						break;
				}
				return;

			case 4:
				handleScroll(keyCode);
				return;

				// 游戏
			case 10:
				board.onKey(keyCode);
				return;

			case 11:
				if (textDone) {
					switch (keyCode) {
						case -6:// left soft key
						case Canvas.KEY_NUM5:
							setNextState(18);
							break;
					}
				}
			// Case 11 falls through to this break. Pressing 5 or -6 before textDone does nothing,
			// but -7 still skips to the wipe.
			case 12:
				break;

				// 游戏结束
			case 19:
				switch (keyCode) {
					case -7:
						setNextState(1);
						break;
				}
				return;

				// 音效菜单
			case 20:
				handleSoundMenuKey(keyCode);
				return;

				// 退出游戏
			case 21:
				switch (keyCode) {
					case -7:
						setNextState(1);
						break;
					case -6:
						setNextState(10);
						break;
				}
				return;

			default:
				return;
		}

		// 剧情及对话动画中按返回键跳过
		if (keyCode == -7) {
			this.setNextState(18);
		}
	}

	/**
	 * 每帧所需处理内容
	 */
	public void update() {
		// Counters advance here once per update, but states 17 and 18 advance frame inside paint
		// instead.
		switch (this.state) {
			case 0: //首页
				// frame cycles 0..7, and paint shows the prompt while frame < 4, giving four
				// frames on and four off.
				frame++;
				frame &= 7;
				break;

			case 10: //游戏
		        board.update();
		        break;

			case 60: //启动
				// frame reaches 21 on the 21st update, which requests state 61. The request
				// repeats until changeState applies it.
				frame++;
				if (frame > 20) {
					setNextState(61);
				}
				break;

			case 61: //启动
				// Phase 0 runs frames 1..5, then phase 1 restarts frame at 0 and runs until frame
				// 6 requests state 62.
				if (phase == 0) {
					frame++;
					if (frame > 5) {
						phase = 1;
						frame = 0;
					}
				} else {
					frame++;
					if (frame > 5) {
						setNextState(62);
					}
				}
				break;

			case 62: //启动
				// phase was reset to 0 by changeState, so the final logo pose holds for 20 updates
				// before the title.
				phase++;
				if (phase == 20) {
					setNextState(0);
				}
				break;
		}
	}

    /**
     * 改变状态
     */
	public void changeState() {

		// Nothing changes when no request is pending.
		if (nextState < 0)
			return;
		state = nextState;
		nextState = -1;
		frame = 0;
		phase = 0;

		switch (state) {
			case 0:
				// Splash images are only drawn in states 60 to 62 and are not needed after this.
				splashImage = null;
				logoImage = null;
				titleMusic.loop();
				GameCanvas.setFrameDelay(50);
				// Frame 67 is the image painted behind the title and the main menu.
				showFrame(67);
				break;

			case 1:
				selected = 0;
				// Clearing the cache does not reset loadedIndex, so showFrame(67) below keeps
				// currentImage if frame 67 was the last one decoded.
				clearImageCache();
				SoundPlayer.stopPlaying();
				GameCanvas.resetFrameDelay();

				showFrame(67);
				break;

			case 4:
				helpPage = 0;
				break;

			case 17:
				// The low nibble picks the target state and the high nibble the stage. For 28 = 12
				// + (1 << 4), that is dialog for stage 1.
				advanceSequence();
				switch (sequenceSteps[sequenceIndex] & 0x0F) {
					case 10:
						currentImage = null;
						board.restartStage(sequenceSteps[sequenceIndex] >> 4);
						break;

					case 11:
						currentImage = null;
						loadStory();
						break;

					case 12:
						currentImage = null;
						// Dialog entries sit at odd '/msn' indices: stage 1 uses 3 and stage 2
						// would use 5.
						seekResource("/msn", (3 + ((sequenceSteps[sequenceIndex] >> 4) - 1) * 2));
						dialogScene.load(resStream);
						closeStream(resStream);
						resStream = null;
						break;
				}
				break;

			case 18:
				clearImageCache();
				break;

			case 20:
				selected = 0;
				break;
		}
	}

	/**
	 * 设置下一状态
     * @param nextState 下一状态的值
     */
	public void setNextState(int nextState) {
		this.nextState = nextState;
	}

	/**
	 * 关于画面
	 * @param g Graphics
	 */
	private void drawAbout(Graphics g) {
		g.setColor(0xBB7788);
		g.fillRect(0, 0, 128, 128);
		g.setColor(0x7A5D05);
		g.drawRect(1, 1, 128 - 3, 128 - 3);

		// 设置文字色
		g.setColor(0xFFFFFF);

		int maxRows = 8;
		for (int i = 0, w = 0, h = 10; i < maxRows; i++) {
			// Rows take successive lengths from aboutLineLengths. These total 64, so introText must
			// be at least 64 characters.
			g.drawSubstring(introText, w, aboutLineLengths[i], 5, h, Graphics.TOP
					| Graphics.LEFT);
			h += 13;
			w += aboutLineLengths[i];
		}

		drawRightText(g, "返回", 0XFFFFFF);
	}

	/**
	 * 填充显示区域背景。
	 * @param g Graphics
	 * @param clr 24位色
	 */
	public void fillScreen(Graphics g, int clr) {
		g.setColor(clr);
		g.fillRect(0, 0, 128, 128);
	}

	/**
	 * 各个界面绘制路由
	 * @param g Graphics
	 */
	public void paint(Graphics g) {
        if (directGraphics == null) {
        	directGraphics = DirectUtils.getDirectGraphics(g);
        }

        g.setFont(smallFont);
		switch (state) {
			case 0: //首页
				g.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);

				// The prompt is drawn four times in black, offset one pixel each way, then once in
				// white on top, giving it a black outline.
				if (frame < 4) {
					g.setColor(0);
					g.drawString("按任意键开始", (128 >> 1) - 1, 80, Graphics.HCENTER
							| Graphics.TOP);
					g.drawString("按任意键开始", (128 >> 1) + 1, 80, Graphics.HCENTER
							| Graphics.TOP);
					g.drawString("按任意键开始", 128 >> 1, 80 + 1, Graphics.HCENTER
							| Graphics.TOP);
					g.drawString("按任意键开始", 128 >> 1, 80 - 1, Graphics.HCENTER
							| Graphics.TOP);

					g.setColor(0xFFFFFF);
					g.drawString("按任意键开始", 128 >> 1, 80, Graphics.HCENTER
							| Graphics.TOP);
				}
				g.setColor(0);
				g.drawString("样例门户", (128 >> 1) + 1, 128 - 13 + 1,
						Graphics.BOTTOM | Graphics.HCENTER);
				g.drawString("www.portal.example", (128 >> 1) + 1, 128,
						Graphics.BOTTOM | Graphics.HCENTER);
				g.setColor(0xFFFFFF);
				g.drawString("样例门户", 128 >> 1, 128 - 13,
						Graphics.BOTTOM | Graphics.HCENTER);
				g.drawString("www.portal.example", 128 >> 1, 128 - 1,
						Graphics.BOTTOM | Graphics.HCENTER);
				break;

			case 1: // 主菜单
				g.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawMainMenu(g);
				break;

			case 3:
				drawAbout(g);
				break;

			case 4:
				drawScrollPage(g);
				break;

			case 10: // battle画面
				board.paint(g);
				break;

			case 11: //打字机效果动画
				drawTypewriter(g);
				break;

			case 12: //对话动画
				drawDialogScene(g);
				break;

			case 17:
				switch (sequenceSteps[sequenceIndex] & 0x0F) {
					case 10:
						board.drawBackground(g);
						board.drawHud(g);
						break;

					case 11:
						g.setColor(0xC59400);
						g.fillRect(0, 0, 128, 6);
						g.fillRect(0, 128 - 6, 128, 6);
						g.setColor(0xE8C26B);
						g.fillRect(0, 6, 128, 128 - 6 * 2);
						break;

					case 12:
						dialogScene.drawBackground(g);
						board.drawHud(g);
						break;
				}

				g.setColor(0);
				// The black cover starts at x = frame·8 and shrinks rightwards. At frame 16 it
				// begins at x=128 and covers nothing.
				g.fillRect((frame << 3), 0, (128 - (frame << 3)), 128);
				frame++;
				if (frame > 16) {
					setNextState(sequenceSteps[sequenceIndex] & 0x0F);
				}
				g.setColor(0xFFFFFF);
				// actTitles holds 27 characters in 3-character slots. sequenceIndex 1, 3 and 5
				// show the three act names, and the other indices show blank slots.
				g.drawSubstring(actTitles, sequenceIndex * 3, 3, 128 >> 1,
						40, Graphics.HCENTER | Graphics.TOP);
				break;

			case 18:
				g.setColor(0);
				// The reverse of state 17: black grows from the left by 8 px a frame and fills the
				// screen at frame 16.
				g.fillRect(0, 0, (frame << 3), 128);
				frame++;

				if (frame > 16) {
					// When the last sequence step has been played, the wipe returns to the main
					// menu instead of another act intro.
					if (sequenceIndex + 1 >= sequenceSteps.length) {
						setNextState(1);
					} else {
						setNextState(17);
					}
				}
				break;

				// 游戏结束
			case 19:
				drawTitleBar(g, 40);
				g.setColor(0);
				g.drawString("游  戏  结  束", 128 >> 1, 40, Graphics.HCENTER
						| Graphics.TOP);
				g.setColor(0xBB7788);
				g.fillRect(0, 128 - 13 - 3, 128, 16);
				drawRightText(g, "结束", 0);
				break;

				// 音效菜单
			case 20:
				drawSoundMenu(g);
				break;

				// 退出
			case 21:
				drawTitleBar(g, 40);
				g.setColor(0);
				g.drawString("要退出游戏吗", 128 >> 1, 40, Graphics.HCENTER
						| Graphics.TOP);
				g.setColor(0xBB7788);
				g.fillRect(0, 128 - 13 - 3, 128, 16);
				drawRightText(g, "退出", 0);
				drawLeftText(g, "继续", 0);
				break;

			case 60: //启动界面
				fillScreen(g, 0XFFFFFF);
				g.drawImage(splashImage, 5, 5, Graphics.TOP | Graphics.LEFT);
				break;

			case 61: //启动画面
				fillScreen(g, 0XFFFFFF);
				g.drawImage(splashImage, 5, 5, Graphics.TOP | Graphics.LEFT);

				if (phase == 0) {
					// In phase 0 the logo slides in 26 px per frame. At frame 5 its x is 130 −
					// width, exactly where phase 1 starts.
					g.drawImage(logoImage, frame * 26 - logoImage.getWidth(),
							128, Graphics.LEFT | Graphics.BOTTOM);
				} else {
					// Phase 1 backs the logo off one pixel per frame. State 62 holds it at 130 −
					// width − 5, the phase 1 position at frame 5.
					g
							.drawImage(logoImage, 130 - logoImage.getWidth() - frame,
									128, Graphics.LEFT | Graphics.BOTTOM);
				}
				break;

			case 62: //启动画面
				fillScreen(g, 0XFFFFFF);
				g.drawImage(splashImage, 5, 5, Graphics.TOP | Graphics.LEFT);
				g.drawImage(logoImage, 130 - logoImage.getWidth() - 5, 128,
						Graphics.LEFT | Graphics.BOTTOM);
				break;
		}
	}

	/**
	 * 显示左提示信息
     * @param g 绘图Graphics
     * @param text 要显示的各种提示信息
     * @param clr 提示信息颜色
     */
	public void drawLeftText(Graphics g, String text, int clr) {
		g.setColor(clr);
		g.drawString(text, 6, 128 - 3, Graphics.LEFT | Graphics.BOTTOM);
	}

	public void drawRightText(Graphics g, String text, int clr) {
		// 显示提示信息
		g.setColor(clr);
		g.drawString(text, 128 - 6, 128 - 3, Graphics.RIGHT
				| Graphics.BOTTOM);
	}

	/**
	 * 绘制音效菜单
	 * @param g Graphics
	 */
	private void drawSoundMenu(Graphics g) {
		final int h = 40;

		drawTitleBar(g, h);

		// Each label is 4 characters. selected 0, 1 and 2 start at 0, 4 and 8, and sound-off swaps
		// entry 1 for the label at 12.
		int sw = selected * unitSize; //每个选项占4个字符
		switch (selected) {
		case 1: // 音效
			if (SoundPlayer.volume == 0) {
				// No colour is set in this method: drawTitleBar leaves it black, and the label and
				// arrows use that.
				sw = 3 * unitSize;
			}
			break;
		}
		g.drawSubstring(soundMenuText, sw, unitSize, 128 >> 1, h,
				Graphics.HCENTER | Graphics.TOP);

		int he = h + 9;

		// 画左右箭头
		g.drawLine(21, he, 21, he - 6);
		g.drawLine(21 - 1, he, 21 - 4, he - 3);
		g.drawLine(21 - 4, he - 3, 21 - 1, he - 6);

		g.drawLine(106, he, 106, he - 6);
		g.drawLine(106 + 1, he, 106 + 4, he - 3);
		g.drawLine(106 + 4, he - 3, 106 + 1, he - 6);
	}

	/**
	 * 主菜单选项绘制
	 * @param g Graphics
	 */
	private void drawMainMenu(Graphics g) {
		final int h = 59;

		drawMainMenuButtons(g, h);

		g.setColor(0);

		int he = h + 8;
		// Each 4-character label is drawn vertically. Column i sits at x = 33 + 17·i, and
		// character j at y = 67 + 14·j.
		for (int i = 0, w = 33; i < 4; i++) {
			for (int j = 0, y = h + 8; j < 4; j++, y += 14) {
				g.drawSubstring(mainMenuText, i * unitSize + j, 1, w, y, Graphics.LEFT
						| Graphics.TOP);
			}

			w += 17;
		}
	}

	/**
	 * 游戏说明分页显示
	 * @param g Graphics
	 */
	private void drawScrollPage(Graphics g) {
		g.setColor(0xBB7788);
		g.fillRect(0, 0, 128, 128);
		g.setColor(0x7A5D05);
		g.drawRect(1, 1, 128 - 3, 128 - 3);

		// 画指向箭头
		g.setColor(0xFFFFFF);

		// 左边的指向箭头
		if (helpPage > 0) {
			g.drawLine(6, 128 >> 1, 6, (128 >> 1) - 6);
			g.drawLine(6 - 1, 128 >> 1, 6 - 4, (128 >> 1) - 3);
			g.drawLine(6 - 4, (128 >> 1) - 3, 6 - 1, (128 >> 1) - 6);
		}

		// 右边的指向箭头
		if (helpPage < (pageCount - 1)) {
			g.drawLine(128 - 6 - 1, 128 >> 1, 128 - 6 - 1, (128 >> 1) - 6);
			g.drawLine(128 - 6, 128 >> 1, 128 - 6 + 3, (128 >> 1) - 3);
			g.drawLine(128 - 6 + 3, (128 >> 1) - 3, 128 - 6, (128 >> 1)
					- 6);
		}

		// 说明文本

		int len = helpPage * linesPerPage; //文本的起始行号
		// The page starts at line helpPage·8 and stops early when lineCount runs out, so the last
		// page may be short.
		for (int i = 0, h = 7; i < linesPerPage && len < lineCount; i++) {
			g.drawString(textTable.getString(len++), 10, h, Graphics.LEFT
					| Graphics.TOP);
			h += 13;
		}

		// 分页显示
		g.drawString("- " + (helpPage + 1) + "/" + pageCount + " -", 128 >> 1,
				128 - 3, Graphics.HCENTER | Graphics.BOTTOM);

		drawRightText(g, "返回", 0XFFFFFF);
	}

	/**
	 * 滚动页面处理
	 * @param keyCode
	 */
	private void handleScroll(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM6:
		case -4:
			// Both directions clamp at the ends instead of wrapping.
			if (++helpPage >= pageCount) {
				helpPage = (pageCount - 1);
			}
			break;

		case Canvas.KEY_NUM4:
		case -3:
			if (--helpPage < 0) {
				helpPage = 0;
			}
			break;

		case -7:
			setNextState(1);
			break;
		}
	}

	/**
	 * 绘制按钮(主菜单)
	 * @param g Graphics
	 * @param x 横坐标
	 * @param y 纵坐标
	 * @param w 宽
	 * @param h 高
	 * @param n 填充颜色
	 */
	private void drawButton(Graphics g, int x, int y, int w, int h, int n) {
		// 画长方形
		g.setColor(n);
		// Four black lines are drawn at 2 and 4 px from the top and 3 and 5 px from the bottom.
		g.fillRect(x, y, w, h);

		g.setColor(0);
		// 画四条分割线
		g.drawLine(x, y + 2, x + w - 1, y + 2);
		g.drawLine(x, y + 4, x + w - 1, y + 4);
		g.drawLine(x, y + h - 3, x + w - 1, y + h - 3);
		g.drawLine(x, y + h - 5, x + w - 1, y + h - 5);
	}

	/**
	 * 主菜单选项背景
	 * @param g Graphics
	 * @param h 高度
	 */
	private void drawMainMenuButtons(Graphics g, int h) {
		int color;
		for (int i = 0; i < 6; i++) {
			// Six buttons are drawn at x = 14 + 17·i, and the highlighted one is i = selected + 1.
			// For selected 2 that is x = 65, which holds the text column at x = 67. Buttons 0 and
			// 5 are never highlighted.
			color = (i == selected + 1) ? 0XC59400 : 0XBB7788;
			drawButton(g, 14 + 17 * i, h, 15, 68, color);
		}

		g.setColor(0);
		// The arrows sit 37 px below the top of the buttons.
		h += 37;
		// 画左右箭头
		g.drawLine(21, h, 21, h - 6);
		g.drawLine(21 - 1, h, 21 - 4, h - 3);
		g.drawLine(21 - 4, h - 3, 21 - 1, h - 6);

		g.drawLine(106, h, 106, h - 6);
		g.drawLine(106 + 1, h, 106 + 4, h - 3);
		g.drawLine(106 + 4, h - 3, 106 + 1, h - 6);
	}

	/**
	 * 推进播放顺序指针
	 */
	public void advanceSequence() {
		// startGame sets the index to -1, so the first act intro advances it to step 0.
		sequenceIndex++;
	}

	/**
	 * loading 字符文本
	 */
	private void loadStory() {
		// Story entries follow the dialog entries in '/msn': stage 1 uses entry 9, stage 2 uses 10
		// and stage 3 uses 11.
		seekResource("/msn", (9 + (sequenceSteps[sequenceIndex] >> 4) - 1));
		storyPage = null;
		storyPage = new StringTable(resStream);

		closeStream(resStream);
		resStream = null;

		// Resetting position and textDone lets drawTypewriter start from the top right of the
		// first column.
		columnIndex = 0;
		charIndex = 0;
		lineIndex = 0;

		textDone = false;

		cooldown = -100;
	}

	/**
	 * 对话动画
	 * @param g Graphics
	 */
	public void drawDialogScene(Graphics g) {
		// Once the dialog reports finished, the wipe is requested and nothing is drawn this frame.
		if (dialogScene.isFinished()) {
			setNextState(18);
			return;
		}

		dialogScene.paint(g);
		board.drawHud(g);
	}

	/**
	 * 剧情播放
	 * @param g Graphics
	 */
	public void drawTypewriter(Graphics g) {
		g.setColor(0xC59400);
		g.fillRect(0, 0, 128, 6);
		g.fillRect(0, 128 - 6, 128, 6);

		blinkTimer++;
		// At the start of a page, the page is cleared only on the frame where blinkTimer wraps to
		// 0, which is also the only frame that draws. Elsewhere the mask is 1, so one character is
		// drawn every second call.
		if (columnIndex == 0 && charIndex == 0) {
			blinkTimer &= 7;

			if (blinkTimer == 0) {
				g.setColor(0xE8C26B);
				g.fillRect(0, 6, 128, 128 - 6 * 2);
			}
		} else {
			blinkTimer &= 1;
		}

		if (textDone) {
			drawLeftText(g, "继续", 0X000000);
			return;
		}

		// Characters drawn earlier are not redrawn by this method. Each call that gets past here
		// adds one character.
		if (blinkTimer > 0) {
			return;
		}
		g.setColor(0xBBBBBB);
		// Text runs in vertical columns from right to left. Column x is 112 − columnIndex·13 and
		// character y is 10 + charIndex·13. The grey copy is drawn 1 px right and down as a
		// shadow.
		g.drawSubstring(storyPage.getString(lineIndex), charIndex, 1, 112 - columnIndex
				* 13, 10 + charIndex * 13, Graphics.LEFT | Graphics.TOP);

		g.setColor(0x996306);
		g.drawSubstring(storyPage.getString(lineIndex), charIndex, 1, 111 - columnIndex
				* 13, 10 + charIndex * 13 - 1, Graphics.LEFT
				| Graphics.TOP);

		charIndex++;
		// Each story line fills exactly one column of charsPerColumn characters. After maxColumns
		// columns, drawing wraps back to the right edge.
		if (charIndex >= charsPerColumn) {
			charIndex = 0;
			columnIndex++;
			lineIndex++;
		}

		// After nine full columns the next line starts a new page at the right edge, and the page
		// clear above runs again.
		if (columnIndex >= maxColumns) {
			charIndex = 0;
			columnIndex = 0;
		}

		// When every line has been drawn, textDone makes later calls show only the 继续 prompt, and
		// handleKey then accepts 5 or -6.
		if (lineIndex >= storyPage.count) {
			lineIndex = 0;
			textDone = true;
		}
	}

	/**
	 * 开始新游戏
	 */
	private void startGame() {
		// The first wipe leads to act intro 17, which advances sequenceIndex to step 0.
		sequenceIndex = -1;
		board.lives = 2;
		board.score = 0;
		board.weaponLevel = 1;
		board.unlockedMask = 1;
		setNextState(18);
	}
	
	/**
	 * 绘制标题栏背景
	 */
	public void drawTitleBar(Graphics g, int h) {
		g.setColor(0XC59400);
		// The band is 19 px tall from h − 3, with black lines at h − 2 and h + 14.
		g.fillRect(0, h - 3, 128, (13 + 6));
		g.setColor(0);
		g.drawLine(0, h - 2, 128, h - 2);
		g.drawLine(0, h - 3 + 13 + 4, 128, h - 3 + 13 + 4);
	}
}
