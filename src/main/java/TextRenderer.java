import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with the MIDP default font.
 *
 * <p>Handles anchor alignment, optional per-character X/Y offsets, and
 * placing selected characters inside a fixed-width cell. The fullwidth
 * letters A, B and C are drawn as images from {@code Images}.</p>
 */
public final class TextRenderer {

    /** Extra pixels added between adjacent glyphs. */
    public int charSpacing;

    /** Width in pixels used for a space character. */
    public int spaceWidth;

    /** Line height in pixels. */
    public int lineHeight;

    /** Fixed cell width used for characters drawn in a cell. */
    public int cjkWidth;

    /** Height of the active {@link Font} in pixels. */
    public int fontHeight;

    /** Total number of glyph slots tracked. */
    private int glyphCount;

    /** Per-glyph horizontal source offsets (never filled). */
    private short[] glyphU;

    /** Per-glyph vertical source offsets (never filled). */
    private short[] glyphV;

    /** Width of each glyph slot. */
    private byte[] glyphWidths;

    /** Height of each glyph slot. */
    private byte[] glyphHeights;

    /** Per-glyph flags (allocated but not read). */
    private byte[] glyphFlags;

    /**
     * Cell mode and alignment: {@code 0} = off, {@code 2} = centered in the
     * cell, {@code 3} = right-aligned in the cell, any other non-zero value =
     * left-aligned in the cell.
     */
    public int alignment = 0;

    /**
     * Characters drawn in the fixed-width cell; when {@code null} and
     * {@link #alignment} is non-zero, every character is.
     */
    public char[] wideChars = null;

    /** Running index incremented for each drawn character; selects the offsets. */
    public int waveIndex;

    /** Optional per-character X offsets indexed by {@link #waveIndex}. */
    public int[] offsetsX;

    /** Optional per-character Y offsets indexed by {@link #waveIndex}. */
    public int[] offsetsY;

    /** Active MIDP font instance. */
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Constructs a renderer and seeds spacing and measurement values.
     * The {@code fontFileName} parameter is not used.
     */
    public TextRenderer(String fontFileName) {
        try {
            this.charSpacing = 0;
            this.spaceWidth = 4;
            this.lineHeight = 16;
            // The cell width is measured from one fixed wide character of the active font, so it
            // follows whatever font is set here.
            this.cjkWidth = font.charWidth('\u9f0e');

            this.fontHeight = font.getHeight();

            // Only slots 0 to 2 are ever read, because charClass returns nothing else; the other
            // slots are allocated but unused.
            int count = 72;
            this.glyphCount = count;
            this.glyphU = new short[count];
            this.glyphV = new short[count];
            this.glyphWidths = new byte[count];
            this.glyphHeights = new byte[count];
            this.glyphFlags = new byte[count];

            for (int i = 0; i < count; i++) {
                // Each slot starts one pixel wider than the cell. For example, a 12 px cell gives
                // a 13 px slot. The byte cast wraps for widths above 127.
                this.glyphWidths[i] = (byte) (font.charWidth('\u9f0e') + 1);

                // Glyph 1 is narrower than the others
                if (i == 1) {
                    // Slot 1 (ASCII letters except 'm', digits and '.') is four pixels narrower:
                    // 13 - 4 = 9 in the example above.
                    this.glyphWidths[i] = (byte) (this.glyphWidths[i] - 4);
                } else if (i == 2) {
                    // Slot 2 ('m') keeps the full slot width.
                    this.glyphWidths[i] = this.glyphWidths[i];
                }

                this.glyphHeights[i] = (byte) font.getHeight();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the rendered width of a string using the renderer's spacing rules.
     */
    public int stringWidth(String s) {
        // A null string throws NullPointerException here.
        return stringWidth(s.toCharArray(), 0, s.length());
    }

    /**
     * Computes the rendered width of a subrange considering per-character advances.
     */
    public int stringWidth(char[] text, int start, int len) {
        int width = 0;
        int i = len;
        // Reads len characters from start with no bounds check of its own. For example, "ab" with
        // advances 9 and 9 and spacing 1 gives 9 + 1 + 9 = 19.
        while (--i >= 0) {
            int cw = charAdvance(text[start]);
            if (cw != 0) {
                width += cw;
                // Add spacing if not the last char
                if (i != 0) {
                    width += charSpacing;
                }
            }
            start++;
        }
        return width;
    }

    /**
     * Returns the advance width of a single character.
     */
    public int charAdvance(char c) {
        // A space always measures spaceWidth, even in cell mode, matching how drawCharsAt advances
        // over spaces.
        int width = spaceWidth;

        if (c != ' ') {
            int index = charClass(c);
            if (index < 0) {
                width = 0;
            } else {
                width = glyphWidths[index];
            }

            // In cell mode, listed characters (or all, without a list) take the cell width
            if (this.alignment != 0) {
                if (this.wideChars != null) {
                    int i = this.wideChars.length;
                    while (--i >= 0) {
                        if (this.wideChars[i] == c) {
                            width = this.cjkWidth;
                            break;
                        }
                    }
                } else {
                    width = this.cjkWidth;
                }
            }
        }
        return width;
    }

    /**
     * Maps a character to its glyph slot: 2 for 'm', 1 for other ASCII
     * letters, digits and '.', and 0 for everything else.
     */
    private int charClass(int code) {
        if ((code >= '0' && code <= '9') ||
                (code >= 'A' && code <= 'Z') ||
                (code >= 'a' && code <= 'z')) {
            // 'm' is checked inside the letter range, so it never falls into slot 1.
            return (code == 'm') ? 2 : 1;
        }
        if (code == '.')
            return 1;
        return 0;
    }

    /**
     * Draws a string at the supplied position and anchor.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawChars(g, text.toCharArray(), x, y, anchor);
    }

    /**
     * Draws a signed integer using the current font metrics.
     */
    public void drawInteger(Graphics g, int value, int x, int y, int anchor) {
        drawChars(g, Integer.toString(value).toCharArray(), x, y, anchor);
    }

    /**
     * Draws a substring slice.
     */
    public void drawSubstring(Graphics g, String text, int start, int len, int x, int y, int anchor) {
        drawChars(g, text.substring(start, start + len).toCharArray(), x, y, anchor);
    }

    /**
     * Draws a raw character array while honoring the supplied anchor semantics.
     */
    public void drawChars(Graphics g, char[] text, int x, int y, int anchor) {
        // Anchor processing: HCENTER, VCENTER, RIGHT, BOTTOM
        if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) > 0) {
            // RIGHT wins over HCENTER and BOTTOM over VCENTER. Any other anchor draws from the
            // top-left, including BASELINE. For example, a 40 px string with HCENTER moves x left
            // by 20.
            int totalW = stringWidth(text, 0, text.length);
            if ((anchor & Graphics.RIGHT) > 0)
                x -= totalW;
            else if ((anchor & Graphics.HCENTER) > 0)
                x -= totalW / 2;

            if ((anchor & Graphics.BOTTOM) > 0)
                y -= this.fontHeight;
            else if ((anchor & Graphics.VCENTER) > 0)
                y -= (this.fontHeight / 2);
        }

        // From here on, positions are top-left corners. Each glyph is drawn with anchor 0, which
        // MIDP treats as TOP|LEFT.
        drawCharsAt(g, text, x, y);
    }

    /**
     * Draws each character with the current font, applying per-character
     * offsets and cell alignment. The fullwidth letters A, B and C are drawn
     * as images.
     */
    private void drawCharsAt(Graphics g, char[] text, int x, int y) {
        // Clip
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // With an empty clip nothing is drawn and waveIndex is not advanced.
        if (clipW == 0 || clipH == 0)
            return;

        int cx2 = clipX + clipW;
        int cy2 = clipY + clipH;
        g.setClip(clipX, clipY, clipW, clipH);
        // Glyphs are drawn in the font that measured them.
        g.setFont(this.font);

        int len = text.length;
        for (int i = 0; i < len; i++) {
            char c = text[i];

            // Stop once past the clip, unless offsets may move glyphs back in
            if (offsetsX == null && x >= cx2)
                break;
            if (offsetsY == null && y >= cy2)
                break;

            if (c == ' ') {
                // Spaces advance like charAdvance measures them, so measured and drawn widths
                // agree.
                x += spaceWidth + this.charSpacing;
                waveIndex++;
                continue;
            }

            int code = charClass(c);
            if (code < 0) {
                // Unknown glyphs take no room
                waveIndex++;
                continue;
            }

            int drawX = x;
            int drawY = y;

            // Per-character offsets
            if (offsetsX != null) {
                // waveIndex persists across calls, so the offset arrays must be longer than the
                // number of characters drawn since the caller last reset it. Otherwise an
                // ArrayIndexOutOfBoundsException is thrown.
                drawX += offsetsX[waveIndex];
            }
            if (offsetsY != null) {
                drawY += offsetsY[waveIndex];
            }

            byte w = this.glyphWidths[code];
            byte h = this.glyphHeights[code];

            boolean isWide = (this.alignment != 0);

            // This can be negative. With a 12 px cell, slot 1 (9 px) gives 3, so centering shifts
            // by 1 and right alignment by 3. Slots 0 and 2 (13 px) give -1, which shifts left by 1
            // in both modes.
            int extraOffset = this.cjkWidth - w;

            // With a list, only listed characters use the cell
            if (isWide && this.wideChars != null) {
                // This uses the same list test as charAdvance, so both agree on which characters
                // take the cell width.
                isWide = false;
                int jj = this.wideChars.length;
                while (--jj >= 0) {
                    if (this.wideChars[jj] == c) {
                        isWide = true;
                        break;
                    }
                }
            }

            if (isWide) {
                switch (this.alignment) {
                    case 2: // center
                        drawX += (extraOffset >> 1);
                        break;
                    case 3: // right
                        drawX += extraOffset;
                        break;
                    default: // left
                        break;
                }
            }

            // Skip glyphs entirely left of or above the clip
            if (drawX + w > clipX && drawY + h > clipY) {
                // The caller's colour is replaced by white for every glyph drawn.
                g.setColor(255, 255, 255);

                if (c == '\uff21') { // fullwidth A
                    // The image is placed at its top-left corner. It still advances by slot 0
                    // width, or by the cell width in cell mode.
                    g.drawImage(Images.iconA, drawX, drawY, 0);
                } else if (c == '\uff22') { // fullwidth B
                    g.drawImage(Images.iconB, drawX, drawY, 0);
                } else if (c == '\uff23') { // fullwidth C
                    g.drawImage(Images.iconC, drawX, drawY, 0);
                } else {
                    g.drawChar(c, drawX, drawY, 0);
                }
            }

            // Advance
            if (isWide) {
                // Cell characters advance by the full cell width whatever their alignment, as
                // charAdvance reports.
                x += this.cjkWidth;
            } else {
                x += w;
            }

            x += this.charSpacing;
            // Spaces, skipped glyphs and drawn glyphs all advance the index, so offsets follow
            // character positions.
            waveIndex++;
        }
    }
}
