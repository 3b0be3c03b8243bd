/**
 * Draws decorated panel frames, plus a text list that scrolls vertically inside a box and shows a
 * scrollbar thumb when the text is taller than the box. setup sets the lines, the box and the
 * source of the font; draw paints the visible lines and recomputes the scroll limits; scrollBy
 * moves within those limits. draw and scrollBy pass a flag between them: once a scrollbar has been
 * drawn, later draw calls are skipped until scrollBy clears the flag, unless alwaysDraw is set.
 */
public final class ListPanel {

    /**
     * Fills the body, draws layered edge lines in several colours, then stamps four 8 by 9 corners
     * from image 16, using the mirrored draw call for two of them.
     */
    public final void drawFrame(SpriteSheet view, int x, int y, int width, int height) {
        view.setDrawColor(-3377238);
        view.fillRect(x + 4, y + 5, width - 6, height - 9);
        view.setDrawColor(-8114591);
        view.drawLine(x + 1, y + 8, x + 1, y + height - 8);
        view.drawLine(x + width - 1, y + 8, x + width - 1, y + height - 8);
        view.setDrawColor(-8715189);
        view.drawLine(x + 2, y + 8, x + 2, y + height - 8);
        view.drawLine(x + width - 2, y + 8, x + width - 2, y + height - 8);
        view.drawLine(x + 7, y + height - 4, x + width - 7, y + height - 4);
        view.setDrawColor(-12509856);
        view.drawLine(x + 7, y + 2, x + width - 7, y + 2);
        view.drawLine(x + 7, y + height - 3, x + width - 7, y + height - 3);
        view.setDrawColor(-13432789);
        view.drawRect(x + 3, y + 4, width - 6, height - 9);
        view.drawLine(x + 7, y + 4, x + width - 7, y + 4);
        view.drawLine(x + 7, y + height - 5, x + width - 7, y + height - 5);
        view.drawLine(x, y + 8, x, y + height - 8);
        view.drawLine(x + width, y + 8, x + width, y + height - 8);
        view.setDrawColor(-1345905);
        view.drawLine(x + 7, y + 3, x + width - 7, y + 3);
        view.drawImageFrame(16, x, y, 8, 9, 0, 0);
        view.drawImageFrameMirrored(16, x + width - 8, y, 8, 9, 0, 0, 1);
        view.drawImageFrameMirrored(16, x, y + height - 9, 8, 9, -8, 0, 1);
        view.drawImageFrame(16, x + width - 8, y + height - 9, 8, 9, -8, 0);
    }

    /**
     * Places four 8 by 8 corner marks around a 16 by 16 cell at x, y, pushed out by margin on
     * every side.
     */
    public final void drawCorners(SpriteSheet view, int x, int y, int margin) {
        view.drawImageFrame(16, x - margin, y - margin, 8, 8, -14, -9);
        view.drawImageFrameMirrored(16, x + margin + 16 - 8, y - margin, 8, 8, -14, -9, 1);
        view.drawImageFrameMirrored(16, x - margin, y + margin + 16 - 8, 8, 8, -14, -9, 2);
        view.drawImageFrame(16, x + margin + 16 - 8, y + margin + 16 - 8, 8, 8, -22, -9);
    }

    public String[] lines;

    /**
     * Vertical shift applied to all lines; 0 puts the first line at top, and it goes negative to
     * reveal later lines.
     */
    public int scrollOffset;

    /**
     * Lowest scrollOffset allowed, equal to viewHeight minus the total text height; it stays -3
     * until the first draw computes it.
     */
    public int minOffset;

    public int viewHeight;

    public int bottom;

    public int top;

    public int x; // default 0

    public int right; // default 0

    public int lineHeight; // default 0

    public boolean scrollable; // default false

    public boolean scrolled; // default false

    public SaveData data;

    public boolean  alwaysDraw ; // default false

    public ListPanel() {
        this.scrolled = false;
        this.scrollable = false;
        this.alwaysDraw = false;
    }

    /**
     * layout holds x, top, right, bottom and line height, in that order.
     */
    public final void setup(String[] lines, boolean scrollable, int[] layout, SaveData data, boolean alwaysDraw) {
        this.scrolled = false;
        this.lines = lines;
        this.scrollOffset = 0;
        this.minOffset = -3;
        this.viewHeight = 0;
        this.scrollable = scrollable;
        this.x = layout[0];
        this.top = layout[1];
        this.right = layout[2];
        this.bottom = layout[3];
        this.lineHeight = layout[4];
        this.data = data;
        this.alwaysDraw = alwaysDraw;
    }

    public final boolean isScrolledToEnd() {
        // Compares against minOffset - viewHeight, both as set by the last draw.
        return this.scrollOffset <= this.minOffset - this.viewHeight;
    }

    public final void scrollBy(int offset) {
        if (this.lines == null) {
            return;
        }
        // No scrolling happens unless the text overflows the box by more than one glyph height, so
        // a call before the first draw sees -3 and returns.
        if (this.minOffset > -this.data.font.getGlyphHeight()) {
            return;
        }
        this.scrollOffset += offset;
        // The lower clamp applies only to scrollable panels; the upper clamp at 0 always applies.
        if (this.scrollable && this.scrollOffset < this.minOffset) {
            this.scrollOffset = this.minOffset;
        }
        if (this.scrollOffset > 0) {
            this.scrollOffset = 0;
        }
        // Cleared so the next draw paints the moved lines.
        this.scrolled = false;
    }

    public final void draw(SpriteSheet view) {
        if (this.lines == null) {
            return;
        }
        if (this.scrolled && !alwaysDraw) {
            return;
        }
        for (short i = 0; i < this.lines.length; ++i) {
            // Only lines whose top lies within [top, bottom) are drawn, so a line starting just
            // above bottom can still extend past it.
            if (this.top + this.lineHeight * i + this.scrollOffset < this.top ||
                    this.top + this.lineHeight * i + this.scrollOffset >= this.bottom) continue;
            this.data.font.drawString(view, this.x,
                    this.top + this.lineHeight * i + this.scrollOffset,
                    this.lines[i]);
        }
        // The limits are recomputed after every drawn pass from the box and the line count.
        this.viewHeight = (short) (this.bottom - this.top);
        short totalHeight = (short) (this.lines.length * this.lineHeight);
        this.minOffset = (short) (this.viewHeight - totalHeight);
        if (this.scrollable && this.minOffset < -this.data.font.getGlyphHeight()) {
            view.setClip(0, 0, 1000, 1000);
            view.setDrawColor(-6745822);
            view.drawLine(this.right - 1, this.top, this.right - 1, this.bottom);
            view.setDrawColor(-7492);
            // Thumb position and length scale by viewHeight / totalHeight: a 40-pixel box, 100
            // pixels of text and offset -30 place the thumb at top + 13 with length 16.
            view.fillRect(this.right - 2, this.top + -this.scrollOffset * this.viewHeight / totalHeight + 1, 2, this.viewHeight * this.viewHeight / totalHeight);
            this.scrolled = true;
        }
    }
}
