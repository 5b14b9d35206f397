/*
 * Saves games through the game menu and checks that they survive a restart into the saved-games
 * list, that an empty or deleted slot loads nothing, and, through SaveManager directly, that the
 * slots of one profile are kept apart from another's. The save helper is shared with OptionsTest.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Saving, continuing and deleting a game in the active profile's slots. */
class SaveTest {

	/** From the board: game menu, save, then the slot. */
	static void save(Phone phone, int slot) {
		phone.press(Phone.SOFT_LEFT);
		// Five DOWNs from the top of the game menu reach save; take back and redo at three and
		// four sit before it.
		for (int i = 0; i < 5; i++) phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		for (int i = 0; i < slot; i++) phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		// Message 55 confirms the save; when it is missing, the helper fails where the save failed
		// and not in the caller.
		assertEquals(TextRenderer.getString(55), phone.canvas.message);
	}

	@Test
	void aSavedGameIsContinuedAfterARestartFromTheSamePosition() throws Exception {
		Phone phone = new Phone().newGame(GameCanvas.CLASSIC, 1, 0);
		phone.move(52, 36);
		byte[] board = (byte[]) phone.canvas.boardType.clone();
		byte[] colours = (byte[]) phone.canvas.boardColor.clone();
		save(phone, 0);

		Phone again = new Phone(phone.records);
		again.press(Phone.DOWN, Phone.FIRE);
		assertEquals(GameCanvas.SLOTS, again.canvas.screen);
		// The slot label begins with the mode's name and string 42.
		assertTrue(again.canvas.menu.items[0].startsWith("CLASSIC " + TextRenderer.getString(42)), again.canvas.menu.items[0]);
		again.press(Phone.FIRE);
		GameCanvas canvas = again.canvas;
		assertEquals(GameCanvas.PLAY, canvas.screen);
		assertArrayEquals(board, canvas.boardType);
		assertArrayEquals(colours, canvas.boardColor);
		// The engine had replied before the save, so the loaded game resumes with white to move.
		assertEquals(0, canvas.engine.side);
		assertEquals(2, canvas.engine.searchDepth);
		assertEquals(GameCanvas.CLASSIC, GameCanvas.selectedMenu);
		again.move(51, 35);
		assertEquals(0, canvas.boardType[35]);
		assertEquals(GameCanvas.PLAY, canvas.screen);
	}

	@Test
	void anEmptySlotDoesNotLoadAndADeletedSlotIsEmpty() throws Exception {
		Phone phone = new Phone().newGame(GameCanvas.CLASSIC, 0, 0);
		save(phone, 1);
		phone.press(Phone.UP, Phone.FIRE);
		assertEquals(GameCanvas.MAIN, phone.canvas.screen);
		// Choosing empty slot 0 leaves the list open with message 54 instead of starting a game.
		phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
		assertEquals(GameCanvas.SLOTS, phone.canvas.screen);
		assertEquals(TextRenderer.getString(54), phone.canvas.message);

		phone.press(Phone.DOWN);
		assertTrue(phone.canvas.menu.items[1].startsWith("CLASSIC"));
		phone.press(Phone.STAR);
		assertEquals(TextRenderer.getString(18), phone.canvas.menu.items[1]);
		phone.press(Phone.FIRE);
		assertEquals(GameCanvas.SLOTS, phone.canvas.screen);
		assertEquals(TextRenderer.getString(54), phone.canvas.message);
	}

	@Test
	void eachProfileKeepsItsOwnSlots() throws Exception {
		new Phone();
		SaveManager.setMode(1, 2);
		SaveManager.setOption(1);
		SaveManager.saveRecord(2, (byte) 1);
		SaveManager.setMode(0, 0);
		SaveManager.saveRecord(1, (byte) 2);
		// Slot 2 of profile 1 and slot 1 of profile 2 each return the mode saved for them, while
		// slot 2 of profile 0, never saved, returns -1.
		assertEquals(3, SaveManager.getMode(2, 1));
		assertEquals(0, SaveManager.getMode(1, 2));
		assertEquals(-1, SaveManager.getMode(2, 0));
	}
}
