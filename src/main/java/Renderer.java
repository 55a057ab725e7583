import javax.microedition.lcdui.Graphics;

/*
 * The game's drawing code on MIDP's Graphics: sprites, 8x8 tiles and a bitmap font.
 * The art is a placeholder made of plain rectangles in the palette's colours.
 *
 * Palette (/spl entry 3): RGB triples, read in rows of 8 colours.
 *
 * Sprite sets, tile sets, splash and logo (all read by init, animations by build):
 *   u8 frames; each frame: u8 rects, then rects x (s8 x, s8 y, u8 w, u8 h, u8 colour),
 *     x and y relative to the point the frame is drawn at (a tile's centre for tiles);
 *   u8 animations; each: u8 frames, then frames x 5 bytes (frame, duration, dx, dy, flags).
 *   A colour is an index into the palette row that variant + layer picks. init's flag asks for nothing more
 *   of the placeholder art.
 *
 * Font (/spl entry 2, parsed by GameCanvas.paint state 2):
 *   u8 rows << 4 | colours a row; rows x colours x 2 bytes RGBA, 4 bits each (alpha 0: not drawn);
 *   u8 glyph count, s8 font height; then a record a glyph, from ' ' on:
 *   u8 width, u8 (rects in colour 0) << 4 | (rects in colour 1), then 2 bytes a rect: x << 4 | y, w << 4 | h.
 *   Letters a-z are drawn with the glyphs of A-Z, '~' breaks the line; lineSpacing is the gap between lines.
 */
final class Renderer {

    static Graphics graphics;
    static byte[] palette;
    static int colorsPerRow;
    static int fontHeight;
    static int lineSpacing;

    int colorRows;
    int[][] fontColors;
    int glyphCount;
    byte[] glyphData;
    short[] glyphOffsets;
    int colorRow;

    int layer;
    short[] animStart;
    byte[] frameData;
    private byte[] data;
    private int[] frameOffsets;
    private int animOffset;
    private int variant;

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /**
     * Records where each frame starts; animations are not read until build is called.
     */
    void init(byte[] source, int offset, int paletteVariant, boolean flag) {
        data = source;
        variant = paletteVariant;
        frameOffsets = new int[data[offset] & 0xFF];
        int pos = offset + 1;

        for (int i = 0; i < frameOffsets.length; i++) {
            frameOffsets[i] = pos;
            // A frame is 1 count byte plus 5 bytes a rect, so 3 rects take 16 bytes.
            pos += 1 + 5 * (data[pos] & 0xFF);
        }

        // The animation table starts right after the last frame.
        animOffset = pos;
    }

    /**
     * Two passes: the first sizes frameData and fills animStart, the second copies each
     * animation's 5-byte records into frameData back to back.
     */
    void build() {
        int pos = animOffset;
        int anims = data[pos++] & 0xFF;
        // One slot more than animations, holding the total, so frameCount works for the last
        // animation too.
        animStart = new short[anims + 1];
        int total = 0;

        for (int i = 0; i < anims; i++) {
            // animStart is short, so the running frame total must stay at or below 32767.
            animStart[i] = (short) total;
            int frames = data[pos] & 0xFF;
            total += frames;
            pos += 1 + frames * 5;
        }

        animStart[anims] = (short) total;
        frameData = new byte[total * 5];
        // Skips the animation count byte that the first pass read.
        pos = animOffset + 1;

        for (int i = 0; i < anims; i++) {
            int frames = data[pos++] & 0xFF;
            System.arraycopy(data, pos, frameData, animStart[i] * 5, frames * 5);
            pos += frames * 5;
        }
    }

    void dispose() {
        data = null;
        frameOffsets = null;
        animStart = null;
        frameData = null;
    }

    void setVariant(int paletteVariant) {
        variant = paletteVariant;
    }

    int frameCount(int anim) {
        return animStart[anim + 1] - animStart[anim];
    }

    int frameDuration(int anim, int frame) {
        // The byte is read signed, so a stored duration above 127 comes back negative.
        return frameData[(animStart[anim] + frame) * 5 + 1];
    }

    void draw(int frame, int x, int y, int flags) {
        // the splash is drawn from its first frame, before the palette is read
        if (palette == null || frame < 0 || frame >= frameOffsets.length) {
            return;
        }

        int pos = frameOffsets[frame];
        int rects = data[pos++] & 0xFF;
        // A palette row is 8 colours; variant 1 with layer 2 starts at colour 24.
        int paletteRow = (variant + layer) * 8;

        for (int i = 0; i < rects; i++, pos += 5) {
            int rx = data[pos];
            int ry = data[pos + 1];
            int w = data[pos + 2] & 0xFF;
            int h = data[pos + 3] & 0xFF;

            if ((flags & 1) != 0) {
                // Mirroring reflects the rect about the anchor: x 2, w 4 covers 2..5, then -6..-3.
                rx = -rx - w;
            }

            if ((flags & 2) != 0) {
                ry = -ry - h;
            }

            // Times 3 for RGB, wrapped to the palette start: row 8, colour 5 in a 30-byte palette
            // gives 39 % 30 = 9. The length must be a multiple of 3 so c + 2 stays inside.
            int c = (paletteRow + (data[pos + 4] & 0xFF)) * 3 % palette.length;
            graphics.setColor(palette[c] & 0xFF, palette[c + 1] & 0xFF, palette[c + 2] & 0xFF);
            graphics.fillRect(x + rx, y + ry, w, h);
        }
    }

    void drawTile(int tile, int x, int y, int flags) {
        // Frames are drawn around a tile's centre, 4 pixels into its 8x8 cell.
        draw(tile, x + 4, y + 4, flags);
    }

    /**
     * Lower case folds to upper; a char outside the glyph range, below ' ' too, draws glyph 0.
     */
    private int glyph(char c) {
        if (c >= 'a' && c <= 'z') {
            c -= 32;
        }

        int index = c - ' ';
        return index >= 0 && index < glyphCount ? index : 0;
    }

    private int textWidth(String text, int start, int end) {
        int width = 0;

        for (int i = start; i < end; i++) {
            // Each glyph adds its width plus a 1-pixel gap; the last gap is dropped, so two 5-wide
            // glyphs measure 11.
            width += (glyphData[glyphOffsets[glyph(text.charAt(i))]] & 0xFF) + 1;
        }

        return width > 0 ? width - 1 : 0;
    }

    private void drawLine(String text, int start, int end, int x, int y) {
        // The colour row wraps, so any colorRow is valid.
        int[] colors = fontColors[colorRow % colorRows];

        for (int i = start; i < end; i++) {
            int pos = glyphOffsets[glyph(text.charAt(i))];
            int width = glyphData[pos++] & 0xFF;
            int groups = glyphData[pos++] & 0xFF;

            for (int k = 0; k < 2; k++) {
                int rects = k == 0 ? groups >> 4 : groups & 0xF;
                // With one colour a row, both rect groups use it.
                int color = colors[k % colorsPerRow];

                for (int j = 0; j < rects; j++, pos += 2) {
                    // Low byte is alpha, the upper 24 bits RGB; at alpha 0 the rects are skipped,
                    // but pos still steps over them.
                    if ((color & 0xFF) != 0) {
                        graphics.setColor(color >>> 8);
                        // Each byte packs two 4-bit values, so offsets and sizes run 0 to 15.
                        graphics.fillRect(x + ((glyphData[pos] >> 4) & 0xF), y + (glyphData[pos] & 0xF),
                                (glyphData[pos + 1] >> 4) & 0xF, glyphData[pos + 1] & 0xF);
                    }
                }
            }

            x += width + 1;
        }
    }

    void drawText(String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }

        int width = textWidth(text, 0, text.length());

        // Horizontal anchoring uses the measured width. Vertical anchoring assumes a single line
        // of fontHeight.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontHeight;
        }

        drawLine(text, 0, text.length(), x, y);
    }

    void drawText(int textId, int x, int y, int anchor) {
        drawText(GameCanvas.getText(textId), x, y, anchor);
    }

    // Breaks the text into lines no wider than width, drawing them when draw is set; returns the height.
    private int wrap(String text, int width, boolean draw, int x, int y, int anchor) {
        int height = 0;
        int start = 0;
        int length = text.length();

        while (true) {
            int end = start;
            int pos = start;

            while (pos < length && text.charAt(pos) != '~') {
                int wordEnd = pos;
                while (wordEnd < length && text.charAt(wordEnd) != ' ' && text.charAt(wordEnd) != '~') {
                    wordEnd++;
                }

                // The first word of a line is always taken, even if wider than width, so each pass
                // moves on.
                if (end > start && textWidth(text, start, wordEnd) > width) {
                    break;
                }

                end = wordEnd;
                pos = wordEnd;
                // Spaces after a word are skipped but not counted, since end stays at the word's
                // end.
                while (pos < length && text.charAt(pos) == ' ') {
                    pos++;
                }
            }

            if (draw) {
                // Only HCENTER shifts a wrapped line; any other anchor draws it from x.
                int lineX = (anchor & Graphics.HCENTER) != 0 ? x - textWidth(text, start, end) / 2 : x;
                drawLine(text, start, end, lineX, y + height);
            }

            // Every line adds fontHeight + lineSpacing, an empty one too, so empty text measures
            // one line.
            height += fontHeight + lineSpacing;

            if (pos >= length) {
                return height;
            }

            // A '~' is consumed; a wrap break starts at the next word.
            start = text.charAt(pos) == '~' ? pos + 1 : pos;
        }
    }

    int measureText(String text, int width) {
        return wrap(text, width, false, 0, 0, 0);
    }

    void drawTextWindow(String text, int x, int y, int width, int anchor, int height) {
        // Vertical anchoring uses the height the caller passes, not the measured one.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }

        wrap(text, width, true, x, y, anchor);
    }
}
