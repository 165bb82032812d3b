/*
 * Runs the game on one thread: run loads the resources and art, then repeats step and a
 * synchronous repaint each frame, while key events set movement flags on the hero or move through
 * the menus. step switches on gameState: loading enters a stage, the camp walks the hero and
 * watches its gate, the maze updates the camera and monsters and ages the marker slots, and the
 * leaving states glide the hero before the next stage, the stage above or the camp. enterStage and
 * toCamp are the two ways into play, and each releases the previous Maze's sprites first. Menus
 * and overlays remember lastState, so back and pause return there, and paint draws lastState
 * beneath states 12 to 27.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas and loop. gameState: 2 loading (in the loop: a stage still to be entered),
 * 10 title menu, 11 hero choice, 12 pop-up menu, 13 save slots, 14 load slots, 27 status, 30 camp,
 * 36 maze, 38 leaving by the exit, 39 leaving by the start. lastState is the state to go back to.
 */
public class MainCanvas extends Canvas implements Runnable
{
	public TM midlet;
	public ResourceLoader dataTable;
	public Unit player;
	public Maze level;
	public Rect cursor;
	public Rect cursor2;
	public Rect gatePos;
	public byte gameState;
	public byte lastState;
	/**
	 * Counts steps; showMessage, toCamp and a monster's removal zero it, and a message clears once
	 * it passes 40.
	 */
	public int tick;
	/**
	 * Set to stage when leaving and to the previous stage (or -1) when entering, so states 38 and
	 * 39 can tell an entry glide from an exit glide.
	 */
	public int fromStage;
	/**
	 * Row of dataTable.mapLayers in play; it rises after a level's last stage and stops at the
	 * last row.
	 */
	public byte bestLevel;
	public int stage;
	public long score;
	public int kills;
	public int reward;
	public String message;
	public boolean messageShown;
	public int attackFrames;
	public int progressStep;
	public boolean mapReady;
	public int loadingPercent;
	/**
	 * settings[0] is 1 for sound on and 0 for muted; pop-up entry 3 flips it.
	 */
	public byte[] settings = { 1 };
	public Unit[] monsters;
	public int monsterCount;
	public short[][] bonuses;
	public int bonusCount;
	/**
	 * Ten short[9] slots; index 5 non-zero marks a slot live and index 4 counts its age in maze
	 * ticks.
	 */
	public Object[] markerSlots = new Object[10];
	public ItemList[][] spriteGrid = new ItemList[2][8];
	public ItemList[][] unitSprites = new ItemList[14][8];
	public ItemList previewSprite;
	public ItemList slideSprites;
	public ItemList buttonSprites;
	public Sprite groundSprite;
	public Sprite bonusSprite;
	public Sprite missSprite;
	public Sprite deathSprite;
	public Sprite healthGlobe;
	public Sprite globeFrame;
	public Image bottomImage;
	public Image bottomImage2;
	public int scrollX;
	public int moveCount;
	public byte mode2;
	public long[] flagBits = new long[1];
	public byte[] cardStates = new byte[1];
	/**
	 * Holds one byte[] { type, value } per collected item.
	 */
	public Vector inventory = new Vector();
	public boolean inMaze;
	public long lastTick;
	public int cursorIndex;
	Random random = new Random();
	Thread thread;

	public MainCanvas(TM tm) {
		midlet = tm;
		dataTable = new ResourceLoader();
		dataTable.game = this;
		player = new Unit(this);
		cursor = new Rect();
		cursor2 = new Rect();
		gatePos = new Rect();
		// The slots must exist before allocMarkerSlot or the maze loop reads them.
		for (int i = 0; i < 10; i++)
			markerSlots[i] = new short[9];
		// paint lays everything out for a 176 by 208 screen, centred on x 88.
		setFullScreenMode(true);
	}

	public synchronized void startGame() {
		// Synchronized with this null check, so repeated calls start only one loop thread.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Reads t.res and the art, then runs one step and one repaint every FRAME_DELAY ms until
	 * thread is cleared.
	 */
	public void run() {
		try {
			dataTable.load();
			midlet.setImage(image(0));
			// Each of the eight direction lists is cut separately from the same image, two images
			// for spriteGrid and fourteen (16 to 29) for unitSprites.
			for (int s = 0; s < 2; s++)
				for (int d = 0; d < 8; d++)
					spriteGrid[s][d] = strip(image(1 + s), 4);
			for (int t = 0; t < 14; t++)
				for (int d = 0; d < 8; d++)
					unitSprites[t][d] = strip(image(16 + t), 4);
			slideSprites = strip(image(3), 8);
			buttonSprites = strip(image(4), 4);
			bonusSprite = Sprite.create(image(5), (short) 0, (short) 0, (short) 17, (short) 15);
			missSprite = Sprite.create(image(6), (short) 0, (short) 0, (short) 16, (short) 8);
			deathSprite = Sprite.create(image(7), (short) 0, (short) 0, (short) 10, (short) 10);
			groundSprite = Sprite.create(image(8), (short) 0, (short) 0, (short) 22, (short) 22);
			healthGlobe = Sprite.create(image(9), (short) 0, (short) 0, (short) 24, (short) 24);
			globeFrame = Sprite.create(image(10), (short) 0, (short) 0, (short) 40, (short) 39);
			bottomImage = image(11);
			bottomImage2 = image(12);
			// Tops the bar up to exactly 100 whatever earlier loading added.
			advanceProgress(100 - loadingPercent);
		} catch (Exception e) {
			// On any loading failure the loop never starts, so gameState keeps its loading value
			// and paint shows this message over the progress screen.
			message = "需要重新进入游戏:(";
			return;
		}
		lastState = gameState = 10;
		// Clearing thread ends the loop after the current frame.
		while (thread == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			try {
				// A failing step is dropped so that one bad frame does not end the game.
				step();
			} catch (Exception e) {
			}
			repaintLoading();
			// A frame that overruns FRAME_DELAY starts the next at once, with no sleep.
			long wait = TM.FRAME_DELAY - (System.currentTimeMillis() - start);
			try {
				if (wait > 0)
					Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		}
	}

	Image image(int n) {
		// Images are cached by the decimal number as name, so image(13) asks for "13".
		return midlet.loadCachedImage("" + n);
	}

	/** Cuts an image into n frames side by side. */
	ItemList strip(Image im, int n) {
		ItemList list = new ItemList((byte) 1);
		// Integer division drops leftover pixels: 70 pixels in 4 frames gives 17-pixel frames and
		// 2 unused pixels.
		short w = (short) (im.getWidth() / n);
		for (int i = 0; i < n; i++)
			list.add(Sprite.create(im, (short) (i * w), (short) 0, w, (short) im.getHeight()));
		return list;
	}

	/** One tick of the game. */
	public void step() {
		tick++;
		// showMessage zeroes tick, so a message lasts 41 steps unless another reset restarts the
		// count.
		if (message != null && tick > 40) {
			message = null;
			messageShown = false;
		}
		switch (gameState) {
		case 2:
			// enterStage ends by setting 38 or 39, so this runs once per load, as after loading a
			// game saved in the maze.
			enterStage(stage, -1);
			break;
		case 27:
			player.update();
			break;
		case 30:
			player.update();
			// The camp is 400 wide and the screen 176, so the view centres the hero and clamps to
			// 0..224: a hero at 350 gives 262, clamped to 224.
			scrollX = Math.max(0, Math.min(400 - 176, player.pos.left - 88));
			// room is non-negative when the hero has entered a zone; resetting it to -1 shows each
			// hint once per entry.
			if (player.room >= 0) {
				showMessage(dataTable.hintTexts[player.room][0], true);
				// BOUNDS[3] is the camp's gate.
				if (player.room == 3)
					enterStage(0, -1);
				player.room = -1;
			}
			break;
		case 36:
			if (!player.view.updateCamera()) {
				// The hero died: Unit has halved the gold.
				toCamp();
				break;
			}
			for (int i = 0; i < monsterCount; i++) {
				// A monster whose decide returns false is removed, and tick restarts the 40-tick
				// message timer.
				if (monsters[i] != null && !monsters[i].decide()) {
					monsters[i] = null;
					tick = 0;
				}
			}
			for (int k = 0; k < 10; k++) {
				short[] slot = (short[]) markerSlots[k];
				// A live slot is freed once its age passes index 5: age 0 and lifetime 6 free it
				// on the seventh tick.
				if (slot[5] != 0 && ++slot[4] > slot[5])
					slot[5] = 0;
			}
			boolean exit = player.tilePos.left == level.exitRow && player.tilePos.top == level.exitCol;
			// Only a step that moved the hero onto the start or exit counts.
			if (player.moved && (exit || player.tilePos.left == level.startRow && player.tilePos.top == level.startCol)) {
				// Leaving this stage: fromStage == stage.
				gameState = (byte) (exit ? 38 : 39);
				fromStage = stage;
				if (exit) {
					// This paint pins gatePos to the exit marker; the hero is drawn at (80, 76).
					repaintLoading();
					// Sets the target so that the hero's screen point (80, 76) lands on the marker
					// at gatePos.
					player.targetPos.setPosition((short) (player.pos.left + gatePos.left - 80), (short) (player.pos.top + gatePos.top - 76));
				}
			}
			break;
		case 38:
		case 39:
			// The hero glides a quarter of the way each tick, then creeps.
			cursor2.setPosition((short) ((player.targetPos.left - player.pos.left) / 4), (short) ((player.targetPos.top - player.pos.top) / 4));
			player.view.updateCamera();
			if (player.pos.left == player.targetPos.left && player.pos.top == player.targetPos.top) {
				// An entry glide (fromStage differs) ends in play; an exit glide leads on.
				if (fromStage != stage) {
					gameState = 36;
				} else if (gameState == 39) {
					if (stage == 0)
						toCamp();
					else
						enterStage(stage - 1, stage);
				} else if (stage + 1 < dataTable.mapLayers[bestLevel][0]) {
					enterStage(stage + 1, stage);
				} else {
					if (bestLevel < dataTable.mapLayers.length - 1)
						bestLevel++;
					toCamp();
				}
			}
			break;
		}
	}

	/**
	 * Generates stage s of level bestLevel and puts the hero, its monsters and bonuses in it. The
	 * hero glides from the edge onto the start (state 38, or 39 coming back up from stage from).
	 */
	void enterStage(int s, int from) {
		// Paints the loading screen before the slow maze generation on this thread.
		setLoadingStage(2);
		// Layer columns used: 1 grid size, 2 monster count, 3 first monster type, 4 types to cycle
		// through, 5 bonus count.
		byte[] layer = dataTable.mapLayers[bestLevel];
		stage = s;
		if (level != null)
			level.releaseSprites();
		level = new Maze(this);
		level.gridWidth = level.gridHeight = layer[1];
		level.stage = s;
		level.generateMaze();
		level.loadSprites();
		level.background = Sprite.create(image(13), (short) 0, (short) 0, (short) 22, (short) 31);
		// Frees every marker so none carries over from the last stage.
		for (int k = 0; k < 10; k++)
			((short[]) markerSlots[k])[5] = 0;
		new MapView().open(level.startRow, level.startCol, player, this);
		monsterCount = layer[2];
		monsters = new Unit[monsterCount];
		for (int i = 0; i < monsterCount; i++) {
			int c = freeCell();
			monsters[i] = new Unit(this);
			// Types cycle from layer[3]: with layer[3] 5 and layer[4] 3, monsters get 5, 6, 7, 5
			// and so on.
			monsters[i].spawn(c >> 8, c & 0xff, layer[3] + i % layer[4]);
		}
		bonusCount = layer[5];
		bonuses = new short[bonusCount][];
		for (int i = 0; i < bonusCount; i++) {
			int c = freeCell();
			// Even bonuses have value 10 and odd ones a random 0..9; the fourth entry records the
			// level.
			bonuses[i] = new short[] { (short) (c >> 8), (short) (c & 0xff), (short) (i % 2 == 0 ? 10 : Math.abs(nextRandom()) % 10), bestLevel };
			// Bit 0x20 marks the bonus cell so that freeCell skips it.
			level.expandedGrid[c >> 8][c & 0xff] |= 0x20;
		}
		fromStage = from;
		lastState = 36;
		// from -1 or any from below s gives the entry state 38.
		gameState = (byte) (from > s ? 39 : 38);
	}

	/** A random cell (x << 8 | y) with no unit, bonus or marker, away from the start. */
	int freeCell() {
		// expandedGrid has twice gridWidth cells a side, and the loop has no exit until it finds a
		// free cell.
		int size = level.gridWidth * 2;
		while (true) {
			int x = Math.abs(nextRandom()) % size;
			int y = Math.abs(nextRandom()) % size;
			// Mask 0x70 skips cells with the unit, bonus or 0x40 bit, and the Manhattan distance
			// must exceed 2: x 5, y 12 packs to 0x050C.
			if ((level.expandedGrid[x][y] & 0x70) == 0 && Math.abs(x - level.startRow) + Math.abs(y - level.startCol) > 2)
				return x << 8 | y;
		}
	}

	/** The hero back in the camp at full hit points, keeping its side. */
	void toCamp() {
		char side = player.side;
		if (level != null)
			level.releaseSprites();
		level = null;
		player.zone = -1;
		// The hero stands 70 below the floor line: 208 minus both bottom images and one hero frame
		// height.
		player.respawnAt(20, 208 - bottomImage.getHeight() - bottomImage2.getHeight() - spriteGrid[0][3].getHeight() + 70);
		player.resetSideSprites(side);
		// Attack and armor come from columns 0 and 1 of the hero's frameData row.
		player.attacks = (short) heroStat((byte) 0);
		player.armor = (short) heroStat((byte) 1);
		lastState = gameState = 30;
		tick = 0;
	}

	public int nextRandom() {
		return random.nextInt();
	}

	public short[] allocMarkerSlot() {
		// Returns the first slot whose index 5 is 0, or null when all ten are live; the caller
		// claims it by writing a non-zero lifetime.
		for (int k = 0; k < 10; k++) {
			if (((short[]) markerSlots[k])[5] == 0)
				return (short[]) markerSlots[k];
		}
		return null;
	}

	/** Frame width of monster type u.index, or of type i without a unit. */
	public int spriteWidth(Unit u, int i, int k) {
		// Reads frame 0 of direction list 0 of that type.
		return unitSprites[u != null ? u.index : i][0].get(0).getWidth();
	}

	public int spriteHeight(Unit u, int i, int k) {
		return unitSprites[u != null ? u.index : i][0].get(0).getHeight();
	}

	/** A non-gold bonus: the item goes into the inventory. */
	public boolean collectBonus(int type, int value) {
		// Sets message directly without zeroing tick, so its 40-tick timer runs from the current
		// count; the result is always true.
		inventory.addElement(new byte[] { (byte) type, (byte) value });
		message = dataTable.itemTexts[type][0];
		dataTable.playTone();
		return true;
	}

	/** Column k of the hero's frameData row, the row getFrameCount reads. */
	public int heroStat(byte k) {
		// The row is variant plus index times the class count: with 2 classes, index 3 and variant
		// 1 give row 7.
		return dataTable.frameData[player.variant + player.index * dataTable.classNames[0].length][k];
	}

	public void showMessage(String text, boolean block) {
		message = text;
		messageShown = block;
		tick = 0;
	}

	public void setLoadingStage(int n) {
		gameState = (byte) n;
		loadingPercent = 0;
		// Paints at once so the loading screen shows before the blocking work.
		repaintLoading();
	}

	public void repaintLoading() {
		repaint();
		// serviceRepaints waits for paint to finish, so each frame is drawn before the next step,
		// and gatePos is set when the maze step reads it.
		serviceRepaints();
	}

	public void advanceProgress(int n) {
		loadingPercent += n;
		repaintLoading();
	}

	/** Pausing opens the pop-up menu over the game and mutes; its first entry resumes. */
	public void hideNotify() {
		// Only play states open the pop-up; muting happens on every hide.
		if (gameState == 27 || gameState == 30 || gameState == 36) {
			lastState = gameState;
			gameState = 12;
			cursorIndex = 0;
		}
		dataTable.mute();
	}

	protected void showNotify() {
		// Restores sound according to the setting, not to what was playing.
		dataTable.setMuted(settings[0] == 0);
	}

	/** Direction flag 0 down, 1 up, 2 left, 3 right, 4 attack; -1 for other keys. */
	static int flagOf(int key) {
		switch (key) {
		// A negative code and a digit key give the same flag.
		case -2: case '8': return 0;
		case -1: case '2': return 1;
		case -3: case '4': return 2;
		case -4: case '6': return 3;
		case -5: case '1': return 4;
		}
		return -1;
	}

	protected void keyPressed(int key) {
		int flag = flagOf(key);
		if (gameState == 30 || gameState == 36) {
			if (flag >= 0) {
				player.addFlag(flag);
				if (flag == 4)
					dataTable.playTone();
			} else if (key == '5' || key == -6) {
				lastState = gameState;
				// The left soft key opens the pop-up, and '5' opens the status overlay.
				gameState = (byte) (key == -6 ? 12 : 27);
				cursorIndex = 0;
			}
		} else if (gameState == 27) {
			if (key == -7)
				gameState = lastState;
		} else if (gameState >= 10 && gameState <= 14) {
			int n = entries();
			if (flag == 0 || flag == 1)
				cursorIndex = (cursorIndex + (flag == 0 ? 1 : n - 1)) % n;
			else if (key == -6)
				choose();
			else if (key == -7 && gameState != 10)
				gameState = gameState == 11 ? 10 : lastState;
		}
	}

	protected void keyReleased(int key) {
		int flag = flagOf(key);
		// Releases are handled in every state, so a key held as a menu opens does not stay set.
		if (flag >= 0)
			player.removeFlag(flag);
	}

	/** Rows of the title (10), hero (11), pop-up (12) or slot (13, 14) list. */
	int entries() {
		return gameState == 10 ? 3 : gameState == 11 ? 2 : gameState == 12 ? 6 : 5;
	}

	/** The left soft key on the entry under cursorIndex. */
	void choose() {
		int i = cursorIndex;
		// The state and row form one code: pop-up (12) row 3 gives 123. Slot states 13 and 14 give
		// 130 to 144 and fall to default.
		switch (gameState * 10 + i) {
		case 100:
			gameState = 11;
			break;
		case 101:
		case 122:
			slots(14);
			break;
		case 102:
		case 124:
			midlet.showAbout(dataTable.title, true);
			Display.getDisplay(midlet).setCurrent(midlet.aboutForm);
			break;
		case 110:
		case 111:
			score = 0;
			kills = 0;
			bestLevel = 0;
			stage = 0;
			inventory.removeAllElements();
			midlet.hasRecord = false;
			// Row 0 plays side 'p' and row 1 side 'g', and the row is also the variant.
			player.side = i == 0 ? 'p' : 'g';
			player.variant = (byte) i;
			toCamp();
			break;
		case 120:
			gameState = lastState;
			break;
		case 121:
			slots(13);
			break;
		case 123:
			settings[0] = (byte) (1 - settings[0]);
			dataTable.setMuted(settings[0] == 0);
			break;
		case 125:
			midlet.exitApp();
			break;
		default:
			if (gameState == 13) {
				inMaze = level != null;
				// The save name holds level and stage, shown 1-based: level 0, stage 1 in the maze
				// gives "Lv1-2".
				if (!midlet.saveGame("Lv" + (bestLevel + 1) + (inMaze ? "-" + (stage + 1) : "")))
					showMessage("存档失败", false);
			} else if (midlet.saveNames[i] == null) {
				showMessage("存档为空", false);
			} else {
				// The inventory is emptied before loading so the save refills it rather than
				// adding to it.
				inventory.removeAllElements();
				if (!midlet.loadSave(i)) {
					showMessage("读档失败", false);
					return;
				}
				midlet.hasRecord = true;
				// Sets the healing target to the loaded hit points so they start level.
				player.targetHitPoints = player.hitPoints;
				player.zone = -1;
				player.resetSideSprites(player.side);
				player.attacks = (short) heroStat((byte) 0);
				player.armor = (short) heroStat((byte) 1);
				if (level != null)
					level.releaseSprites();
				level = null;
				// A game saved in the maze enters its stage anew in the loop.
				lastState = gameState = (byte) (inMaze ? 2 : 30);
			}
		}
	}

	/** Opens the save (13) or load (14) slot list. */
	void slots(int state) {
		midlet.loadSaves(true);
		// From the title, back returns to the title; from the pop-up, lastState still holds the
		// play state, so back skips the pop-up.
		if (gameState == 10)
			lastState = 10;
		gameState = (byte) state;
		cursorIndex = 0;
	}

	protected void paint(Graphics g) {
		try {
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			// States 12 to 27 are overlays drawn over lastState; slot lists opened from the title
			// leave only the black background.
			byte shown = gameState >= 12 && gameState <= 27 ? lastState : gameState;
			if (shown == 30) {
				g.drawImage(bottomImage2, -scrollX, 208 - bottomImage.getHeight() - bottomImage2.getHeight(), Graphics.TOP | Graphics.LEFT);
				g.drawImage(bottomImage, -scrollX, 208 - bottomImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				player.paint(g, player.pos.left - scrollX, player.pos.top);
			} else if (shown >= 36) {
				player.view.paint(g);
			} else if (shown < 10) {
				g.setColor(0xffffff);
				g.drawString(dataTable.title == null ? "" : dataTable.title, 88, 120, Graphics.TOP | Graphics.HCENTER);
				midlet.setOrientation(1);
				midlet.setupBar(38, 150, 100, loadingPercent, 100, true);
				midlet.drawProgressBar(g);
			}
			if (gameState == 27) {
				midlet.drawPanel(g, 8, 16, 160, 176, 10, 10);
				String[] labels = { "生命", "金币", "杀敌", "等级", "层数" };
				int[] values = { player.hitPoints, (int) score, kills, bestLevel + 1, stage + 1 };
				for (int i = 0; i < 5; i++) {
					g.setColor(0xffffff);
					g.drawString(labels[i], 20, 26 + i * 18, Graphics.TOP | Graphics.LEFT);
					midlet.drawNumber(g, (short) 70, (short) (30 + i * 18), values[i], false);
				}
				midlet.drawNumber(g, (short) 110, (short) 30, heroStat((byte) 3), false);
				// Only the first four items fit in the panel.
				for (int i = 0; i < inventory.size() && i < 4; i++)
					g.drawString(dataTable.itemTexts[((byte[]) inventory.elementAt(i))[0]][0], 20, 116 + i * 14, Graphics.TOP | Graphics.LEFT);
			} else if (gameState >= 10 && gameState <= 14) {
				int n = entries();
				midlet.drawPanel(g, 28, 40, 120, n * 18 + 12, 10, 10);
				for (int i = 0; i < n; i++) {
					String text = gameState == 10 ? dataTable.titles[i] : gameState == 11 ? dataTable.classNames[i][0]
							: gameState == 12 ? dataTable.menuTexts[i][0] : midlet.saveNames[i];
					g.setColor(i == cursorIndex ? 0xFC6700 : 0xffffff);
					g.drawString(text == null ? "-" : text, 88, 46 + i * 18, Graphics.TOP | Graphics.HCENTER);
				}
			}
			if (message != null) {
				// Resets the clip, which drawing the panel or the map may have narrowed.
				g.setClip(0, 0, 176, 208);
				g.setColor(0xffff00);
				g.drawString(message, 88, 190, Graphics.TOP | Graphics.HCENTER);
			}
		} catch (Exception e) {
		}
	}
}
