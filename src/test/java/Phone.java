import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: MicroEmulator's default phone without a window, the MIDlet Main and its canvas,
 * started as the MIDlet starts it, with keys pressed as a user presses them.
 */
final class Phone {

	/**
	 * Negative codes are the device key codes used here; 42 is the character code of '*'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

	final RecordStoreManager records;
	final Main midlet;
	final GameCanvas canvas;
	final Graphics graphics;

	/** A phone with empty record stores. */
	Phone() throws Exception {
		this(new MemoryRecordStoreManager());
	}

	/** The MIDlet started again on the record stores of an earlier run. */
	Phone(RecordStoreManager records) throws Exception {
		this.records = records;
		final NoUiDisplayComponent component = new NoUiDisplayComponent();
		final J2SEInputMethod input = new J2SEInputMethod();
		final J2SEFontManager fonts = new J2SEFontManager();
		// Held in an array so that the context, built first, can return the display, which needs
		// that context to be built.
		final DeviceDisplay[] display = new DeviceDisplay[1];
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display[0]; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		display[0] = new J2SEDeviceDisplay(context);
		Common emulator = new Common(context);
		emulator.setRecordStoreManager(records);
		// The device and the bridge are set before Main is constructed.
		DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		MIDletBridge.setMicroEmulator(emulator);
		MIDletBridge.setThreadMIDletContext(new MIDletContext());

		// a new MIDlet in the same VM: the statics start as they do in a fresh one
		GameCanvas.playerWhite = true;
		GameCanvas.paused = false;
		GameCanvas.soundEnabled = true;
		GameCanvas.vibrationEnabled = true;
		GameCanvas.themeIndex = 0;
		GameCanvas.pieceStyle = 0;
		ChessEngine.saveSlot = 0;
		ChessEngine.otherSlot = 0;
		ChessEngine.forceWin = false;
		SaveManager.optionNames = null;

		midlet = new Main();
		canvas = new GameCanvas(midlet);
		Main.gameLoop = canvas;
		canvas.start();
		// An off-screen image of screen size. paint draws into it, and nothing is shown.
		graphics = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics();
	}

	/** Presses and releases keys, one loop step each. */
	Phone press(int... keyCodes) {
		for (int i = 0; i < keyCodes.length; i++) {
			// The key is released before the step runs, so no key stays held across steps.
			canvas.keyPressed(keyCodes[i]);
			canvas.keyReleased(keyCodes[i]);
			step();
		}
		return this;
	}

	/** One step of the game loop: update, then paint. */
	void step() {
		canvas.update();
		canvas.paint(graphics);
	}

	/** Runs the loop while the engine thinks or a scene plays. */
	void settle() throws InterruptedException {
		// At most 2000 steps, so a stuck engine or scene ends the wait instead of hanging the
		// test. The 5 ms pause gives the engine time between steps.
		for (int i = 0; i < 2000 && (canvas.screen == GameCanvas.ENGINE || canvas.screen == GameCanvas.SCENE); i++) {
			step();
			Thread.sleep(canvas.screen == GameCanvas.ENGINE ? 5 : 0);
		}
	}

	/** From the main menu: new game, mode, then the mode's choices. */
	Phone newGame(int mode, int... choices) {
		press(FIRE);
		// mode counts DOWN presses, so mode constants must equal menu positions. Each choice
		// likewise counts presses on its own menu.
		for (int i = 0; i < mode; i++) press(DOWN);
		press(FIRE);
		for (int i = 0; i < choices.length; i++) {
			for (int j = 0; j < choices[i]; j++) press(DOWN);
			press(FIRE);
		}
		return this;
	}

	/** Moves the cursor to a display square and presses fire. */
	Phone tap(int square) {
		while (canvas.cursor / 8 > square / 8) press(UP);
		while (canvas.cursor / 8 < square / 8) press(DOWN);
		while (canvas.cursor % 8 > square % 8) press(LEFT);
		while (canvas.cursor % 8 < square % 8) press(RIGHT);
		// The loops above match rows before columns. cursor/8 is the row and cursor%8 the column,
		// so square 52 is row 6, column 4.
		return press(FIRE);
	}

	/** Plays a move on the board and waits for the reply and any scene. */
	Phone move(int from, int to) throws InterruptedException {
		tap(from).tap(to);
		// Both taps are done before waiting, so the reply is awaited only once the move is
		// complete.
		settle();
		return this;
	}
}
