import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Optionlist with a value and caption for ones that have value. For five button input.
 */
public final class OptionList {

	// member variables
	public String[] items = null;
	/**
	 * Optional text per item, indexed like items; null entries or a null array add no text.
	 */
	String[] subLabels = null;
	int selectedIndex = 0;
	String title = "";
	String footer = "";
	Image icon = null;

	// drawing variables
	int lineGap = 8;
	String header = "";
	int viewY = 0, viewX = 0, viewWidth = 0, viewHeight = 0;
	int visibleCount = 0;
	int firstVisible = 0;
	/**
	 * -1 means no fixed item; otherwise the row with this visible position is left blank and not
	 * drawn.
	 */
	public byte fixedIndex = -1;

	public OptionList(String[] options, Image subButtonImg, String newTitle, String newFooter) {

		this.items = options;
		this.icon = subButtonImg;
		this.title = newTitle;
		this.footer = newFooter;

		this.selectedIndex = 0;
		this.firstVisible = 0;
		this.fixedIndex = -1;
	}

	public final void setData(String[] options, Image subButtonImg, String newTitle, String newFooter) {
		this.items = options;
		this.icon = subButtonImg;
		this.selectedIndex = 0;

		this.title = newTitle;
		this.footer = newFooter;

		header = "";
		viewY = 0;
		viewX = 0;
		viewWidth = 0;
		viewHeight = 0;
		firstVisible = 0;
		fixedIndex = -1;
	}

   	public final void paint(Graphics g) {

   		// remember previous
   		int clipX= g.getClipX();
   		int clipY= g.getClipY();
   		int clipW= g.getClipWidth();
   		int clipH= g.getClipHeight();

   		viewY = g.getClipY();
   		viewX = g.getClipX();
   		viewWidth = g.getClipWidth();
   		int width = viewWidth;
   		viewHeight = g.getClipHeight();

   		// Two rows are held back for the header and arrows; e.g. a 120-pixel clip with 12-pixel
   		// rows gives 10 - 2 = 8 rows.
   		visibleCount = viewHeight / (TextRenderer.lineHeight + lineGap) - 2;

   		// if more visible than there are items, set to items
   		if (visibleCount > items.length) {
   			// Capped so a short list does not repeat items through the modulo below.
   			visibleCount = items.length;
   		}

   		// center the visible items vertically
   		int startY = viewHeight / 2 - visibleCount / 2 * (TextRenderer.lineHeight + lineGap);

   		// if odd-numbered visible
   		if (visibleCount % 2 != 0) {
   			// move upward half way so that center line is center of available area
   			startY -= (TextRenderer.lineHeight + lineGap) / 2;
   		}

   		// Shifts down half a row to make up for the skipped fixed row.
   		if (fixedIndex != -1) {
   			startY += (TextRenderer.lineHeight + lineGap) / 2;
   		}

		if (!header.equals("")) {
			startY += (TextRenderer.lineHeight + lineGap);
		}

   		startY += viewY;

   		if (icon != null) {
   			g.drawImage(icon, 0, 0, 0);
   		}

   		// if no header, just blank space
   		String headStr= header;
   		// Both branches assign header, so the header is drawn unchanged.
   		if (headStr.trim().equals("")) {
   			headStr= header;
   		}
   		TextRenderer.drawText(headStr, (width - TextRenderer.measureWidth(headStr)) / 2, startY - ((TextRenderer.lineHeight + lineGap) + lineGap), 2, g);

   		for (int i = 0; i < visibleCount; i++) {

   			// skip drawing if fixed item index placed in list
   			if (!(fixedIndex != -1 && (i == fixedIndex))) {

   				boolean preProcFixedItem = false;

   				// if and pre items have been processed, set to continue on opposite line
   				if (fixedIndex != -1 && i > fixedIndex) {

   					// Rows after the fixed one move up a row, closing the gap it leaves.
   					startY -= (TextRenderer.lineHeight + lineGap);
   					preProcFixedItem = true;
   				}

   				// Modulo keeps the index within items even when firstVisible plus i runs past the
   				// end.
   				int index = (i + firstVisible) % items.length;

   				// if there is no matching lookup entry, use unmapped name
   				String label= TextRenderer.lookupString(items[index]);

   				// A blank lookup falls back to the raw item text.
   				if (label.trim().equals("")) {
   					label= items[index];
   				}

   				// only append subs and separators if values have been specified
   				if (subLabels != null && subLabels[index] != null && !subLabels[index].equals("") && !TextRenderer.lookupString(subLabels[index]).equals("")) {
   					label += "  " + TextRenderer.lookupString(subLabels[index]);
   				}

   				// set style if it is the selected cursor line
   				if (selectedIndex == i + firstVisible) {
   					// Without a stripe image the selected row is drawn four times offset by one
   					// pixel, then once in style 2 on top, giving an outline.
   					if (TextRenderer.stripe == null) {
   						TextRenderer.drawText(label, viewX + (width - TextRenderer.measureWidth(label)) / 2 - 1, startY + (TextRenderer.lineHeight + lineGap) * i, 1, g);
   						TextRenderer.drawText(label, viewX + (width - TextRenderer.measureWidth(label)) / 2 + 1, startY + (TextRenderer.lineHeight + lineGap) * i, 1, g);
   						TextRenderer.drawText(label, viewX + (width - TextRenderer.measureWidth(label)) / 2, startY + 1 + (TextRenderer.lineHeight + lineGap) * i, 1, g);
   						TextRenderer.drawText(label, viewX + (width - TextRenderer.measureWidth(label)) / 2, startY - 1 + (TextRenderer.lineHeight + lineGap) * i, 1, g);
   						TextRenderer.drawText(label, viewX + (width - TextRenderer.measureWidth(label)) / 2, startY + (TextRenderer.lineHeight + lineGap) * i, 2, g);
   					} else {
   						TextRenderer.drawTextWithBackground(label, viewX + (width - TextRenderer.measureWidth(label)) / 2, startY + (TextRenderer.lineHeight + lineGap) * i, g);
   					}
   				} else {
   					TextRenderer.drawText(label, viewX + (width - TextRenderer.measureWidth(label)) / 2, startY + (TextRenderer.lineHeight + lineGap) * i, 1, g);
   				}

   				// reset to continue down list on normal starting line
   				if (preProcFixedItem) {
   					startY += (TextRenderer.lineHeight + lineGap);
   				}
   			}
   		}

		// restore previous clip
		g.setClip(clipX,clipY,clipW,clipH);
		byte arrow;
		if (firstVisible > 0) {
				// up arrow
				if ((arrow = TextRenderer.findIconCode(TextRenderer.getString(83))) != -1) TextRenderer.drawIcon((byte) 0, arrow, viewX + (viewWidth - TextRenderer.charWidth >> 1), startY - TextRenderer.lineHeight, 1, g);
   		}
   		// Down arrow appears while items remain below the visible window.
   		if (firstVisible < items.length - visibleCount) {
				// down arrow
				if ((arrow = TextRenderer.findIconCode(TextRenderer.getString(84))) != -1) TextRenderer.drawIcon((byte) 0, arrow, viewX + (viewWidth - TextRenderer.charWidth >> 1), startY + visibleCount * (TextRenderer.lineHeight + lineGap), 1, g);
   		}

   		// draw optional title, footer
   		if (title != null&&title.length()>0) TextRenderer.drawTextAtDefault(title,g);
   		if (footer != null&&footer.length()>0) TextRenderer.drawTextRightAligned(footer,g);
   	}

	   	public final int getSelectedIndex() {
	   		if (items == null) {
	   			return -1;
	   		}
	   		// An index out of range reports -1.
	   		if (selectedIndex < 0 || selectedIndex >= items.length) {
	   			return -1;
	   		}
	   		return selectedIndex;
   	}


   	public final void selectNext() {
   		if (items == null) {
   			return;
   		}
   		selectedIndex++;
   		if (selectedIndex >= items.length) {
   			selectedIndex = 0;
   		}
   		// Keeps the selection on the last visible row; clamped at 0 below.
   		firstVisible = selectedIndex - visibleCount + 1;
   		if (fixedIndex != -1 && (selectedIndex == fixedIndex)) {
   			// Steps over the fixed item, wrapping past the last index to the first.
   			selectedIndex = (selectedIndex + 1) % items.length;
   		}
   		if (firstVisible < 0) {
   			firstVisible = 0;
   		}
   	}


   	public final void selectPrevious() {
   		if (items == null) {
   			return;
   		}
   		selectedIndex--;
   		if (selectedIndex < 0) {
   			selectedIndex = items.length - 1;
   		}
   		firstVisible = selectedIndex - visibleCount + 1;
   		if (fixedIndex != -1 && (selectedIndex == fixedIndex)) {
   			// Steps over the fixed item, wrapping before the first index to the last.
   			selectedIndex = (selectedIndex - 1 + items.length) % items.length;
   		}
   		if (firstVisible < 0) {
   			firstVisible = 0;
   		}
   	}

}
