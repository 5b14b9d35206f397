import javax.microedition.lcdui.Canvas;

/**
 * Manages keys pressed and multitap letter input.
 */
public final class KeyPad {

	/** A Flag for each key that is pressed. */
	private boolean[] pressed;

	/** Represents state of keys. True=held, false=either not currently held down, or not yet processed. */
	private boolean[] held;

	/** A Value for each key. */
	private int[] keyCodes;

	/** The shortest tap-interval required between taps when multitapping. */
	private long minTapDelay = 0;
	/** The longest tap-interval allowed between taps when multitapping. */
	private long maxTapDelay = 0;

	/** Holds the time when a key was last pressed. */
	private long lastTapTime = 0;

	private byte[] tapSequence = new byte[3 + 1];
	private byte tapCount = 0;


	/**
	 * Constructor.
	 * @param deviceModel selects the key code layout and tap limits
	 */
	public KeyPad(byte deviceModel) {

		// Arrays hold 19 slots: 0-6 navigation and soft keys, 7 '#', 8 '*', 9-18 digits 0-9.
		pressed = new boolean[19];
		held = new boolean[19];
		keyCodes = new int[19];

		// key codes: 0-6 navigation and soft keys, 7 '#', 8 '*', 9-18 digits '0'-'9'
		switch (deviceModel) {
		// Models -1, 0 and 1 share one layout; any other model leaves every key code at 0.
		case -1:
		case 0:
		case 1:
			keyCodes[0] = -1;
			keyCodes[1] = -2;
			keyCodes[2] = -3;
			keyCodes[3] = -4;
			keyCodes[4] = -5;
			keyCodes[5] = -6;
			keyCodes[6] = -7;
			keyCodes[7] = Canvas.KEY_POUND;
			keyCodes[8] = Canvas.KEY_STAR;
			keyCodes[9] = Canvas.KEY_NUM0;
			keyCodes[10] = Canvas.KEY_NUM1;
			keyCodes[11] = Canvas.KEY_NUM2;
			keyCodes[12] = Canvas.KEY_NUM3;
			keyCodes[13] = Canvas.KEY_NUM4;
			keyCodes[14] = Canvas.KEY_NUM5;
			keyCodes[15] = Canvas.KEY_NUM6;
			keyCodes[16] = Canvas.KEY_NUM7;
			keyCodes[17] = Canvas.KEY_NUM8;
			keyCodes[18] = Canvas.KEY_NUM9;
			break;
		// Model 2 maps slots 1-6 to different negative codes from the other models.
		case 2:
			keyCodes[0] = -1;
			keyCodes[1] = -6;
			keyCodes[2] = -2;
			keyCodes[3] = -5;
			keyCodes[4] = -20;
			keyCodes[5] = -21;
			keyCodes[6] = -22;
			keyCodes[7] = Canvas.KEY_POUND;
			keyCodes[8] = Canvas.KEY_STAR;
			keyCodes[9] = Canvas.KEY_NUM0;
			keyCodes[10] = Canvas.KEY_NUM1;
			keyCodes[11] = Canvas.KEY_NUM2;
			keyCodes[12] = Canvas.KEY_NUM3;
			keyCodes[13] = Canvas.KEY_NUM4;
			keyCodes[14] = Canvas.KEY_NUM5;
			keyCodes[15] = Canvas.KEY_NUM6;
			keyCodes[16] = Canvas.KEY_NUM7;
			keyCodes[17] = Canvas.KEY_NUM8;
			keyCodes[18] = Canvas.KEY_NUM9;
			break;
		}

		// set tap limits
		switch (deviceModel) {
		case -1:
			minTapDelay = 100;
			maxTapDelay = 1000;
			break;
		case 0:
		case 1:
			minTapDelay = 100;
			maxTapDelay = 1000;
			break;
		case 2:
			minTapDelay = 100;
			maxTapDelay = 1000;
			break;
		}
		// -1 marks an empty tap slot; getMappedChar compares slots against it.
		tapSequence[0] = -1;
		tapSequence[1] = -1;
		tapSequence[2] = -1;
		tapSequence[3] = -1;
		tapCount = 0;

	}


	/**
	 * A Key is pressed, set flag for key.
	 * @param keyCode For the constants.
	 */
	public final void onKeyPressed(int keyCode) {

		byte index;
		if ((index = setKeyState(keyCode, true)) != -1) {
			setHeldFlag(index, true);
		}
		// Called even when the key is unknown, so index -1 is recorded as a tap.
		recordTap(index);
	}


	/**
	 * A Key is released, set held flag for key.
	 * @param keyCode For the constants.
	 */
	public final void onKeyReleased(int keyCode) {

		// Sets held to true on release, so consumeHeld reports a key that was pressed and let go.
		setHeldState(keyCode, true);
	}


	/** Any pressed. */
	public final boolean isAnyPressed() {

		for (byte i = 0; i < 19; i++) {

			if (pressed[i]) {

				return true;
			}
		}
		return false;
	}

	
	/**
	 * Consume and return pressed state
	 * for the key.
	 */	
	public final boolean consumePressed(byte id) {
		// Reading clears both flags, so each press is seen by one caller only.
		boolean state= pressed[id];
		pressed[id]= false;
		// also ensure held state is cleared
		held[id]= false;
		
		
		return state;
	}	

	/**
	 * Consume and return pressed state
	 * for the key.
	 */	
	public final boolean consumePressedPair(byte id1, byte id2) {
		// True when either key was pressed; both keys are cleared either way.
		boolean state= pressed[id1];
		if (!state)
			state= pressed[id2];
		pressed[id1]= false;
		pressed[id2]= false;
		// ,also clear held
		held[id1]= false;
		held[id2]= false;
		
		return state;
	}	


	/**
	 * Consume and return held state for the key.
	 * Note: does not auto also set button not pressed.
	 * Use this if you want call state only.
	 */
	public final boolean consumeHeld(byte id) {
		// Leaves pressed untouched, unlike consumePressed.
		boolean state= held[id];
		held[id]= false;
		
		return state;
	}

		
	/**
	 * Set all to not pressed, held.
	 */
	public final void clearAll() {
		for (byte i=0;i<19;i++) {
			pressed[i]= false;
			held[i]= false;
		}
	}


	/**
	 * Set.
	 * @param keyCode KeyCode for the key.
	 */
	private final byte setKeyState(int keyCode, boolean isPressed) {

		for (byte i = 0; i < 19; i++) {

			if (keyCodes[i] == keyCode) {
				// Returns the first matching slot; an unknown code returns -1 and changes nothing.
				pressed[i] = isPressed; return i;
			}
		}
		return -1;
	}


	/**
	 * Set.
	 * @param keyCode KeyCode for the key.
	 */
	private final void setHeldState(int keyCode, boolean isHeld) {

		for (byte i = 0; i < 19; i++) {

			if (keyCodes[i] == keyCode) {
				held[i] = isHeld; return;
			}
		}
	}


	/**
	 * Set.
	 * @param index Index of the key.
	 */
	private final void setHeldFlag(byte index, boolean isHeld) {

		held[index] = isHeld;
	}


	/**
	 * Takes a key index, not a raw key code. A tap counts toward a sequence only if it comes more
	 * than minTapDelay and less than maxTapDelay after the previous one; at 100 and 1000, a gap of
	 * 300 continues and a gap of 1200 starts a new sequence with this tap.
	 */
	private void recordTap(byte keyIndex) {

		// if expired interval sequential tap, start a new sequence with this tap
		if ((System.currentTimeMillis() - lastTapTime) <= minTapDelay
		|| (System.currentTimeMillis() - lastTapTime) >= maxTapDelay) {
			tapSequence[0] = keyIndex;
			tapSequence[1] = -1;
			tapSequence[2] = -1;
			tapSequence[3] = -1;
			tapCount = 1;
		} else {

			if (tapCount == 0) { // if no sequence in progress
				tapSequence[0] = keyIndex;
				tapSequence[1] = -1;
				tapSequence[2] = -1;
				tapSequence[3] = -1;
				tapCount++;
			} else if (tapCount == 1) { // if second tap
				if (tapSequence[0] == keyIndex) {
					tapSequence[1] = keyIndex;
					tapCount++;
				} else {
					tapSequence[0] = keyIndex; // different key - reset with new
					tapSequence[1] = -1;
					tapSequence[2] = -1;
					tapSequence[3] = -1;
					tapCount = 1;
				}
			} else if (tapCount == 2) { // if third tap
				if (tapSequence[0] == keyIndex && tapSequence[1] == keyIndex) {
					tapSequence[2] = keyIndex;
					// if this key only has set of three, set to 0, done with this sequence
					if (isMultiTapKey(keyIndex)) {
						tapCount++;
					} else {
						tapCount = 0;
					}
				} else {
					tapSequence[0] = keyIndex; // different key - reset with new
					tapSequence[1] = -1;
					tapSequence[2] = -1;
					tapSequence[3] = -1;
					tapCount = 1;
				}
			} else if (tapCount == 3) { // if four tap (keys with four)
				if (tapSequence[0] == keyIndex && tapSequence[1] == keyIndex && tapSequence[1] == keyIndex && tapSequence[2] == keyIndex) {
					tapSequence[3] = keyIndex;
					tapCount = 0;
				} else {
					tapSequence[0] = keyIndex; // different key - reset with new
					tapSequence[1] = -1;
					tapSequence[2] = -1;
					tapSequence[3] = -1;
					tapCount = 1;
				}
			}
		}
		lastTapTime = System.currentTimeMillis();
	}


	/**
	 * Returns the letter for the current tap sequence (key indices 11-18 are digit keys 2-9).
	 */
	public final char getMappedChar() {
		// A filled fourth slot means four taps on key 7 or 9.
		if (tapSequence[3] != -1) {

			switch (tapSequence[0]) {
			case 16: // key 7
				return 'S';
			case 18: // key 9
				return 'Z';
				// should not happen
			default:
				return '*';
			}
		} else if (tapSequence[0] == tapSequence[1] && tapSequence[1] == tapSequence[2]) {

			switch (tapSequence[0]) {
			case 11:
				return 'C';
			case 12:
				return 'F';
			case 13:
				return 'I';
			case 14:
				return 'L';
			case 15:
				return 'O';
			case 16:
				return 'R';
			case 17:
				return 'V';
			case 18:
				return 'Y';
				// should not happen
			default:
				return '*';
			}
		} else if (tapSequence[0] == tapSequence[1]) {

			switch (tapSequence[0]) {
			case 11:
				return 'B';
			case 12:
				return 'E';
			case 13:
				return 'H';
			case 14:
				return 'K';
			case 15:
				return 'N';
			case 16:
				return 'Q';
			case 17:
				return 'U';
			case 18:
				return 'X';
				// should not happen
			default:
				return '*';
			}
		} else {

			// Any other state uses the first slot; index 11 gives 'A', and -1 or a non-letter key
			// gives '*'.
			switch (tapSequence[0]) {
			case 11:
				return 'A';
			case 12:
				return 'D';
			case 13:
				return 'G';
			case 14:
				return 'J';
			case 15:
				return 'M';
			case 16:
				return 'P';
			case 17:
				return 'T';
			case 18:
				return 'W';
				// should not happen
			default:
				return '*';
			}
		}
	}


	/** Keys 7 and 9 carry four letters. */
	private static boolean isMultiTapKey(byte keyIndex) {

		// Indices 16 and 18 are digit keys 7 and 9.
		if (keyIndex == 16 || keyIndex == 18) {
			return true;
		} else {
			return false;
		}
	}


}
