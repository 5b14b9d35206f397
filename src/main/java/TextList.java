/*
 * Holds a fixed list of strings and paints a window of them, starting at the caller-set
 * scrollOffset, with an optional centred caption, scroll markers and title texts. The constructor
 * works out how many items are filled, the gap between rows and how many rows fit. paint then
 * draws through TextRenderer using those stored values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextList {
    
    String[] items = null;
    int x = 0;
    int y = 0;
    int width = 0;
    int height = 0;
    /**
     * The number of items up to the last non-blank one; the down marker compares it with
     * scrollOffset.
     */
    int filledCount = 0;
    /**
     * Index of the first item drawn; it is set from outside, and paint does not clamp it.
     */
    public int scrollOffset = 0;
    int rowPadding = 0;
    int visibleRows = 0;
    String title = "";
    String subtitle = "";
    Image background = null;
    String caption = null;
    int alignment = 1;
    boolean decorated = false;
   
    public TextList(String[] items, int x, int y, int width, int height, String title, String subtitle, int alignmentMode, int spacingMode, String caption) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.title = title;
        this.subtitle = subtitle;
        // Alignment 0 centres rows in width and 1 draws them at x; any other alignmentMode keeps
        // the default of 1.
        if (alignmentMode == 0) {
            this.alignment = 0;
        } else if (alignmentMode == 1) {
            this.alignment = 1;
        }
        this.items = items;
        // Item 0 is never checked, and filledCount is set only when a non-blank item is found past
        // index 0; otherwise it stays 0.
        int index = this.items.length - 1;

        // Find the last non-blank item.
        while (true) {
            if (index > 0) {
                // Items from index 1 up must be non-null, since trim is called on each one
                // visited.
                if (this.items[index].trim().equals("")) {
                    --index;
                    continue;
                }

                this.filledCount = index + 1;
            }
            
            // spacingMode 0 adds a full line height between rows, 2 adds a third and 1 a quarter;
            // other values leave the padding at 0.
            if (spacingMode == 0) {
                this.rowPadding = TextRenderer.lineHeight;
            } else if (spacingMode == 2) {
                this.rowPadding = TextRenderer.lineHeight / 3;
            } else if (spacingMode == 1) {
                this.rowPadding = TextRenderer.lineHeight / 4;
            }
            
            // One row step is held back below the list for the down marker. For example, height
            // 100, line height 12 and spacingMode 1 give padding 3 and 100 / 15 - 1 = 5 rows.
            this.visibleRows = this.height / (TextRenderer.lineHeight + this.rowPadding) - 1;
            this.caption = caption;
            return;
        }
    }

    public final void setCaption(String caption) {
        this.caption = caption;
    }

    public final void setDecorated(boolean decorated) {
        this.decorated = decorated;
    }

    public final void paint(Graphics graphics) {
        int row;
        int captionX;
        graphics.getClipWidth();
        
        if (this.background != null) {
            graphics.drawImage(this.background, 0, 0, 0);
        }
        
        // The caption shows only while the list is at the top, centred across width at a fixed y
        // of 40; decorated adds icons for strings 81 and 82 on either side.
        if (this.caption != null && scrollOffset <= 0) {
            captionX = this.x + (this.width - TextRenderer.measureWidth(this.caption)) / 2;
            if (!this.decorated) {
                TextRenderer.drawText(this.caption, captionX, 40, 2, graphics);
            } else {
                TextRenderer.drawIcon((byte) 0, TextRenderer.findIconCode(TextRenderer.getString(81)), captionX - TextRenderer.charWidth, 40, 2, graphics);
                TextRenderer.drawText(this.caption, captionX, 40, 2, graphics);
                captionX += TextRenderer.measureWidth(this.caption) + TextRenderer.charWidth / 4;
                TextRenderer.drawIcon((byte) 0, TextRenderer.findIconCode(TextRenderer.getString(82)), captionX, 40, 2, graphics);
            }
        }

        // Row r is drawn r + 1 row steps below y, so the first row sits a full step under y.
        // Drawing stops at visibleRows or at the last item.
        for (row = 0; row < this.visibleRows && row + scrollOffset <= this.items.length - 1; ++row) {
            switch (this.alignment) {
                case 0 :
                    TextRenderer.drawText(this.items[row + scrollOffset], this.x + (this.width - TextRenderer.measureWidth(this.items[row + scrollOffset])) / 2, this.y + (TextRenderer.lineHeight + this.rowPadding) * (row + 1), 2, graphics);
                    break;
                case 1 :
                    TextRenderer.drawText(this.items[row + scrollOffset], this.x, this.y + (TextRenderer.lineHeight + this.rowPadding) * (row + 1), 2, graphics);
            }
        }
        
        // The two branches differ only in the up marker: it is drawn 5 pixels above y normally and
        // 5 below when y is 0.
        if (this.y != 0) {
            // The down marker appears while filled items remain below the window; with 8 filled
            // items and 5 visible rows, it shows for offsets 0 to 2.
            if (scrollOffset < this.filledCount - visibleRows) {
                TextRenderer.drawText("|", this.x + (this.width - TextRenderer.measureWidth("^")) / 2, this.y + (this.visibleRows + 1) * (TextRenderer.lineHeight + this.rowPadding), 1, graphics);
            }
            if (scrollOffset > 0) {
                TextRenderer.drawText("{", this.x + (this.width - TextRenderer.measureWidth("^")) / 2, this.y - 5, 1, graphics);
            }
        } else if (this.y == 0) {
            if (scrollOffset < this.filledCount - visibleRows) {
                TextRenderer.drawText("|", this.x + (this.width - TextRenderer.measureWidth("^")) / 2, this.y + (this.visibleRows + 1) * (TextRenderer.lineHeight + this.rowPadding), 1, graphics);
            }
            if (scrollOffset > 0) {
                TextRenderer.drawText("{", this.x + (this.width - TextRenderer.measureWidth("^")) / 2, this.y + 5, 1, graphics);
            }
        }
        // Title and subtitle are drawn last, over anything already painted.
        if (this.title != null && this.title.length() > 0) {
            TextRenderer.drawTextAtDefault(this.title, graphics);
        }
        if (this.subtitle != null && this.subtitle.length() > 0) {
            TextRenderer.drawTextRightAligned(this.subtitle, graphics);
        }
    }
}
