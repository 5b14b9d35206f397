/*
 * Drives the MIDlet through the windowless Phone helper, pressing keys and stepping the loop as a
 * user would, then reads GameCanvas and engine fields to check the main menu, a classic game
 * against the engine, take-back and redo, hints and threats. One test loads ImageLoader in its own
 * class loader instead, to check that a font sheet is joined whole from three resources even when
 * the stream under-reports and under-reads. Each test builds a new Phone, which resets the statics
 * the canvas and engine share between tests.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Start, the classic game against the engine and its in-game help, through the keys. */
class GameTest {

	@Test
	void startShowsTheMainMenuAndExitEndsTheMidlet() throws Exception {
		Phone phone = new Phone();
		assertEquals(GameCanvas.MAIN, phone.canvas.screen);
		assertEquals(8, phone.canvas.menu.items.length);
		assertEquals("NEW GAME", phone.canvas.menu.items[0]);
		assertNotNull(TextRenderer.stripe);
		phone.press(Phone.DOWN);
		assertEquals(1, phone.canvas.menu.getSelectedIndex());
		phone.press(Phone.UP, Phone.UP);
		assertEquals(7, phone.canvas.menu.getSelectedIndex());
		// FIRE on the last item stops the loop, so running turns false with no exit dialog in
		// between.
		phone.press(Phone.FIRE);
		assertFalse(phone.canvas.running);
	}

	@Test
	void aFontSheetIsJoinedWholeFromAStreamThatReportsAndReadsLess() throws Exception {
		final ClassLoader parent = GameTest.class.getClassLoader();
		// ImageLoader as a packaged archive serves it: available() says 1, and a read gives at most 5 bytes
		ClassLoader packaged = new ClassLoader(parent) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only ImageLoader is defined here, so its own resource lookups go through this
				// loader's getResourceAsStream below instead of the parent's.
				if (!name.equals("ImageLoader")) return super.loadClass(name, resolve);
				byte[] code = bytes(parent.getResourceAsStream("ImageLoader.class"));
				return defineClass(name, code, 0, code.length);
			}
			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(parent.getResourceAsStream(name)) {
					public int available() { return 1; }
					public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 5)); }
				};
			}
		};
		// The class is reached by reflection because it is a different class from the test's
		// ImageLoader; a cast to that type would fail.
		Class<?> type = packaged.loadClass("ImageLoader");
		Object loader = type.getDeclaredConstructor().newInstance();
		type.getMethod("loadPartOne", String.class).invoke(loader, "/Fonts/font0.hed");
		type.getMethod("loadPartTwo", String.class).invoke(loader, "/Fonts/font0_n.pal");
		type.getMethod("loadPartThree", String.class).invoke(loader, "/Fonts/font0.dat");
		byte[] joined = (byte[]) type.getMethod("buildBytes").invoke(loader);

		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		whole.write(bytes(parent.getResourceAsStream("Fonts/font0.hed")));
		whole.write(bytes(parent.getResourceAsStream("Fonts/font0_n.pal")));
		whole.write(bytes(parent.getResourceAsStream("Fonts/font0.dat")));
		// Only the first joinedLength bytes of the returned array are compared, against the three
		// files concatenated in the order they were loaded.
		assertArrayEquals(whole.toByteArray(), Arrays.copyOf(joined, type.getField("joinedLength").getInt(loader)));
	}

	static byte[] bytes(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reading one byte at a time until -1 gets the whole resource whatever available()
			// reports.
			for (int b = in.read(); b != -1; b = in.read()) out.write(b);
			return out.toByteArray();
		} catch (IOException e) {
			// The IOException is rethrown unchecked so that loadClass, which may only throw
			// ClassNotFoundException, can use this method.
			throw new RuntimeException(e);
		}
	}

	@Test
	void thePlayersMoveIsAnsweredByALegalEngineMove() throws Exception {
		Phone phone = new Phone().newGame(GameCanvas.CLASSIC, 0, 0);
		assertEquals(GameCanvas.PLAY, phone.canvas.screen);
		// Display squares run 0 to 63 row by row from the top, so with white at the bottom 52 is
		// e2 and 36 is e4.
		phone.move(52, 36);
		GameCanvas canvas = phone.canvas;
		assertEquals(GameCanvas.PLAY, canvas.screen);
		// Type 0 is a pawn and colour 0 is white; type -1 marks an empty square.
		assertEquals(0, canvas.boardType[36]);
		assertEquals(0, canvas.boardColor[36]);
		// black moved one of its pieces from where it started to a free square
		assertTrue(canvas.lastFrom < 16 && canvas.boardType[canvas.lastFrom] == -1, "from " + canvas.lastFrom);
		assertEquals(1, canvas.boardColor[canvas.lastTo]);
		assertEquals(0, canvas.engine.side);
	}

	@Test
	void playingBlackTheEngineOpensAndTheBoardIsTurned() throws Exception {
		Phone phone = new Phone().newGame(GameCanvas.CLASSIC, 2, 1);
		phone.settle();
		GameCanvas canvas = phone.canvas;
		assertFalse(GameCanvas.playerWhite);
		assertEquals(3, canvas.engine.searchDepth);
		assertEquals(1, canvas.engine.side);
		// black's king stands on the player's side of the board: e8 is shown at the bottom
		assertEquals(5, canvas.boardType[59]);
		assertEquals(1, canvas.boardColor[59]);
		// The engine plays white here, so its opening move is already on the board when settle
		// returns.
		assertEquals(0, canvas.boardColor[canvas.lastTo]);
	}

	@Test
	void takeBackRestoresThePositionAndRedoPlaysItAgain() throws Exception {
		Phone phone = new Phone().newGame(GameCanvas.CLASSIC, 0, 0);
		GameCanvas canvas = phone.canvas;
		byte[] start = (byte[]) canvas.boardType.clone();
		phone.move(52, 36);
		byte[] after = (byte[]) canvas.boardType.clone();

		// Three DOWNs in the game menu reach take back; the board then equals the start, so the
		// engine's reply and the player's e2-e4 are both undone.
		phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertArrayEquals(start, canvas.boardType);
		assertEquals(0, canvas.engine.side);

		// Four DOWNs reach redo, which replays both moves and leaves white to move again.
		phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertArrayEquals(after, canvas.boardType);
		assertEquals(0, canvas.engine.side);

		// nothing more to redo
		phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(TextRenderer.getString(65), canvas.message);
	}

	@Test
	void hintShowsALegalMoveAndThreatsShowAttackedPieces() throws Exception {
		Phone phone = new Phone().newGame(GameCanvas.CLASSIC, 0, 0);
		GameCanvas canvas = phone.canvas;
		// One DOWN reaches hint, which puts the cursor on the suggested piece; FIRE then selects
		// it, so targets must include hintTo.
		phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
		assertEquals(GameCanvas.PLAY, canvas.screen);
		assertEquals(0, canvas.boardColor[canvas.hintFrom]);
		assertEquals(canvas.hintFrom, canvas.cursor);
		int hintTo = canvas.hintTo;
		phone.press(Phone.FIRE);
		assertTrue(canvas.targets[hintTo]);

		// nothing of white's is attacked at the start
		phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(TextRenderer.getString(66), canvas.message);
		// 1. e4 d5: the pawn on e4 is attacked
		canvas.engine.outputBuffer[0] = 13;
		canvas.engine.outputBuffer[1] = 52;
		canvas.engine.outputBuffer[2] = 36;
		canvas.engine.outputBuffer[3] = 0;
		canvas.engine.dispatchCommand();
		canvas.engine.outputBuffer[0] = 13;
		canvas.engine.outputBuffer[1] = 11;
		canvas.engine.outputBuffer[2] = 27;
		canvas.engine.outputBuffer[3] = 0;
		canvas.engine.dispatchCommand();
		phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		// The d5 pawn attacks e4 diagonally, while e2 has been emptied and holds nothing to
		// threaten.
		assertTrue(canvas.threatened[36]);
		assertFalse(canvas.threatened[52]);
	}
}
