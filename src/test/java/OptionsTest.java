/*
 * Checks that a timed game's clock stops while the MIDlet is paused and runs again after startApp,
 * and that options changed during a game are saved with it and restored when the game is continued
 * after a restart.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Options kept with a saved game, and pause and resume. */
class OptionsTest {

	@Test
	void aPausedSpeedGamesClockStandsAndRunsOnWhenResumed() throws Exception {
		Phone phone = new Phone().newGame(GameCanvas.SPEED, 0, 0);
		// Pausing through the MIDlet, as the phone would, must freeze the clock: two seconds later
		// getTimeLeft still gives the same value.
		phone.midlet.pauseApp();
		assertTrue(GameCanvas.paused);
		int left = ChessEngine.getTimeLeft();
		Thread.sleep(2200);
		assertEquals(left, ChessEngine.getTimeLeft());
		phone.midlet.startApp();
		assertFalse(GameCanvas.paused);
		Thread.sleep(2200);
		assertTrue(ChessEngine.getTimeLeft() < left);
	}

	@Test
	void theOptionsAreKeptThroughASavedGame() throws Exception {
		Phone phone = new Phone().newGame(GameCanvas.CLASSIC, 0, 0);
		// Two UPs from the top of the game menu wrap round to the options entry.
		phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals(GameCanvas.OPTIONS, phone.canvas.screen);
		phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT_RIGHT);
		assertEquals(GameCanvas.GAME_MENU, phone.canvas.screen);
		assertFalse(GameCanvas.soundEnabled);
		assertFalse(GameCanvas.vibrationEnabled);
		phone.press(Phone.SOFT_RIGHT);
		SaveTest.save(phone, 0);

		Phone again = new Phone(phone.records);
		// The new Phone resets themeIndex to 0, so the 1 seen after loading can only have come
		// from the save.
		assertEquals(0, GameCanvas.themeIndex);
		// DOWN and FIRE open the saved games, and FIRE loads slot 0.
		again.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
		assertEquals(GameCanvas.PLAY, again.canvas.screen);
		assertFalse(GameCanvas.soundEnabled);
		assertFalse(GameCanvas.vibrationEnabled);
		assertEquals(1, GameCanvas.themeIndex);
		assertEquals(1, GameCanvas.pieceStyle);
	}
}
