/*
 * Wraps text to the panel width and draws it inside a black box, either as a page stepped by
 * scrollUp and scrollDown (paint) or as a roll moving upward (paintScrolling). setText must run
 * before painting, because it builds lines, lineHighlight, lineCount, lineSpacing and
 * visibleLines; the constructor calls it only for non-null text. Paging state is scrollOffset, a
 * line index, while rolling state is scrollPosition, a float pixel y. Both are reset whenever the
 * text changes. Fonts, icons and measurements all come from TextRenderer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TextPanel
 * <p />
 * Support for word-wrapped scrolling
 * text.
 */

public  final class TextPanel {

    // defines
    String       text                = "";
    /**
     * Wrapped output may end in blank entries, so lineCount, not lines.length, bounds paging.
     */
    String[]     lines               = null;
    /**
     * One flag per entry of lines; a true flag draws that line with style 2 instead of 1.
     */
    boolean[]    lineHighlight       = null;

   // members - scrolling
    int x,y,width,height,lineCount;public int scrollOffset = 0;
    /**
     * Both are derived in setText from TextRenderer.lineHeight and height.
     */
    int lineSpacing = 0;int visibleLines = 0;

    // members - labels
    String topLabel = "",
           bottomLabel = "";
    String caption= null;
    Image  background    = null;

    // members - alignments (0 center, 1 left, 2 right) and scroll position
    byte         textAlign           = 1;
    byte         captionAlign          = 0;
    /**
     * Pixel y of the rolling text origin; it starts at the box bottom, y+height, and decreases.
     */
    float        scrollPosition      = 0.f;


    public TextPanel(String text,int x,int y,int w,int h,String topLabel, String bottomLabel, byte align) {
    	this.x=x;this.y=y;this.width=w;this.height=h;
        this.scrollPosition=this.y+this.height;
        this.topLabel= topLabel;this.bottomLabel = bottomLabel;

        if (text != null) {
	        // set text with align
	        setText(text, align);
        }
    }

    public final void setCaption(String addCaption, byte align) {
    	caption = addCaption; captionAlign = align;
    }

    public final void setText (String newText, byte newAlign) {
    	textAlign= newAlign;
        // ensure new text is being scrolled from beginning
        scrollOffset = 0;

        text = newText;

    	lines= TextRenderer.wrapLinesFont1(text, width);

        // find last line that is not blank (some still blank from word buffer after wrappings)
        lineCount= 0;
        // Scans from the end for the last non-blank line: for "a", "b", " ", "" lineCount becomes
        // 2.
        for (int i= lines.length-1;i>=0;i--) {
        	if (!lines[i].trim().equals("")) {
        		lineCount= i+1;
        		break;
        	}
        }

         // With lineHeight 12, lineSpacing is 12/4+2 = 5, giving a 17-pixel row step; height 170
         // then gives 170/17-2 = 8 visible lines.
         this.lineSpacing=TextRenderer.lineHeight/4+2;
        this.visibleLines= height/(TextRenderer.lineHeight+lineSpacing) - 2;

        layoutLines();
    }

    private void layoutLines() {
    	lineHighlight= null;
        // Sized to lines so highlight indices match line indices; a new text therefore clears all
        // highlights and restarts the roll.
        lineHighlight= new boolean[lines.length];
        // scrolling - set to no highlight
        for (int i = 0; i < lineHighlight.length; i++) {
            lineHighlight[i] = false;
        }
        scrollPosition = y+height;    }

    /**
     * index refers to an entry of lines, not a visible row, as paint reads
     * lineHighlight[i+scrollOffset].
     */
    public final void setLineHighlight(int index,boolean state) {
        lineHighlight[index] = state;
    }

    // normal drawing

    /**
     * Main drawing method for drawing control state into the provided Graphics context.
     * @param g
     */
   	public final void paint (Graphics g) {

   		g.getClipWidth();

       	if (background!= null) {
       		g.drawImage(background, 0, 0, 0);
       	}

        // draw framework
       	TextRenderer.selectFont((byte) 0);
       	// The box extends 2 pixels past each side; the caption is drawn one row step above y,
       	// outside the box.
       	g.setColor(0);g.fillRect(x-2,y,width+4,height);
    	// draw caption, if present
        if (caption!= null) {
           	switch (captionAlign) {
           	case 0: // center
           		TextRenderer.drawText(caption, x + (width-TextRenderer.measureWidth(caption))/ 2, y-(TextRenderer.lineHeight+lineSpacing), 2, g);
           		break;
           	case 1: // left
           		TextRenderer.drawText(caption, x, y-(TextRenderer.lineHeight+lineSpacing), 2, g);
           		break;
           	case 2: // right
           		TextRenderer.drawText(caption, x + width-TextRenderer.measureWidth(caption), y-(TextRenderer.lineHeight+lineSpacing), 2, g);
           		break;
           	}
        }
        // render lines onto frame
       	TextRenderer.selectFont((byte) 1);

       	// Stops at visibleLines rows or the last entry, whichever comes first; row i sits at
       	// y+step*(i+1), so the first row is one step below the top.
       	for (int i=0;i<visibleLines&&i+scrollOffset<=lines.length-1;i++) {

        	int style = 1;
            if (lineHighlight[i+scrollOffset]) style= 2;
           	// different options available
           	switch (textAlign) {
           	case 0:     TextRenderer.drawTextAltFont(lines[i+scrollOffset], x + (width-TextRenderer.measureWidth(lines[i+scrollOffset]))/ 2,
           							y+(TextRenderer.lineHeight+lineSpacing)*(i+1) ,
           							style,g);
           				break;
           	case 1:     TextRenderer.drawTextAltFont(lines[i+scrollOffset], x, y+(TextRenderer.lineHeight+lineSpacing)*(i+1),
           							style
           							,g);
           				break;
           	case 2:     TextRenderer.drawTextAltFont(lines[i+scrollOffset], x + width-TextRenderer.measureWidth(lines[i+scrollOffset]), y+(TextRenderer.lineHeight+lineSpacing)*(i+1),
           							style
           							,g);
           							break;
           	}
       	}

        // draw optional labels
   		if (topLabel != null && topLabel.length() > 0) TextRenderer.drawTextAtDefault(topLabel,g);
       	if (bottomLabel != null && bottomLabel.length() > 0) TextRenderer.drawTextRightAligned(bottomLabel,g);

       	// draw arrows (paging indicators)
       	TextRenderer.selectFont((byte) 0);

       	byte index;

       		// Down arrow while more lines lie below: with lineCount 20 and visibleLines 8 it shows
       		// for scrollOffset below 12. The shift binds after the subtraction, so
       		// x+((width-charWidth)>>1) centres one character.
       		if (scrollOffset < this.lineCount-this.visibleLines) {
				if ((index = TextRenderer.findIconCode(TextRenderer.getString(84)))!=-1) TextRenderer.drawIcon((byte) 0,index, x+ (width-TextRenderer.charWidth>>1),y + height-TextRenderer.lineHeight , 1,g);
           	}
           	if (scrollOffset > 0) {
				if ((index = TextRenderer.findIconCode(TextRenderer.getString(83)))!=-1) TextRenderer.drawIcon((byte) 0,index,x + (width-TextRenderer.charWidth>>1),y,1,g);
           	}

   	}

    /**
     * Draws the text scrolling upward.
     * @param g
     * @return false once the text has scrolled out and the position was reset
     */
   	public final boolean paintScrolling (Graphics g,boolean scrolling) {

       	TextRenderer.selectFont((byte) 0);

            if (scrolling) {
            	// Moves 0.8 pixels per call; the float keeps fractions, so with a 17-pixel step a
            	// new row passes about every 21 calls.
            	scrollPosition-=0.8f;
            }

		   	// draw framework
		   	g.setColor(0);g.fillRect(x-2,y,width+4,height);
		   	// draw caption, if present
		    if (caption!= null) {
		       	switch (captionAlign) {
		       	case 0: // center
		       		TextRenderer.drawText(caption, x + (width-TextRenderer.measureWidth(caption))/ 2, y-(TextRenderer.lineHeight+lineSpacing), 2, g);
		       		break;
		       	case 1: // left
		       		TextRenderer.drawText(caption, x, y-(TextRenderer.lineHeight+lineSpacing), 2, g);
		       		break;
		       	case 2: // right
		       		TextRenderer.drawText(caption, x + width-TextRenderer.measureWidth(caption), y-(TextRenderer.lineHeight+lineSpacing), 2, g);
		       		break;
		       	}
		    }

            // render lines onto frame -- reset to sub font
   	       	TextRenderer.selectFont((byte) 1);

           	for (int i=0;i<lines.length;i++) {

            	int style = 1;
                if (lineHighlight[i]) {
                	style= 2;
                }

                int renderLineY;
                // Draws only lines whose y lies between one line height inside the top and bottom
                // edges, and always centred, regardless of textAlign.
                if ((renderLineY = (int)scrollPosition+(TextRenderer.lineHeight+lineSpacing)*(i+1)) >= y+TextRenderer.lineHeight && renderLineY <= y+height-TextRenderer.lineHeight){
               		TextRenderer.drawTextAltFont(lines[i], x + (width-TextRenderer.measureWidth(lines[i]))/ 2,
               								(int)scrollPosition+(TextRenderer.lineHeight+lineSpacing)*(i+1),
               								style
               								,g);
                }
           	}

           // draw optional labels
       		if (topLabel != null && topLabel.length() > 0) TextRenderer.drawTextAtDefault(topLabel, g);
           	if (bottomLabel != null && bottomLabel.length() > 0) TextRenderer.drawTextRightAligned(bottomLabel, g);

           	TextRenderer.selectFont((byte) 1);

   	       	// With y 20, 10 lines and a 17-pixel step the limit is -(20+6*17) = -122; below it the
   	       	// roll restarts at the bottom and this call returns false.
   	       	if (scrollPosition < -(y+(lines.length-(4))* (TextRenderer.lineHeight+lineSpacing))) {
   	       		scrollPosition= y+height; return false;
   	       	}

   	        return true;

   	}

   	public final void scrollDown() {

   		if (lines == null) return;
   		// When the content fits within the visible rows, paging does nothing.
   		if (lineCount - visibleLines < 0) return;

    	scrollOffset++;

   		// The largest offset puts the last non-blank line on the bottom row: lineCount 20 and
   		// visibleLines 8 cap it at 12.
   		if (scrollOffset >= lineCount-visibleLines) {
   			scrollOffset = lineCount-visibleLines;
   		}
   	}

   	public final void scrollUp() {
   		if (lines == null) return;

    	scrollOffset--;

    	// Clamps at the first line, so repeated calls at the top have no effect.
    	if (scrollOffset < 0) scrollOffset = 0;
   	}
}
