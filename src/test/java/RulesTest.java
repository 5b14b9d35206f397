/*
 * Checks castling, en passant, promotion and stalemate by playing moves on the board through
 * Phone, either from the opening position of a two-player game or from a test position file loaded
 * as a situation.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules the results rest on, played on the board; mate is in ModesTest's game of two profiles. */
class RulesTest {

	/** Plays a situation from a test position file against the engine. */
	static Phone situation(String file) throws Exception {
		// The first situation file is swapped for the test file only while the game starts, and
		// the finally block restores it even if newGame throws, so later tests see the real list.
		String kept = GameCanvas.POSITION_FILES[0][0];
		GameCanvas.POSITION_FILES[0][0] = file;
		try {
			return new Phone().newGame(GameCanvas.SITUATION, 0);
		} finally {
			GameCanvas.POSITION_FILES[0][0] = kept;
		}
	}

	@Test
	void castlingMovesTheRookAndEnPassantTakesThePawn() throws Exception {
		Phone phone = new Phone().newGame(GameCanvas.TWO_PLAYERS, 0, 0);
		GameCanvas canvas = phone.canvas;
		// These are e4 e5, Nf3 Nc6 and Bc4 a6, which clear f1 and g1 for white's king.
		phone.move(52, 36).move(12, 28).move(62, 45).move(1, 18).move(61, 34).move(8, 16);
		phone.tap(60);
		assertTrue(canvas.targets[62]);
		// The king moving from 60 to 62 castles: the rook (type 3) leaves 63 for 61.
		phone.tap(62);
		assertEquals(5, canvas.boardType[62]);
		assertEquals(3, canvas.boardType[61]);
		assertEquals(-1, canvas.boardType[63]);

		// white's e-pawn takes black's d-pawn in passing
		phone = new Phone().newGame(GameCanvas.TWO_PLAYERS, 0, 0);
		canvas = phone.canvas;
		// After e4 a6 e5 d5, the pawn on 28 (e5) goes to 19 (d6) and removes the pawn on 27 (d5)
		// that it passed.
		phone.move(52, 36).move(8, 16).move(36, 28).move(11, 27).move(28, 19);
		assertEquals(0, canvas.boardType[19]);
		assertEquals(-1, canvas.boardType[27]);
		assertEquals(1, canvas.engine.side);
	}

	@Test
	void aPawnOnTheLastRankBecomesThePieceChosen() throws Exception {
		Phone phone = situation("/Tests/promotion.txt");
		GameCanvas canvas = phone.canvas;
		phone.tap(9).tap(1);
		assertEquals(GameCanvas.PROMOTE, canvas.screen);
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.settle();
		assertEquals(3, canvas.boardType[1]);
		assertEquals(0, canvas.boardColor[1]);
		assertEquals(GameCanvas.PLAY, canvas.screen);
	}

	@Test
	void aSideWithNoMoveOutOfCheckIsStalemated() throws Exception {
		Phone phone = situation("/Tests/stalemate.txt");
		phone.move(29, 13);
		assertEquals(GameCanvas.RESULT, phone.canvas.screen);
		assertEquals(3, phone.canvas.result);
		assertEquals(32, phone.canvas.resultText);
		// A stalemate ends with result 3 and text 32 and adds one to counter 7 of the active
		// profile.
		assertEquals(1, GameCanvas.records.getCounter(7, ChessEngine.saveSlot));
	}
}
