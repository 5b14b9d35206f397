import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The help and about texts, wrapped and scrolled. */
class TextTest {

	@Test
	void theHelpTextScrollsToItsLastLineAndBack() throws Exception {
		Phone phone = new Phone();
		// The sixth entry of the main menu opens the help text.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(GameCanvas.TEXT, phone.canvas.screen);
		TextPanel panel = phone.canvas.panel;
		int last = panel.lineCount - panel.visibleLines;
		assertTrue(last > 0);
		// This presses once more than needed, so the offset must stop at last instead of running
		// past it.
		for (int i = 0; i <= last; i++) phone.press(Phone.DOWN);
		assertEquals(last, panel.scrollOffset);
		phone.press(Phone.UP);
		assertEquals(last - 1, panel.scrollOffset);
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(GameCanvas.MAIN, phone.canvas.screen);
	}

	@Test
	void aPanelTakesEmptyAndShortTextAfterScrolledText() throws Exception {
		Phone phone = new Phone();
		// This opens the help text and scrolls it down twice before the checks.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN);
		TextPanel panel = phone.canvas.panel;
		// the scrolling view draws every line, whatever the offset of the paged view
		assertTrue(panel.paintScrolling(phone.graphics, true));
		// empty text and text of line breaks alone still wrap to lines
		panel.setText("", (byte) 1);
		assertEquals(1, panel.lines.length);
		// three lines of font 0, each 12 pixels high and 2 apart
		assertEquals(3 * (12 + 2), TextRenderer.measureTextHeight("\n\n", 100));
		// one short line after the long help text does not scroll
		panel.setText("OK", (byte) 1);
		// After setText, the offset and line count of the help text must not carry over.
		panel.scrollDown();
		assertEquals(0, panel.scrollOffset);
		assertEquals(1, panel.lineCount);
	}
}
