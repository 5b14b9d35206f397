import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Profiles named with the multi-tap keys, chosen, used, shown in the statistics and reset. */
class ProfileTest {

	@Test
	void aNamedProfileKeepsItsNameAndStatisticsAfterARestartAndResetClearsThem() throws Exception {
		Phone phone = new Phone();
		// From the main menu this key sequence ends on the name entry of profile 1, the profile
		// checked below.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals(GameCanvas.NAME, phone.canvas.screen);
		// an empty name is refused
		phone.press(Phone.FIRE);
		assertEquals(GameCanvas.NAME, phone.canvas.screen);
		assertEquals(TextRenderer.getString(51), phone.canvas.message);
		assertNull(GameCanvas.records.getProfileName(1));
		// one tap on 2 gives A, two quick taps give B, whatever was typed before: another key or a pause
		phone.press('2');
		assertEquals('A', phone.canvas.pendingChar);
		phone.press(Phone.RIGHT);
		// Taps 200 ms apart count as a quick second tap, while the 1100 ms wait below counts as a
		// pause.
		Thread.sleep(200);
		phone.press('2');
		Thread.sleep(200);
		phone.press('2');
		assertEquals('B', phone.canvas.pendingChar);
		Thread.sleep(1100);
		phone.press('2');
		assertEquals('A', phone.canvas.pendingChar);
		Thread.sleep(200);
		phone.press('2');
		assertEquals('B', phone.canvas.pendingChar);
		phone.press(Phone.FIRE);
		assertEquals(GameCanvas.PROFILES, phone.canvas.screen);
		// The stored name is padded with spaces to five characters.
		assertEquals("AB   ", GameCanvas.records.getProfileName(1));
		// choosing the named profile makes it the active one; it then loses a game to profile 0
		phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
		assertEquals(1, ChessEngine.saveSlot);
		phone.newGame(GameCanvas.TWO_PLAYERS, 0, 0);
		// This is fool's mate, with squares numbered row by row from a8 = 0: f2-f3, e7-e5, g2-g4,
		// d8-h4 mates white.
		phone.move(53, 45).move(12, 28).move(54, 38).move(3, 39);
		assertEquals(GameCanvas.RESULT, phone.canvas.screen);

		// A new Phone on the same records acts as a restart, so the active slot and the name must
		// come back from the records.
		Phone again = new Phone(phone.records);
		assertEquals(1, ChessEngine.saveSlot);
		assertEquals("AB   ", GameCanvas.records.getProfileName(1));
		again.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(GameCanvas.STATS, again.canvas.screen);
		// The fourth statistics line must show the loss from the mate above and no wins or draws.
		assertTrue(again.canvas.list.items[3].startsWith(TextRenderer.getString(12) + " W0 L1 D0 R"), again.canvas.list.items[3]);

		// The star key at the end of this sequence resets profile 1, as the checks below show.
		again.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.STAR);
		assertEquals(TextRenderer.getString(80), again.canvas.message);
		assertNull(GameCanvas.records.getProfileName(1));
		assertEquals(0, GameCanvas.records.getTimer(3, 1));
		// A further restart shows that the reset was written to the records, not only kept in
		// memory.
		new Phone(phone.records);
		assertNull(GameCanvas.records.getProfileName(1));
		assertEquals(0, GameCanvas.records.getTimer(3, 1));
	}

	@Test
	void aKeyPadForModelOneTakesMultitapLettersToo() throws Exception {
		// The same 200 ms double tap must give B on a KeyPad built directly for model 1.
		KeyPad keys = new KeyPad((byte) 1);
		keys.onKeyPressed('2');
		Thread.sleep(200);
		keys.onKeyPressed('2');
		assertEquals('B', keys.getMappedChar());
	}
}
