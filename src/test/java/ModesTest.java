/*
 * Plays the timed, puzzle, situation and two-profile modes through Phone and checks how each ends:
 * the result screen, its result codes and what is written into the shared records for the active
 * profile. Each test starts from empty record stores, except where a second Phone is built on the
 * first one's records to read the results back after a restart.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Speed chess, situations and puzzles, and two profiles against each other. */
class ModesTest {

	@Test
	void aSpeedGameWhoseTimeRunsOutIsLostByTheSideToMove() throws Exception {
		Phone phone = new Phone().newGame(GameCanvas.SPEED, 0, 0);
		GameCanvas canvas = phone.canvas;
		// The clock starts close to SPEED_TIME; the margin of 3 allows for the time the menu
		// presses take.
		assertTrue(ChessEngine.getTimeLeft() > GameCanvas.SPEED_TIME - 3);
		// Setting the clock to 1 leaves so little time that after the sleep a single update step
		// finds it expired and ends the game without any move.
		ChessEngine.setClock(1);
		Thread.sleep(2500);
		phone.step();
		assertEquals(GameCanvas.RESULT, canvas.screen);
		assertEquals(38, canvas.resultText);
		assertEquals(1, canvas.result);
		// the loss counts in the speed column of the easy level
		assertEquals(1, GameCanvas.records.getTimer(4, ChessEngine.saveSlot));
	}

	@Test
	void aPuzzleSolvedWithMateIsWonAndScored() throws Exception {
		Phone phone = new Phone().newGame(GameCanvas.PUZZLE, 0);
		GameCanvas canvas = phone.canvas;
		assertEquals("BACK RANK MATE", canvas.engine.name);
		// Display square 59 to square 3 is a move up column 3 from the bottom row to the top row,
		// which mates in this puzzle.
		phone.move(59, 3);
		assertEquals(GameCanvas.RESULT, canvas.screen);
		assertEquals(37, canvas.resultText);
		assertEquals(1, GameCanvas.records.getScore(8, ChessEngine.saveSlot));
		assertNotEquals(0, GameCanvas.records.getTally(0, ChessEngine.saveSlot));
	}

	@Test
	void aPuzzleNotMatedWithinItsMovesFails() throws Exception {
		Phone phone = new Phone().newGame(GameCanvas.PUZZLE, 1);
		assertEquals("SMOTHERED MATE", phone.canvas.engine.name);
		// Moving from 62 to 63 along the bottom row gives no mate, so the puzzle ends at once with
		// result 8 instead of letting play continue.
		phone.move(62, 63);
		assertEquals(GameCanvas.RESULT, phone.canvas.screen);
		assertEquals(8, phone.canvas.result);
		assertEquals(36, phone.canvas.resultText);
	}

	@Test
	void aMissingOrMalformedPositionFileStartsNoGame() throws Exception {
		// One path names no resource at all and the other a badly formed file; both must leave the
		// player on the position list with message 67.
		String[] files = {"/Levels/missing.txt", "/Tests/malformed.txt"};
		for (int i = 0; i < files.length; i++) {
			Phone phone = RulesTest.situation(files[i]);
			assertEquals(GameCanvas.POSITIONS, phone.canvas.screen, files[i]);
			assertEquals(TextRenderer.getString(67), phone.canvas.message);
		}
	}

	@Test
	void aFinishedGameBetweenTwoProfilesChangesBothRatings() throws Exception {
		Phone phone = new Phone();
		// a puzzle's score, as the third puzzle keeps it, is saved with the game's result
		GameCanvas.records.setTally((byte) 7, 2, 0);
		phone.newGame(GameCanvas.TWO_PLAYERS, 0, 0);
		GameCanvas canvas = phone.canvas;
		// The second profile becomes the opponent, so one game updates two profiles.
		assertEquals(1, ChessEngine.otherSlot);
		// fool's mate: both sides moved by hand, white is mated
		phone.move(53, 45).move(12, 28).move(54, 38).move(3, 39);
		assertEquals(GameCanvas.RESULT, canvas.screen);
		assertEquals(31, canvas.resultText);
		// A restart on the same records makes the following checks read what was saved, not what
		// is held in memory.
		Phone again = new Phone(phone.records);
		assertEquals(1, GameCanvas.records.getTimer(3, 0));
		assertEquals(7, GameCanvas.records.getTally(2, 0));
		// White, profile 0, lost and its rating falls below zero, while profile 1, which won,
		// rises above it.
		assertTrue(GameCanvas.records.getRating(3, 0) < 0);
		assertTrue(GameCanvas.records.getRating(3, 1) > 0);
	}
}
