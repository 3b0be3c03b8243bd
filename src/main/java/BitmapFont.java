/**
 * Draws and measures text using a fixed table of glyph widths. The constructor turns a character
 * list into a lookup from character code to glyph index, and builds a running sum of widths that
 * gives the left edge each glyph is drawn from. Drawing, measuring and line wrapping all go
 * through charIndex and widths, and all of them apply the same per-glyph spacing. Characters index
 * charIndex directly by code, so every char passed in must be below 255. A code absent from the
 * map falls back to glyph 0.
 */
public final class BitmapFont {

    /**
     * Maps a character code to its glyph index; entries for codes not in the constructor's map
     * stay 0.
     */
    private int[] charIndex;

    private short glyphBase;

    private byte[] widths;

    private short[] offsets;

    /**
     * When true, each glyph is its own image numbered glyphBase plus the glyph index; otherwise
     * all glyphs come from the one image glyphBase, cut by width and offset.
     */
    private boolean imageMode; // default false

    private byte glyphHeight;

    /**
     * Subtracted from every glyph advance, so a negative value widens the gap: -1 with 4-pixel
     * glyphs steps 5 pixels.
     */
    private int spacing; // default 0

    public BitmapFont(short glyphBase, byte[] widths, byte height, char[] charMap) {
        this.charIndex = new int[255];
        this.imageMode = false;
        this.glyphBase = glyphBase;
        this.widths = widths;
        this.glyphHeight = height;
        this.offsets = new short[this.widths.length];
        // Prefix sum of widths: widths {4,4,4} give offsets {0,4,8}; the += on a zero-filled array
        // works as plain assignment.
        for (int i = 1; i < this.widths.length; ++i) {
            this.offsets[i] += this.offsets[i - 1] + this.widths[i - 1];
        }
        // For each code below 255 the first matching position in charMap wins, so with SaveData's
        // map 'A' (65) lands on glyph 33.
        for (int i = 0; i < this.charIndex.length; ++i) {
            for (int j = 0; j < charMap.length; ++j) {
                if (i == charMap[j]) {
                    this.charIndex[i] = j;
                    break;
                }
            }
        }
    }

    public final void drawString(SpriteSheet view, int x, int y, String text) {
        this.drawChars(view, x, y, text.toCharArray(), 0, text.length());
    }

    public final void drawChars(SpriteSheet view, int x, int y, char[] ch, int start, int end) {
        view.resetClip();
        for (int i = start; i < end; ++i) {
            if (imageMode) {
                view.drawImage(this.glyphBase + this.charIndex[ch[i]], x, y);
            } else {
                view.drawImageFrame(this.glyphBase, x, y,
                        this.widths[this.charIndex[ch[i]]],
                        this.glyphHeight, -this.offsets[this.charIndex[ch[i]]], 0);
            }
            // The advance is width minus spacing for every glyph, including the last one.
            x += this.widths[this.charIndex[ch[i]]] - this.spacing;
        }
        view.resetClip();
    }

    public final void drawAligned(SpriteSheet view, int x, int y, String text, byte align) {
        this.drawAlignedChars(view, x, y, text.toCharArray(), 0, text.length(), align);
    }

    public final void drawAlignedChars(SpriteSheet view, int x, int y, char[] ch, int start, int end, byte align) {
        // Align 1 centres on x and 2 right-aligns on x; any other value leaves x as the left edge.
        // For example, a 20-pixel run centred on 64 starts at 54.
        switch (align) {
            case 0:
            default:
                break;
            case 1:
                x -= this.measureRange(ch, start, end - start) / 2;
                break;
            case 2:
                x -= this.measureRange(ch, start, end - start);
                break;
        }
        this.drawChars(view, x, y, ch, start, end);
    }

    public final int charWidth(char c) {
        return this.widths[this.charIndex[c]];
    }

    public final int measureChars(char[] text) {
        return this.measureRange(text, 0, text.length);
    }

    public final int measureRange(char[] text, int offset, int length) {
        int width = 0;
        for (int i = offset; i < length + offset; ++i) {
            int w;
            // A width of -1 is skipped rather than subtracted.
            if ((w = this.charWidth(text[i])) != -1) {
                width += w;
            }
        }
        // Spacing counts only between glyphs. With width 4 and spacing -1, three glyphs measure 12
        // + 2 = 14, which is where drawChars' last glyph ends after starting at 0, 5 and 10.
        if (length > 0) {
            width -= (length - 1) * this.spacing;
        }
        return width;
    }

    public final int measureString(String text) {
        return this.measureChars(text.toCharArray());
    }

    public final int getGlyphHeight() {
        return this.glyphHeight;
    }

    public final String[] wrapLines(char[] ch, int maxWidth) {
        int count = 0;
        int i;
        // Each entry is the exclusive end of one line and the start of the next; the lines are
        // later cut as consecutive slices.
        int[] breaks = new int[ch.length];
        for (i = 0; i < ch.length; ) {
            int j;
            int width = 0;
            int lastSpace = 0;
            for (j = i; j < ch.length; ++j) {
                // A newline ends the line after itself and is overwritten with a space in the
                // caller's array, so it stays as a trailing space on that line.
                if (ch[j] == '\n') {
                    ch[j] = ' ';
                    breaks[count++] = j + 1;
                    i = j + 1;
                    break;
                }
                width += this.charWidth(ch[j]) - this.spacing;
                // On overflow the line breaks after the last space seen past the line start, or
                // otherwise before the glyph that overflowed, which then begins the next line.
                // With a 5-pixel advance and maxWidth 12, 'b' in "a bc" reaches 15, and the space
                // at 1 gives a break at 2, yielding "a " and "bc".
                if (width > maxWidth) {
                    if (lastSpace > i) {
                        breaks[count++] = lastSpace + 1;
                        i = lastSpace + 1;
                    } else {
                        breaks[count++] = j;
                        i = j;
                    }
                    break;
                }
                if (ch[j] != ' ') continue;
                lastSpace = j;
            }
            // Reaching the end without a break leaves the remaining text for the tail entry added
            // below.
            if (j == ch.length) break;
        }
        // When the text ends on a newline, i already equals ch.length, so no empty last line is
        // added.
        if (i != ch.length) {
            breaks[count++] = ch.length;
        }
        String[] lines = new String[count];
        int start = 0;
        for (int k = 0; k < count; ++k) {
            int end = breaks[k];
            lines[k] = new String(ch, start, end - start);
            start = end;
        }
        return lines;
    }

    public final void setSpacing(int spacing) {
        this.spacing = spacing;
    }
}
