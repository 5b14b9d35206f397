/*
 * Runs a MIDP chess game on one canvas, with a fixed-rate loop that calls update to handle keys
 * and change state, then repaints. The screen field chooses which branch of update and paint runs,
 * and the show… methods switch it. A game moves from startGame or loadGame through beginGame and
 * nextTurn. From there playerMove or engineMoved feed afterMove, which shows a capture scene or
 * goes to continueAfterMove and then endGame. The engine is driven by writing a command number and
 * its arguments into engine.outputBuffer, calling dispatchCommand, and reading replies back from
 * the same buffer. Only the ENGINE screen hands that buffer to a worker thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas and loop: menus, profiles, the board against the engine or a second player,
 * saved games and the capture scenes.
 */
public final class GameCanvas extends Canvas implements Runnable {

	// screen, soft-key labels and the capture scene's image
	public static int screenWidth = 0, screenHeight = 0;
	/**
	 * Set once by the constructor: textX is 2 and textY sits 14 pixels above the bottom edge.
	 */
	public static int textX = 0, textY = 0;
	/**
	 * clipWidth is three quarters of the screen width and clipHeight half its height, for example
	 * 180 by 160 on a 240 by 320 screen.
	 */
	public static int centerX = 0, centerY = 0, clipWidth = 0, clipHeight = 0;

	// settings and the menu choice that started the game; saved with a game
	public static boolean playerWhite = true;
	/**
	 * Set by hideNotify and cleared by showNotify; while it is true, run skips update but keeps
	 * repainting.
	 */
	public static boolean paused = false;
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = true;
	public static byte themeIndex = 0;
	public static byte pieceStyle = 0;
	public static byte selectedMenu = 0;
	/**
	 * Level 1 to 3 for classic and speed, which becomes the search depth; a 0-based file index for
	 * situations and puzzles; 1 for two players.
	 */
	public static byte selectedOption = 1;

	/**
	 * Created in start, so it is null until the loop thread has begun.
	 */
	public static ProfileStore records = null;

	/**
	 * Stays null until the scene assigns it; keyPressed and keyReleased drop keys while it is
	 * null.
	 */
	public KeyPad keyPad = null;
	public float slideStepX = 0f, slideStepY = 0f;

	// key ids of KeyPad
	static final byte UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3, FIRE = 4, SOFT_LEFT = 5, SOFT_RIGHT = 6, STAR = 8, KEY_0 = 9;

	// selectedMenu values: the new game's modes
	static final byte CLASSIC = 0, SPEED = 1, SITUATION = 2, PUZZLE = 3, TWO_PLAYERS = 4;

	// screens
	static final byte MAIN = 0, MODE = 1, LEVEL = 2, COLOUR = 3, POSITIONS = 4, OPPONENT = 5, PLAY = 6, ENGINE = 7, PROMOTE = 8, SCENE = 9, GAME_MENU = 10, RESULT = 11, SLOTS = 12, PROFILES = 13, NAME = 14, STATS = 15, OPTIONS = 16, TEXT = 17;

	/**
	 * Language string ids; a menu choice is the position in its array, and those positions are the
	 * choice numbers that update tests.
	 */
	static final int[] MAIN_ITEMS = {0, 1, 2, 3, 4, 5, 6, 7};
	static final int[] MODE_ITEMS = {8, 9, 10, 11, 12};
	static final int[] LEVEL_ITEMS = {41, 42, 43};
	static final int[] COLOUR_ITEMS = {13, 14};
	static final int[] GAME_MENU_ITEMS = {22, 23, 24, 25, 26, 27, 4, 28};
	static final int[] PROMOTE_ITEMS = {69, 70, 71, 72};
	/**
	 * Piece types in the order of PROMOTE_ITEMS, used as indexes into PIECE_NAMES: 4 is Queen, 3
	 * Rook, 2 Bishop, 1 Knight.
	 */
	static final byte[] PROMOTE_TYPES = {4, 3, 2, 1};
	/** Language strings of the piece types 0 pawn to 5 king. */
	static final int[] PIECE_TEXT = {73, 72, 71, 70, 69, 74};
	static final String[] PIECE_NAMES = {"Pawn", "Knight", "Bishop", "Rook", "Queen", "King"};
	/**
	 * One letter per piece type; paintBoard takes the character at index boardType to draw a
	 * piece.
	 */
	static final String PIECE_LETTERS = "PNBRQK";
	/**
	 * The row is selectedMenu minus SITUATION, so 0 for situations and 1 for puzzles, and the
	 * column is selectedOption.
	 */
	static final String[][] POSITION_FILES = {
		{"/Levels/situation0.txt", "/Levels/situation1.txt"},
		{"/Levels/puzzle0.txt", "/Levels/puzzle1.txt"}};
	/** Game time of a speed chess game, in seconds. */
	static final int SPEED_TIME = 180;
	/** Light and dark squares of each board theme. */
	static final int[][] THEMES = {{0xf0d9b5, 0xb58863}, {0xdddddd, 0x6a8a5a}, {0xc8d8f0, 0x5070a0}};
	/** White and black piece colours of each piece style. */
	static final int[][] STYLES = {{0xffffff, 0x000000}, {0xf0e060, 0x802020}};

	Main midlet;
	ChessEngine engine;
	ChessScene scene;
	MidiPlayer music;
	boolean running = true;

	/**
	 * backScreen records whether options or the slot list were opened from the main menu or from
	 * the game menu; goBack and updateSlots read it.
	 */
	byte screen = MAIN;
	byte backScreen = MAIN;
	OptionList menu;
	TextPanel panel;
	TextList list;
	/**
	 * Shown by paint only while the current time is before messageUntil.
	 */
	String message = null;
	long messageUntil = 0;

	// the board as shown, in display squares
	byte[] boardType = new byte[64];
	/**
	 * Colour of each square, 0 white and 1 black; both arrays hold -1 on empty squares and are
	 * rebuilt by refreshBoard.
	 */
	byte[] boardColor = new byte[64];
	boolean[] targets = new boolean[64];
	/**
	 * Filled from command 2 in the game menu and cleared by clearMarks.
	 */
	boolean[] threatened = new boolean[64];
	/**
	 * Board squares are numbered 0 to 63 row by row, so square 52 is row 6, column 4.
	 */
	int cursor = 52;
	int selected = -1;
	/**
	 * Holds the destination of a pawn move while the promotion menu is open; the piece's square
	 * stays in selected.
	 */
	int pendingTo = -1;
	int hintFrom = -1, hintTo = -1;
	int lastFrom = -1, lastTo = -1;
	int checkKing = -1, checkBy = -1;
	/**
	 * The engine's verdict from outputBuffer[14]: 1 is a win for black and 2 for white, as the
	 * time-loss code in updatePlay and the puzzle check in endGame show. 7 means check, and in
	 * continueAfterMove 0 and 7 let play go on.
	 */
	int result = 0;
	/**
	 * Language id of the result line; 38 marks a loss on time and is also used as a flag by
	 * continueAfterMove and endGame.
	 */
	int resultText = -1;
	/**
	 * Written by the engine's worker thread and polled by update on the loop thread; volatile so
	 * the loop sees the write.
	 */
	volatile boolean engineDone = false;

	// the capture or king scene
	int sceneFrame = 0;
	/**
	 * True for the end-of-game king scene, after which endGame runs instead of the next turn.
	 */
	boolean sceneKing = false;
	boolean sceneDone = false;
	/**
	 * Remembers the last value passed to setCaptureFlag, so the phone vibrates once per kill frame
	 * and not on every call.
	 */
	boolean captureFlag = false;
	String sceneCaption = "";

	// name entry
	int nameSlot = 0;
	StringBuffer name = new StringBuffer();
	/**
	 * The letter still being chosen by repeated presses, or 0 when none is pending.
	 */
	char pendingChar = 0;

	/**
	 * Fixes the screen geometry from the full-screen size before any drawing; the loop itself
	 * starts only when run is called.
	 */
	public GameCanvas(Main midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		TextRenderer.clipWidth = screenWidth;
		TextRenderer.clipHeight = screenHeight;
		textX = 2;
		textY = screenHeight - 14;
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		clipWidth = screenWidth * 3 / 4;
		clipHeight = screenHeight / 2;
		// the scene creates the key pad
		scene = new ChessScene(this);
		Main.display.setCurrent(this);
	}

	/** Runs the loop until exit. */
	public void run() {
		// Loading runs on the loop thread, and paint returns early until start has created menu.
		start();
		while (running) {
			// Each pass aims at a 50 ms frame: the time spent in update and painting is
			// subtracted, but the thread always sleeps at least 10 ms. For example, a 45 ms pass
			// sleeps 10 ms and a 20 ms pass sleeps 30 ms.
			long begin = System.currentTimeMillis();
			if (!paused) {
				try {
					update();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			repaint();
			serviceRepaints();
			long wait = 50 - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(wait > 10 ? wait : 10);
			} catch (InterruptedException e) { /* */ }
		}
		// Reached only after running becomes false, which happens through the main menu's last
		// item.
		ChessEngine.stopTimer();
		music.release();
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/** Loads what the menus need and shows the main menu. */
	void start() {
		try {
			// A failure here is printed and start goes on, so the menus may come up without their
			// fonts or strings.
			TextRenderer.loadFontSet((byte) 0, 11, 12, 2, "/Fonts/font0", "_n", "_a");
			TextRenderer.loadFontSet((byte) 1, 8, 10, 1, "/Fonts/font1", "_n", "_a");
			TextRenderer.loadLanguage("/Lang/english.txt");
		} catch (Exception e) {
			e.printStackTrace();
		}
		records = new ProfileStore();
		// The profile marked with status 1 becomes the active one; if more than one is marked, the
		// highest index wins.
		for (byte i = 0; i < ProfileStore.profileCount; i++) {
			if (records.getStatus(i) == 1) {
				ChessEngine.saveSlot = i;
			}
		}
		scene.loadScene();
		music = new MidiPlayer("/Sounds/music.mid");
		// A loop count of -1 repeats the music without end, and it is set only when a player could
		// be created.
		if (music.player != null) {
			music.setLoopCount(-1);
		}
		if (soundEnabled) {
			music.play();
		}
		// Must exist before showMenu, which calls setData on it; every menu screen reuses this one
		// list.
		menu = new OptionList(null, null, TextRenderer.getString(19), TextRenderer.getString(20));
		showMenu(MAIN, MAIN_ITEMS, -1);
	}

	protected void keyPressed(int keyCode) {
		// Key events only record state in the key pad; update consumes them on the next loop pass.
		if (keyPad != null) keyPad.onKeyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		if (keyPad != null) keyPad.onKeyReleased(keyCode);
	}

	/** Pauses the clocks and the music; also called by Main.pauseApp. */
	public void hideNotify() {
		paused = true;
		if (music != null) music.stop();
	}

	protected void showNotify() {
		paused = false;
		if (music != null && soundEnabled) music.play();
	}

	/** The scene calls this with true on its kill frame and with false when the next one starts. */
	public void setCaptureFlag(boolean flag) {
		// Vibrates only on a change from false to true, so repeated calls with true during one
		// kill frame give a single 300 ms pulse.
		if (flag && !captureFlag && vibrationEnabled) {
			Main.display.vibrate(300);
		}
		captureFlag = flag;
	}

	// ---------------------------------------------------------------- menus

	private void showMenu(byte newScreen, int[] stringIds, int caption) {
		// Turns string ids into texts, then hands them to the String overload, which resets the
		// list and switches the screen.
		String[] items = new String[stringIds.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = TextRenderer.getString(stringIds[i]);
		}
		showMenu(newScreen, items, caption);
	}

	private void showMenu(byte newScreen, String[] items, int caption) {
		menu.setData(items, null, TextRenderer.getString(19), TextRenderer.getString(20));
		// A negative caption leaves the header empty, as the main menu uses.
		menu.header = caption < 0 ? "" : TextRenderer.getString(caption);
		screen = newScreen;
	}

	private void showMessage(int text) {
		message = TextRenderer.getString(text);
		// The message stays on screen for 1500 ms and is drawn over whatever screen is current.
		messageUntil = System.currentTimeMillis() + 1500;
	}

	/** Returns the chosen item, -2 for back, or -1. */
	private int menuInput() {
		// Each action has two keys: the arrows or digits 2 and 8 move, and fire, the left soft key
		// or digit 5 choose. Digit n is key id KEY_0 + n, so digit 2 is 11.
		if (keyPad.consumePressedPair(UP, (byte) (KEY_0 + 2))) menu.selectPrevious();
		if (keyPad.consumePressedPair(DOWN, (byte) (KEY_0 + 8))) menu.selectNext();
		if (keyPad.consumePressedPair(FIRE, SOFT_LEFT) || keyPad.consumePressed((byte) (KEY_0 + 5))) {
			return menu.getSelectedIndex();
		}
		if (keyPad.consumePressed(SOFT_RIGHT)) return -2;
		return -1;
	}

	/**
	 * Each branch reads keys for the current screen and may switch screen; ENGINE and SCENE also
	 * advance without keys.
	 */
	void update() {
		int choice;
		switch (screen) {
		case MAIN:
			// Choices 0 to 7 follow MAIN_ITEMS: new game, load, profiles, statistics, options, two
			// text pages, and exit, which ends the loop.
			choice = menuInput();
			if (choice == 0) showMenu(MODE, MODE_ITEMS, 75);
			else if (choice == 1) showSlots(false);
			else if (choice == 2) showProfiles();
			else if (choice == 3) showStatistics();
			else if (choice == 4) showOptions(MAIN);
			else if (choice == 5 || choice == 6) showText(choice == 5 ? 78 : 79);
			else if (choice == 7) running = false;
			break;
		case MODE:
			choice = menuInput();
			if (choice >= 0) {
				// The mode list is in the order of CLASSIC to TWO_PLAYERS, so the index is stored
				// as the mode.
				selectedMenu = (byte) choice;
				if (choice == SITUATION || choice == PUZZLE) showPositions();
				else if (choice == TWO_PLAYERS) showOpponents();
				else showMenu(LEVEL, LEVEL_ITEMS, 16);
			} else if (choice == -2) showMenu(MAIN, MAIN_ITEMS, -1);
			break;
		case LEVEL:
			choice = menuInput();
			if (choice >= 0) {
				// Levels are stored from 1, so the third item gives selectedOption 3 and a search
				// depth of 3 in startGame.
				selectedOption = (byte) (choice + 1);
				showMenu(COLOUR, COLOUR_ITEMS, 15);
			} else if (choice == -2) showMenu(MODE, MODE_ITEMS, 75);
			break;
		case OPPONENT:
			choice = menuInput();
			if (choice >= 0) {
				// The opponent list leaves out the active profile, so indexes at or past it shift
				// up by one. With saveSlot 1 and four profiles, the list shows 0, 2 and 3, and
				// choice 1 gives otherSlot 2.
				ChessEngine.otherSlot = (byte) (choice < ChessEngine.saveSlot ? choice : choice + 1);
				// Two-player games use depth 1 in beginGame.
				selectedOption = 1;
				showMenu(COLOUR, COLOUR_ITEMS, 15);
			} else if (choice == -2) showMenu(MODE, MODE_ITEMS, 75);
			break;
		case COLOUR:
			choice = menuInput();
			if (choice >= 0) {
				// The first colour item plays white.
				playerWhite = choice == 0;
				startGame();
			} else if (choice == -2) showMenu(MODE, MODE_ITEMS, 75);
			break;
		case POSITIONS:
			choice = menuInput();
			if (choice >= 0) {
				// Position indexes start at 0, unlike levels, and pick the column of
				// POSITION_FILES.
				selectedOption = (byte) choice;
				startGame();
			} else if (choice == -2) showMenu(MODE, MODE_ITEMS, 75);
			break;
		case PLAY:
			updatePlay();
			break;
		case ENGINE:
			// The engine's thread sets engineDone; until then this screen only waits, leaving the
			// command buffer to the worker.
			if (engineDone) engineMoved();
			break;
		case PROMOTE:
			choice = menuInput();
			// Back leaves the piece selected and returns to the board without moving.
			if (choice >= 0) playerMove(selected, pendingTo, PROMOTE_TYPES[choice]);
			else if (choice == -2) screen = PLAY;
			break;
		case SCENE:
			// Fire or 5 cuts the scene short; paint also sets sceneDone when the scene's frames
			// run out.
			if (keyPad.consumePressedPair(FIRE, (byte) (KEY_0 + 5)) && !sceneDone) {
				scene.reset();
				sceneDone = true;
			}
			// The king scene ends the game; a capture scene resumes play with the move's stored
			// result.
			if (sceneDone) {
				if (sceneKing) endGame();
				else continueAfterMove();
			}
			break;
		case GAME_MENU:
			updateGameMenu();
			break;
		case RESULT:
			if (keyPad.consumePressedPair(FIRE, SOFT_LEFT) || keyPad.consumePressed(SOFT_RIGHT)) {
				showMenu(MAIN, MAIN_ITEMS, -1);
			}
			break;
		case SLOTS:
			updateSlots();
			break;
		case PROFILES:
			updateProfiles();
			break;
		case NAME:
			updateName();
			break;
		case STATS:
			// Scrolling is kept between 0 and the last item.
			if (keyPad.consumePressedPair(UP, (byte) (KEY_0 + 2)) && list.scrollOffset > 0) list.scrollOffset--;
			if (keyPad.consumePressedPair(DOWN, (byte) (KEY_0 + 8)) && list.scrollOffset < list.items.length - 1) list.scrollOffset++;
			if (keyPad.consumePressedPair(SOFT_RIGHT, FIRE)) showMenu(MAIN, MAIN_ITEMS, -1);
			break;
		case OPTIONS:
			choice = menuInput();
			if (choice == 0) {
				soundEnabled = !soundEnabled;
				if (soundEnabled) music.play();
				else music.stop();
			} else if (choice == 1) {
				vibrationEnabled = !vibrationEnabled;
			} else if (choice == 2) {
				// Themes and piece styles cycle, wrapping back to 0 after the last entry.
				themeIndex = (byte) ((themeIndex + 1) % THEMES.length);
			} else if (choice == 3) {
				pieceStyle = (byte) ((pieceStyle + 1) % STYLES.length);
			} else if (choice == -2) {
				goBack();
			}
			// Only the item texts are replaced, not the whole list through showMenu, so the
			// selection stays on the toggled item.
			if (choice >= 0) menu.items = optionItems();
			break;
		case TEXT:
			if (keyPad.consumePressedPair(UP, (byte) (KEY_0 + 2))) panel.scrollUp();
			if (keyPad.consumePressedPair(DOWN, (byte) (KEY_0 + 8))) panel.scrollDown();
			if (keyPad.consumePressedPair(SOFT_RIGHT, FIRE)) showMenu(MAIN, MAIN_ITEMS, -1);
			break;
		}
		// a key press is seen by one update only
		keyPad.clearAll();
	}

	/** Back from options or the slot list to the menu that opened it. */
	private void goBack() {
		if (backScreen == GAME_MENU) showMenu(GAME_MENU, GAME_MENU_ITEMS, -1);
		else showMenu(MAIN, MAIN_ITEMS, -1);
	}

	private void showText(int text) {
		panel = new TextPanel(TextRenderer.getString(text), 8, 24, screenWidth - 16, screenHeight - 48, "", TextRenderer.getString(20), (byte) 1);
		// The caption ids match the two main-menu text items, 78 with item 5 and 79 with item 6.
		panel.setCaption(TextRenderer.getString(text == 78 ? 5 : 6), (byte) 0);
		screen = TEXT;
	}

	private void showOptions(byte back) {
		backScreen = back;
		showMenu(OPTIONS, optionItems(), 4);
	}

	private String[] optionItems() {
		// The labels show the current settings, and the theme and style numbers are shown from 1.
		return new String[] {
			TextRenderer.getString(soundEnabled ? 44 : 45),
			TextRenderer.getString(vibrationEnabled ? 46 : 47),
			TextRenderer.getString(48) + " " + (themeIndex + 1),
			TextRenderer.getString(49) + " " + (pieceStyle + 1)};
	}

	// ---------------------------------------------------------------- profiles and statistics

	private void showProfiles() {
		String[] items = new String[ProfileStore.profileCount];
		for (int i = 0; i < items.length; i++) {
			// The active profile is marked with a trailing star.
			items[i] = profileLabel(i) + (i == ChessEngine.saveSlot ? " *" : "");
		}
		showMenu(PROFILES, items, 53);
	}

	private static String profileLabel(int profile) {
		String profileName = records.getProfileName(profile);
		// Unnamed profiles share the label used for empty save slots.
		return profileName == null ? TextRenderer.getString(18) : profileName;
	}

	private void updateProfiles() {
		int index = menu.getSelectedIndex();
		// The star key resets the selected profile before the menu is read, and returns so the
		// same frame does not also choose it.
		if (keyPad.consumePressed(STAR) && index >= 0) {
			records.resetProfile(index);
			if (index == ChessEngine.saveSlot) {
				// After a reset the active profile has its status set back to 1 and saved, so it
				// stays active.
				records.setStatus((byte) 1, index);
				records.saveRecord(index);
			}
			showMessage(80);
			refreshProfiles(index);
			return;
		}
		int choice = menuInput();
		if (choice >= 0) {
			// Choosing an unnamed profile starts name entry for it; choosing a named one makes it
			// the only profile with status 1 and the active slot.
			if (records.getProfileName(choice) == null) {
				nameSlot = choice;
				name.setLength(0);
				pendingChar = 0;
				screen = NAME;
			} else {
				for (int i = 0; i < ProfileStore.profileCount; i++) {
					records.setStatus((byte) (i == choice ? 1 : 0), i);
				}
				ChessEngine.saveSlot = (byte) choice;
				records.saveRecords();
				showMessage(52);
				refreshProfiles(choice);
			}
		} else if (choice == -2) {
			showMenu(MAIN, MAIN_ITEMS, -1);
		}
	}

	/** Rebuilds the profile list and keeps the selection on index. */
	private void refreshProfiles(int index) {
		showProfiles();
		selectItem(index);
	}

	/** Moves the selection of a freshly shown list down to index. */
	private void selectItem(int index) {
		// With index 2 it calls selectNext twice, which assumes the list starts at its first item.
		for (int i = 0; i < index; i++) {
			menu.selectNext();
		}
	}

	/** Multi-tap name entry: digits change the letter at the cursor, right moves on, left erases. */
	private void updateName() {
		// Digits 2 to 9 give letters through the key pad's mapping; each press replaces the
		// pending letter rather than appending it.
		for (byte key = KEY_0 + 2; key <= KEY_0 + 9; key++) {
			if (keyPad.consumePressed(key)) {
				char letter = keyPad.getMappedChar();
				// Letters stop once five are committed, and the mapped '*' is ignored.
				if (letter != '*' && name.length() < 5) pendingChar = letter;
			}
		}
		// Right confirms the pending letter so the next press starts a new one.
		if (keyPad.consumePressed(RIGHT)) commitLetter();
		// Left or the right soft key first drops the pending letter, then erases committed letters
		// one by one, and on an empty name goes back to the profile list.
		if (keyPad.consumePressedPair(LEFT, SOFT_RIGHT)) {
			if (pendingChar != 0) pendingChar = 0;
			else if (name.length() > 0) name.setLength(name.length() - 1);
			else showProfiles();
		}
		if (keyPad.consumePressedPair(FIRE, SOFT_LEFT)) {
			commitLetter();
			// An empty name shows a message and stays in name entry.
			if (name.length() == 0) {
				showMessage(51);
				return;
			}
			// five bytes are stored
			while (name.length() < 5) name.append(' ');
			records.setProfileName(name.toString(), nameSlot);
			records.saveRecord(nameSlot);
			refreshProfiles(nameSlot);
		}
	}

	private void commitLetter() {
		if (pendingChar != 0 && name.length() < 5) name.append(pendingChar);
		pendingChar = 0;
	}

	private void showStatistics() {
		int slot = ChessEngine.saveSlot;
		// columns of ProfileStore.setMode: 0-2 classic, 3 two players, 4-6 speed, 7 situations, 8 puzzles
		String[] items = new String[9];
		for (int column = 0; column < items.length; column++) {
			String label;
			// Columns follow the order in ProfileStore.setMode. For speed, 37 + column gives the
			// same level strings 41 to 43 as the classic columns, so column 5 reads as speed level
			// 2.
			if (column < 3) label = TextRenderer.getString(8) + " " + TextRenderer.getString(41 + column);
			else if (column == 3) label = TextRenderer.getString(12);
			else if (column < 7) label = TextRenderer.getString(9) + " " + TextRenderer.getString(37 + column);
			else label = TextRenderer.getString(column == 7 ? 10 : 11);
			items[column] = label + " " + TextRenderer.getString(60) + records.getScore(column, slot)
				+ " " + TextRenderer.getString(61) + records.getTimer(column, slot)
				+ " " + TextRenderer.getString(62) + records.getCounter(column, slot)
				+ (column < 5 ? " " + TextRenderer.getString(63) + records.getRating(column, slot) : "");
		}
		list = new TextList(items, 4, 50, screenWidth - 8, screenHeight - 70, "", TextRenderer.getString(20), 1, 1, profileLabel(slot));
		list.setDecorated(true);
		screen = STATS;
	}

	// ---------------------------------------------------------------- starting and loading a game

	private void showPositions() {
		// Every file is loaded into a throwaway engine just to read its name; a file with no name
		// is listed by its path.
		String[] files = POSITION_FILES[selectedMenu - SITUATION];
		String[] items = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			ChessEngine probe = new ChessEngine();
			probe.loadPosition(files[i]);
			items[i] = probe.name == null ? files[i] : probe.name;
		}
		showMenu(POSITIONS, items, selectedMenu == SITUATION ? 10 : 11);
	}

	private void showOpponents() {
		// One item fewer than there are profiles, since the active profile cannot be its own
		// opponent.
		String[] items = new String[ProfileStore.profileCount - 1];
		for (int i = 0, j = 0; i < ProfileStore.profileCount; i++) {
			if (i != ChessEngine.saveSlot) items[j++] = profileLabel(i);
		}
		showMenu(OPPONENT, items, 59);
	}

	/** Starts the game that the menus chose; a position file that does not load leaves the list. */
	private void startGame() {
		engine = new ChessEngine();
		ChessEngine.resetClock();
		// For classic and speed the level is the depth; a position file replaces it with its own
		// searchDepth.
		byte depth = selectedOption;
		if (selectedMenu == SITUATION || selectedMenu == PUZZLE) {
			engine.loadPosition(POSITION_FILES[selectedMenu - SITUATION][selectedOption]);
			// A failed load leaves outputBuffer null; startGame then returns with a message and
			// the position list stays on screen.
			if (engine.outputBuffer == null) {
				showMessage(67);
				return;
			}
			depth = engine.searchDepth;
		} else {
			engine.reset();
		}
		// Speed chess sets the game time to SPEED_TIME, 180 seconds, before the first turn starts
		// a clock.
		if (selectedMenu == SPEED) {
			ChessEngine.setClock(SPEED_TIME);
		}
		beginGame(depth);
	}

	/** Loads a saved game of the active profile; false for an empty slot. */
	private boolean loadGame(int slot) {
		engine = new ChessEngine();
		ChessEngine.resetClock();
		engine.reset();
		// The mode checks below come after loadRecord, so they see the settings saved with the
		// game.
		if (!engine.loadRecord(slot)) {
			return false;
		}
		byte depth = selectedOption;
		if (selectedMenu == SITUATION || selectedMenu == PUZZLE) {
			// the file gives the puzzle's move count and the search depth; the save gives the position
			engine.loadPosition(POSITION_FILES[selectedMenu - SITUATION][selectedOption]);
			depth = engine.searchDepth;
			engine.loadRecord(slot);
		}
		beginGame(depth);
		return true;
	}

	/** Sets the engine's mode and the statistics column from selectedMenu, then hands the move over. */
	private void beginGame(byte depth) {
		// The two arguments of startWith and the first argument of setMode depend only on the
		// mode; situations and puzzles also record which position was chosen.
		switch (selectedMenu) {
		case CLASSIC:
			engine.startWith((byte) 0, (byte) 0);
			records.setMode((byte) 0, depth, (byte) 0);
			break;
		case SPEED:
			engine.startWith((byte) 1, (byte) 0);
			records.setMode((byte) 1, depth, (byte) 0);
			break;
		case SITUATION:
			engine.startWith((byte) 1, (byte) 1);
			records.setMode((byte) 1, depth, (byte) 1);
			records.setVariant((byte) 1, (byte) 1, selectedOption);
			break;
		case PUZZLE:
			engine.startWith((byte) 1, (byte) 2);
			records.setMode((byte) 1, depth, (byte) 2);
			records.setVariant((byte) 1, (byte) 2, selectedOption);
			break;
		default:
			engine.startWith((byte) 0, (byte) 2);
			records.setMode((byte) 4, depth, (byte) 0);
		}
		// Set after startWith, so the depth chosen here is what the engine searches with.
		engine.searchDepth = depth;
		engine.generateMoves();
		// The cursor and every mark are reset, and the board is read, before nextTurn decides who
		// moves first.
		cursor = 52;
		lastFrom = lastTo = checkKing = checkBy = -1;
		resultText = -1;
		clearMarks();
		refreshBoard();
		nextTurn();
	}

	private boolean engineTurn() {
		// Side 0 is white and 1 is black, so the engine moves whenever the side to move is not the
		// player's; in two-player games it never does.
		return selectedMenu != TWO_PLAYERS && engine.side != (playerWhite ? 0 : 1);
	}

	/** Starts the clock of the side to move, then lets the engine or the player move. */
	private void nextTurn() {
		if (selectedMenu == SPEED) {
			// Clock 6 belongs to the engine and clock 0 to the player. On the engine's turn 6 -
			// clock stops 0 and clock 6 restarts from its stored value; on the player's turn the
			// reverse happens.
			byte clock = engineTurn() ? (byte) 6 : (byte) 0;
			ChessEngine.stopClock((byte) (6 - clock));
			ChessEngine.startClock(clock, ChessEngine.getClockValue(clock));
		}
		if (engineTurn()) {
			screen = ENGINE;
			engineDone = false;
			// The search runs as command 0 on a worker thread so the loop keeps painting;
			// engineMoved reads its reply once engineDone is set.
			new Thread(new Runnable() {
				public void run() {
					engine.outputBuffer[0] = 0;
					engine.dispatchCommand();
					engineDone = true;
				}
			}).start();
		} else {
			screen = PLAY;
		}
	}

	// ---------------------------------------------------------------- playing

	/** Reads the position into boardType and boardColor (command 5). */
	private void refreshBoard() {
		// Command 5 returns 32 pairs of square and piece type at indexes 1 to 64. A negative
		// square means the piece is absent.
		engine.outputBuffer[0] = 5;
		engine.dispatchCommand();
		for (int i = 0; i < 64; i++) {
			boardType[i] = -1;
			boardColor[i] = -1;
		}
		for (int i = 1; i < 64; i += 2) {
			byte square = engine.outputBuffer[i];
			if (square >= 0) {
				boardType[square] = engine.outputBuffer[i + 1];
				// The first 16 pairs, up to index 31, are white pieces and the rest black, so i =
				// 33 is the first black pair.
				boardColor[square] = (byte) (i < 33 ? 0 : 1);
			}
		}
	}

	private void clearMarks() {
		// The last move and the check squares are kept; only the selection, hint, targets and
		// threat marks are cleared.
		selected = hintFrom = hintTo = -1;
		for (int i = 0; i < 64; i++) {
			targets[i] = false;
			threatened[i] = false;
		}
	}

	private void updatePlay() {
		if (selectedMenu == SPEED && ChessEngine.getTimeLeft() <= 0) {
			// the player is to move: the player loses on time
			records.setTimer((byte) (records.getTimer(records.modeCode, ChessEngine.saveSlot) + 1), records.modeCode, ChessEngine.saveSlot);
			records.saveRecord(ChessEngine.saveSlot);
			// The player loses, so the winner is the other colour: a white player gives result 1.
			result = playerWhite ? 1 : 2;
			resultText = 38;
			endGame();
			return;
		}
		// Each direction stops at the board edge; for example, up from square 5 does nothing
		// because 5 is below 8.
		if (keyPad.consumePressedPair(UP, (byte) (KEY_0 + 2)) && cursor >= 8) cursor -= 8;
		if (keyPad.consumePressedPair(DOWN, (byte) (KEY_0 + 8)) && cursor < 56) cursor += 8;
		if (keyPad.consumePressedPair(LEFT, (byte) (KEY_0 + 4)) && cursor % 8 > 0) cursor--;
		if (keyPad.consumePressedPair(RIGHT, (byte) (KEY_0 + 6)) && cursor % 8 < 7) cursor++;
		if (keyPad.consumePressedPair(SOFT_LEFT, SOFT_RIGHT)) {
			showMenu(GAME_MENU, GAME_MENU_ITEMS, -1);
			return;
		}
		if (keyPad.consumePressedPair(FIRE, (byte) (KEY_0 + 5))) {
			if (selected >= 0 && targets[cursor]) {
				// A pawn, type 0, that reaches the first or last row opens the promotion menu
				// instead of moving at once.
				if (boardType[selected] == 0 && (cursor < 8 || cursor >= 56)) {
					pendingTo = cursor;
					showMenu(PROMOTE, PROMOTE_ITEMS, 68);
				} else {
					playerMove(selected, cursor, 0);
				}
			} else {
				clearMarks();
				// Only pieces of the side to move can be picked, and empty squares hold -1, which
				// never matches. Command 1 returns the number of legal targets at index 1 and the
				// squares from index 2.
				if (boardColor[cursor] == engine.side) {
					engine.outputBuffer[0] = 1;
					engine.outputBuffer[1] = (byte) cursor;
					engine.dispatchCommand();
					for (int i = 0; i < engine.outputBuffer[1]; i++) {
						targets[engine.outputBuffer[2 + i]] = true;
					}
					// A piece with no legal move is not selected.
					if (engine.outputBuffer[1] > 0) selected = cursor;
				}
			}
		}
	}

	/** Plays the player's move (command 13) and acts on its result. */
	private void playerMove(int from, int to, int promotion) {
		int victim = boardType[to];
		// A pawn that changes file onto an empty square can only be capturing en passant, so the
		// victim is a pawn.
		if (victim < 0 && boardType[from] == 0 && from % 8 != to % 8) {
			victim = 0; // en passant
		}
		// Attacker and colour are read before the move, because afterMove refreshes the board
		// arrays.
		int attacker = boardType[from];
		byte colour = boardColor[from];
		engine.outputBuffer[0] = 13;
		engine.outputBuffer[1] = (byte) from;
		engine.outputBuffer[2] = (byte) to;
		engine.outputBuffer[3] = (byte) promotion;
		engine.dispatchCommand();
		lastFrom = from;
		lastTo = to;
		afterMove(attacker, colour, victim);
	}

	/** Reads the engine's move (command 0) when its thread is done. */
	private void engineMoved() {
		byte[] out = engine.outputBuffer;
		int victim = -1, attacker = -1;
		lastFrom = lastTo = -1;
		// from and to are the same square when the engine had no move: a puzzle's mate
		if (out[3] != out[4]) {
			lastFrom = out[3];
			lastTo = out[4];
			// The board arrays still show the position before the engine's move, so they give the
			// moved piece and the piece it took; move kind 2 marks en passant.
			victim = out[2] == 2 ? 0 : boardType[lastTo]; // kind 2: en passant
			attacker = boardType[lastFrom];
		}
		// If the engine ran out of time, forceWin and command 13 with -1 make the engine record
		// the result, and resultText 38 sends continueAfterMove straight to endGame.
		if (selectedMenu == SPEED && ChessEngine.getTimeLeft() <= 0) {
			// the engine was to move: it loses on time
			ChessEngine.forceWin = true;
			out[0] = 13;
			out[1] = -1;
			engine.dispatchCommand();
			resultText = 38;
		}
		// The engine's pieces are the colour the player does not have.
		afterMove(attacker, (byte) (playerWhite ? 1 : 0), victim);
	}

	/** Shows the move's result; a capture plays its scene before the game goes on. */
	private void afterMove(int attacker, byte colour, int victim) {
		// Command replies put the game state at index 14; for a check, the king's square and the
		// checking piece's square follow at 15 and 16.
		result = engine.outputBuffer[14];
		checkKing = result == 7 ? engine.outputBuffer[15] : -1;
		checkBy = result == 7 ? engine.outputBuffer[16] : -1;
		clearMarks();
		refreshBoard();
		// A scene plays only when both pieces are known, so an engine turn with no move shows
		// none.
		if (victim >= 0 && attacker >= 0) {
			sceneCaption = TextRenderer.getString(PIECE_TEXT[attacker]) + " " + TextRenderer.getString(85) + " " + TextRenderer.getString(PIECE_TEXT[victim]);
			// The victim is drawn in the opposite palette, for example "W0" against "B0" with
			// style 0.
			scene.setPieces(PIECE_NAMES[attacker], palette(colour), PIECE_NAMES[victim], palette(1 - colour));
			startScene(false);
			return;
		}
		continueAfterMove();
	}

	private static String palette(int colour) {
		// Gives "W" or "B" followed by the piece style, for example "B1" for black in style 1.
		return (colour == 0 ? "W" : "B") + pieceStyle;
	}

	private void startScene(boolean king) {
		sceneKing = king;
		sceneFrame = 0;
		sceneDone = false;
		screen = SCENE;
	}

	private void continueAfterMove() {
		if (resultText == 38) {
			endGame();
		} else if (result == 1 || result == 2) {
			// A puzzle decided by its move count needs one more command 13 with -1 so the engine
			// records the verdict.
			if (engine.pendingMoveCount == 0 && selectedMenu == PUZZLE) {
				// the verdict came from the puzzle's count: one more evaluation records it
				engine.outputBuffer[0] = 13;
				engine.outputBuffer[1] = -1;
				engine.dispatchCommand();
			}
			sceneCaption = TextRenderer.getString(result == 1 ? 31 : 30);
			scene.startKingPosition(palette(result == 1 ? 1 : 0));
			startScene(true);
		} else if (result >= 3 && result != 7) {
			endGame();
		} else {
			// The side to move has already changed inside the engine, so nextTurn hands the move
			// to whoever is next.
			nextTurn();
		}
	}

	/** Shows the result; the engine has already updated the statistics of the active profile. */
	private void endGame() {
		// Both speed clocks stop so the result screen shows the final times.
		if (selectedMenu == SPEED) {
			ChessEngine.stopClock((byte) 0);
			ChessEngine.stopClock((byte) 6);
		}
		// In two-player games the opponent's profile is saved here as well.
		if (selectedMenu == TWO_PLAYERS) {
			records.saveRecord(ChessEngine.otherSlot);
		}
		if (resultText != 38) {
			// A puzzle counts as solved when the winner is the player's colour. Otherwise 1 and 2
			// map to the two win texts, and other results read 29 + result, so result 3 gives
			// string 32.
			if (selectedMenu == PUZZLE) resultText = result == (playerWhite ? 2 : 1) ? 37 : 36;
			else resultText = result == 1 ? 31 : result == 2 ? 30 : 29 + result;
		}
		screen = RESULT;
	}

	private void updateGameMenu() {
		int choice = menuInput();
		// The choices follow GAME_MENU_ITEMS: resume, hint, threats, take back, redo, save,
		// options and quit; back also resumes.
		if (choice == 0 || choice == -2) {
			screen = PLAY;
		} else if (choice == 1) {
			// hint (command 3)
			engine.outputBuffer[0] = 3;
			engine.dispatchCommand();
			// Command 3 puts the hint's from and to squares at indexes 2 and 3, and the cursor
			// jumps to the piece to move.
			hintFrom = engine.outputBuffer[2];
			hintTo = engine.outputBuffer[3];
			cursor = hintFrom;
			screen = PLAY;
		} else if (choice == 2) {
			// own pieces under attack (command 2)
			engine.outputBuffer[0] = 2;
			engine.dispatchCommand();
			// Command 2 returns a count at index 1 and the squares from index 2, in the same
			// layout as command 1.
			for (int i = 0; i < engine.outputBuffer[1]; i++) {
				threatened[engine.outputBuffer[2 + i]] = true;
			}
			if (engine.outputBuffer[1] == 0) showMessage(66);
			screen = PLAY;
		} else if (choice == 3 || choice == 4) {
			// take back (command 6) or redo (command 7): the engine's reply and the player's move
			int plies = selectedMenu == TWO_PLAYERS ? 1 : 2;
			// Against the engine two plies are undone or redone, so the player moves again; done
			// turns true if any ply succeeds, and the message appears only when none did.
			boolean done = false;
			for (int i = 0; i < plies; i++) {
				engine.outputBuffer[0] = (byte) (choice == 3 ? 6 : 7);
				engine.dispatchCommand();
				if (choice == 3 ? engine.outputBuffer[1] == 1 : engine.outputBuffer[0] == 7) done = true;
			}
			if (!done) showMessage(choice == 3 ? 64 : 65);
			// After the position changes, the last-move and check marks no longer apply, so they
			// are cleared and the board is read again.
			lastFrom = lastTo = checkKing = checkBy = -1;
			clearMarks();
			refreshBoard();
			screen = PLAY;
		} else if (choice == 5) {
			showSlots(true);
		} else if (choice == 6) {
			showOptions(GAME_MENU);
		} else if (choice == 7) {
			// Quitting stops both clocks and returns to the main menu without ending the game
			// through endGame.
			ChessEngine.stopClock((byte) 0);
			ChessEngine.stopClock((byte) 6);
			showMenu(MAIN, MAIN_ITEMS, -1);
		}
	}

	// ---------------------------------------------------------------- saved games

	private void showSlots(boolean saving) {
		// The same slot list serves saving from the game menu and loading from the main menu;
		// backScreen tells them apart.
		backScreen = saving ? GAME_MENU : MAIN;
		String[] items = new String[4];
		for (int slot = 0; slot < 4; slot++) {
			int profile = ChessEngine.saveSlot;
			// Each of the active profile's four slots shows its mode, option, date and time, or
			// the empty label when SaveManager reports -1.
			items[slot] = SaveManager.getMode(profile, slot) == -1 ? TextRenderer.getString(18)
				: ProfileStore.getModeName(profile, slot) + " " + ProfileStore.getOptionName(profile, slot) + " "
				+ ProfileStore.getDateText(profile, slot) + " " + ProfileStore.getTimeText(profile, slot);
		}
		showMenu(SLOTS, items, saving ? 27 : 58);
	}

	private void updateSlots() {
		int index = menu.getSelectedIndex();
		// The star key clears the selected slot and redraws the list with the same item selected.
		if (keyPad.consumePressed(STAR) && index >= 0) {
			SaveManager.clearRecord(ChessEngine.saveSlot, (byte) index);
			showMessage(57);
			showSlots(backScreen == GAME_MENU);
			selectItem(index);
			return;
		}
		int choice = menuInput();
		if (choice >= 0) {
			if (backScreen == GAME_MENU) {
				// Saving reports success or failure and returns to the game menu.
				showMessage(engine.saveRecord((byte) choice) ? 55 : 56);
				showMenu(GAME_MENU, GAME_MENU_ITEMS, -1);
			} else if (!loadGame(choice)) {
				showMessage(54);
			}
		} else if (choice == -2) {
			goBack();
		}
	}

	// ---------------------------------------------------------------- drawing

	protected void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		if (screen == SCENE) {
			// the intro slide, up to frame 39, where the king scene's clock is set
			if (sceneFrame < 40) {
				// Here paint, not update, advances the frame counter, so the slide lasts 40
				// repaints, about two seconds at the loop's 50 ms pace.
				scene.drawAtFrame(g, sceneFrame++);
			} else if (!sceneDone && !scene.renderFrame(g)) {
				// When the scene has no more frames, sceneDone is set, and update ends the scene
				// on its next pass.
				sceneDone = true;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.drawString(sceneCaption, screenWidth / 2, screenHeight - 4, Graphics.HCENTER | Graphics.BOTTOM);
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Still loading: the screen stays black.
		if (menu == null) {
			return; // still loading
		}
		// The board is behind every game screen, PLAY up to GAME_MENU and RESULT, and SCENE has
		// already returned above.
		if (screen >= PLAY && screen <= GAME_MENU || screen == RESULT) {
			paintBoard(g);
		}
		if (screen == TEXT) {
			panel.paint(g);
		} else if (screen == STATS) {
			list.paint(g);
		} else if (screen == NAME) {
			TextRenderer.drawText(TextRenderer.getString(50), textX + 4, 40, 2, g);
			String text = name.toString() + (pendingChar != 0 ? "" + pendingChar : "");
			TextRenderer.drawTextWithBackground(text + "_", textX + 8, 70, g);
			TextRenderer.drawTextAtDefault(TextRenderer.getString(17), g);
			TextRenderer.drawTextRightAligned(TextRenderer.getString(20), g);
		} else if (screen != PLAY && screen != ENGINE && screen != RESULT) {
			// The promotion and game menus leave a 20-pixel margin at the top and bottom so the
			// board stays visible around them.
			int top = screen == PROMOTE || screen == GAME_MENU ? 20 : 0;
			if (top > 0) {
				g.setColor(0x000000);
				g.fillRect(8, top, screenWidth - 16, screenHeight - 2 * top);
			}
			g.setClip(8, top, screenWidth - 16, screenHeight - 2 * top);
			menu.paint(g);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// The clip is reset after each part so that the message box and the next frame can draw
		// anywhere.
		if (message != null && System.currentTimeMillis() < messageUntil) {
			g.setColor(0x202040);
			g.fillRect(4, screenHeight / 2 - 30, screenWidth - 8, 60);
			TextRenderer.drawWrappedCentered(message, screenWidth / 2, screenHeight / 2 - 20, screenWidth - 30, 2, g);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	private void paintBoard(Graphics g) {
		Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int top = small.getHeight() + 2;
		// The board fits both the width and the height between the header and status lines. With a
		// 12-pixel font on a 240 by 320 screen, top is 14, size is min(240, 276) / 8 = 30 and x0
		// is 0.
		int size = Math.min(screenWidth, screenHeight - 2 * top - 16) / 8;
		int x0 = (screenWidth - 8 * size) / 2;
		int[] theme = THEMES[themeIndex];
		Font pieces = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		g.setFont(pieces);
		for (int square = 0; square < 64; square++) {
			int x = x0 + square % 8 * size, y = top + square / 8 * size;
			// A king in check is filled red; otherwise squares where row plus column is even take
			// the theme's first colour.
			g.setColor(square == checkKing ? 0xff4040 : theme[(square / 8 + square % 8) % 2]);
			g.fillRect(x, y, size, size);
			if (square == lastFrom || square == lastTo) markSquare(g, x, y, size, 0xffff00, 1);
			if (square == hintFrom || square == hintTo) markSquare(g, x, y, size, 0x2060ff, 2);
			if (threatened[square] || square == checkBy) markSquare(g, x, y, size, 0xff8000, 2);
			if (square == selected) markSquare(g, x, y, size, 0x00c000, 2);
			if (targets[square]) {
				g.setColor(0x00c000);
				g.fillRect(x + size / 2 - 2, y + size / 2 - 2, 5, 5);
			}
			if (boardType[square] >= 0) {
				int[] style = STYLES[pieceStyle];
				String letter = PIECE_LETTERS.substring(boardType[square], boardType[square] + 1);
				int fill = style[boardColor[square]], outline = style[1 - boardColor[square]];
				// The letter is drawn four times, shifted one pixel each way, in the other side's
				// colour, then once on top in its own colour, which gives it an outline.
				int cx = x + size / 2, cy = y + (size - pieces.getHeight()) / 2;
				g.setColor(outline);
				g.drawString(letter, cx - 1, cy, Graphics.HCENTER | Graphics.TOP);
				g.drawString(letter, cx + 1, cy, Graphics.HCENTER | Graphics.TOP);
				g.drawString(letter, cx, cy - 1, Graphics.HCENTER | Graphics.TOP);
				g.drawString(letter, cx, cy + 1, Graphics.HCENTER | Graphics.TOP);
				g.setColor(fill);
				g.drawString(letter, cx, cy, Graphics.HCENTER | Graphics.TOP);
			}
			// The cursor is drawn last so it stays on top, and only while the player can move it.
			if (square == cursor && screen == PLAY) markSquare(g, x, y, size, 0xff0000, 3);
		}
		// the game time and both clocks of speed chess, or the position's name
		g.setFont(small);
		g.setColor(0xffffff);
		// Situations and puzzles show the position's name; speed chess replaces the header with
		// the game time and both clocks.
		String head = engine.name != null && (selectedMenu == SITUATION || selectedMenu == PUZZLE) ? engine.name : "";
		if (selectedMenu == SPEED) {
			head = TextRenderer.getString(88) + " " + clock(ChessEngine.getTimeLeft()) + "  "
				+ TextRenderer.getString(89) + " " + clock(ChessEngine.getClockValue((byte) 0)) + "  "
				+ TextRenderer.getString(90) + " " + clock(ChessEngine.getClockValue((byte) 6));
		}
		g.drawString(head, screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP);
		String status;
		if (screen == RESULT) {
			status = TextRenderer.getString(resultText);
			if (resultText == 38) status += ": " + TextRenderer.getString(result == 1 ? 31 : 30);
			// The result line adds the player's score from the engine.
			status += "  " + TextRenderer.getString(40) + " " + engine.scoreForSide((byte) (playerWhite ? 0 : 1));
		} else if (screen == ENGINE) {
			status = TextRenderer.getString(39);
		} else if (checkKing >= 0) {
			status = TextRenderer.getString(29);
		} else {
			status = TextRenderer.getString(engine.side == 0 ? 86 : 87);
		}
		// The status line sits one pixel below the last row of the board.
		g.drawString(status, screenWidth / 2, top + 8 * size + 1, Graphics.HCENTER | Graphics.TOP);
		TextRenderer.drawTextAtDefault(TextRenderer.getString(76), g);
	}

	private static void markSquare(Graphics g, int x, int y, int size, int color, int width) {
		g.setColor(color);
		// Each pass draws a rectangle one pixel further in, so width 3 gives a three-pixel border
		// inside the square.
		for (int i = 0; i < width; i++) {
			g.drawRect(x + i, y + i, size - 1 - 2 * i, size - 1 - 2 * i);
		}
	}

	private static String clock(int seconds) {
		// Formats seconds as minutes and two-digit seconds, for example 65 as "1:05".
		return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
	}
}
