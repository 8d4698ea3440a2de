import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: images, frames (an image drawn at an offset), animations (frame sequences with
 * durations) and palettes. A sheet with a char map is also a bitmap font whose frames are the
 * glyphs; it measures text, lays it out into lines and draws single lines or blocks of lines.
 * <p>
 * Bytes read by load, little-endian:
 * <pre>
 * u8 paletteCount, u8 colourCount, then paletteCount * colourCount u32 ARGB colours
 * u16 imageCount, per image: u16 width, u16 height, u8 kind, then
 *     kind 0: u8 colour index (the whole image is that colour)
 *     kind 1: height rows of (width + 7) / 8 bytes, leftmost pixel in the top bit;
 *             a set bit is colour 1, a clear bit colour 0
 * u16 frameCount, per frame: u16 image, s16 offsetX, s16 offsetY, u8 group,
 *     u8 pointCount, pointCount * (s16 x, s16 y)
 * u16 animationCount, per animation: u16 stepCount, stepCount * (u16 frame, u8 duration)
 * u16 charCount, charCount * (u16 char, u16 frame), u8 line height, u8 line gap
 * </pre>
 * Colour 1 of a palette is its ink, the colour that setColor changes. A sheet that is no font
 * has charCount 0.
 */
public class TextRenderer {

    /**
     * Draw flags: bit 0 mirrors a frame left to right, bit 1 flips it upside down. They index this
     * table of MIDP transforms.
     */
    private static final int[] TRANSFORMS = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180
    };

    /**
     * Scratch ARGB buffer the images are built in; it grows to the largest image and always holds
     * at least one pixel.
     */
    static int[] pixels = new int[1];

    /**
     * Width in pixels of the text last given to measure.
     */
    static int lastWidth;

    /**
     * The font that last measured, laid out or drew text; lineHeight reads its metrics.
     */
    private static TextRenderer current;

    int frameCount;

    /**
     * Group number of each frame; a SkinSprite draws a group from its skin set.
     */
    byte[] frameGroups;

    private int[][] palettes;
    private int palette;
    private int mirror;

    private int[] imageWidths;
    private int[] imageHeights;
    private byte[] imageKinds;
    private byte[][] imageData;

    /**
     * Images built from the data, per palette; built on first use and dropped when their palette
     * changes.
     */
    private Image[][] images;

    private int[] frameImages;
    private int[] frameWidths;
    private int[] frameHeights;
    private int[] frameOffsetX;
    private int[] frameOffsetY;
    private int[][] framePoints;

    private int[][] animationFrames;
    private int[][] animationDurations;

    /**
     * Glyph frame of each char code, -1 where the font has none.
     */
    private short[] glyphs = new short[0];
    private short[] charWidths;
    private int height;
    private int gap;

    /**
     * Reads a sheet from data, starting at offset. Loading again replaces everything in place, so
     * every holder of this object sees the new sheet.
     */
    public void load(byte[] data, int offset) {
        ByteStream in = new ByteStream(data, false);
        in.skip(offset);

        int paletteCount = in.readUnsignedByte();
        int colourCount = in.readUnsignedByte();
        palettes = new int[paletteCount][colourCount];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colourCount; c++) {
                palettes[p][c] = in.readInt(4);
            }
        }
        palette = 0;
        mirror = 0;

        int imageCount = in.readInt(2);
        imageWidths = new int[imageCount];
        imageHeights = new int[imageCount];
        imageKinds = new byte[imageCount];
        imageData = new byte[imageCount][];
        for (int i = 0; i < imageCount; i++) {
            int width = in.readInt(2);
            int height = in.readInt(2);
            imageWidths[i] = width;
            imageHeights[i] = height;
            imageKinds[i] = (byte) in.readUnsignedByte();
            int size = imageKinds[i] == 0 ? 1 : height * ((width + 7) >> 3);
            imageData[i] = new byte[size];
            System.arraycopy(data, in.position, imageData[i], 0, size);
            in.skip(size);
        }
        images = new Image[paletteCount][imageCount];

        frameCount = in.readInt(2);
        frameImages = new int[frameCount];
        frameWidths = new int[frameCount];
        frameHeights = new int[frameCount];
        frameOffsetX = new int[frameCount];
        frameOffsetY = new int[frameCount];
        frameGroups = new byte[frameCount];
        framePoints = new int[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            int image = in.readInt(2);
            frameImages[f] = image;
            frameWidths[f] = imageWidths[image];
            frameHeights[f] = imageHeights[image];
            frameOffsetX[f] = (short) in.readInt(2);
            frameOffsetY[f] = (short) in.readInt(2);
            frameGroups[f] = (byte) in.readUnsignedByte();
            int[] points = new int[in.readUnsignedByte() << 1];
            for (int i = 0; i < points.length; i++) {
                points[i] = (short) in.readInt(2);
            }
            framePoints[f] = points;
        }

        int animationCount = in.readInt(2);
        animationFrames = new int[animationCount][];
        animationDurations = new int[animationCount][];
        for (int a = 0; a < animationCount; a++) {
            int steps = in.readInt(2);
            animationFrames[a] = new int[steps];
            animationDurations[a] = new int[steps];
            for (int s = 0; s < steps; s++) {
                animationFrames[a][s] = in.readInt(2);
                animationDurations[a][s] = in.readUnsignedByte();
            }
        }

        int charCount = in.readInt(2);
        char[] chars = new char[charCount];
        int[] charFrames = new int[charCount];
        int maxChar = -1;
        for (int i = 0; i < charCount; i++) {
            chars[i] = (char) in.readInt(2);
            charFrames[i] = in.readInt(2);
            maxChar = Math.max(maxChar, chars[i]);
        }
        glyphs = new short[maxChar + 1];
        for (int c = 0; c <= maxChar; c++) {
            glyphs[c] = -1;
        }
        for (int i = 0; i < charCount; i++) {
            glyphs[chars[i]] = (short) charFrames[i];
        }
        height = in.readUnsignedByte();
        gap = in.readUnsignedByte();
        charWidths = null;
    }

    // ---- frames ----

    /**
     * Draws frame at x, y plus the frame's offset. Flag bit 0 mirrors it left to right around x,
     * bit 1 flips it around y; the sheet's mirror flags are added to them.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        flags ^= mirror;
        int width = frameWidths[frame];
        int height = frameHeights[frame];
        if (width <= 0 || height <= 0) {
            return;
        }
        int left = (flags & 1) != 0 ? x - frameOffsetX[frame] - width : x + frameOffsetX[frame];
        int top = (flags & 2) != 0 ? y - frameOffsetY[frame] - height : y + frameOffsetY[frame];
        g.drawRegion(image(frameImages[frame]), 0, 0, width, height, TRANSFORMS[flags & 3], left, top,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the frame shown at step of animation.
     */
    public void drawAnimationFrame(Graphics g, int animation, int step, int x, int y, int flags) {
        drawFrame(g, frameOf(animation, step), x, y, flags);
    }

    /**
     * Writes the rectangle that drawFrame(frame, x, y, flags) covers into bounds as left, top,
     * right, bottom.
     */
    public void computeBounds(int[] bounds, int frame, int x, int y, int flags) {
        flags ^= mirror;
        int left = (flags & 1) != 0 ? x - frameOffsetX[frame] - frameWidths[frame] : x + frameOffsetX[frame];
        int top = (flags & 2) != 0 ? y - frameOffsetY[frame] - frameHeights[frame] : y + frameOffsetY[frame];
        bounds[0] = left;
        bounds[1] = top;
        bounds[2] = left + frameWidths[frame];
        bounds[3] = top + frameHeights[frame];
    }

    public int getFrameWidth(int frame) {
        return frameWidths[frame];
    }

    public int getFrameHeight(int frame) {
        return frameHeights[frame];
    }

    public int getOffsetX(int frame) {
        return frameOffsetX[frame];
    }

    public int getOffsetY(int frame) {
        return frameOffsetY[frame];
    }

    /**
     * Position of frame within the run of frames of its group: 0 for the first frame of a group.
     */
    public int frameOffset(int frame) {
        int first = frame;
        while (first > 0 && frameGroups[first - 1] == frameGroups[frame]) {
            first--;
        }
        return frame - first;
    }

    /**
     * The points the data gives for frame, as x, y pairs relative to the frame's origin.
     */
    public int[] getPoints(int frame) {
        return framePoints[frame];
    }

    /**
     * Makes frame show image, cut to width by height from its top left corner; -1 takes the
     * image's own size.
     */
    public void setFrame(int frame, int image, int width, int height) {
        frameImages[frame] = image;
        frameWidths[frame] = width < 0 ? imageWidths[image] : Math.min(width, imageWidths[image]);
        frameHeights[frame] = height < 0 ? imageHeights[image] : Math.min(height, imageHeights[image]);
    }

    /**
     * Makes frame target show the image of frame source, at source's size; target keeps its offset.
     */
    public void linkFrames(int source, int target) {
        frameImages[target] = frameImages[source];
        frameWidths[target] = frameWidths[source];
        frameHeights[target] = frameHeights[source];
    }

    /**
     * Builds the images of all frames in the current palette now, so that their first draw need
     * not.
     */
    public void finish() {
        for (int f = 0; f < frameCount; f++) {
            if (frameWidths[f] > 0 && frameHeights[f] > 0) {
                image(frameImages[f]);
            }
        }
    }

    /**
     * Mirror flags added to the flags of every draw of this sheet; 0 draws frames as they are.
     */
    public void setMirror(int flags) {
        mirror = flags;
    }

    // ---- animations ----

    /**
     * The frame shown at step of animation.
     */
    public int frameOf(int animation, int step) {
        return animationFrames[animation][step];
    }

    /**
     * Number of steps of animation.
     */
    public int getSequenceLength(int animation) {
        return animationFrames[animation].length;
    }

    /**
     * How many game frames step of animation is shown.
     */
    public int getFrameDuration(int animation, int step) {
        return animationDurations[animation][step];
    }

    // ---- palettes ----

    /**
     * Selects the palette the following draws use (for a font its text colour or mode). A
     * palette the sheet does not have leaves the current one.
     */
    public void setPalette(int palette) {
        if (palette >= 0 && palette < palettes.length) {
            this.palette = palette;
        }
    }

    /**
     * Sets the alpha of every colour of palette that is not fully transparent (255 opaque).
     */
    public void setPaletteAlpha(int palette, int alpha) {
        int[] colours = palettes[palette];
        for (int c = 0; c < colours.length; c++) {
            if ((colours[c] >>> 24) != 0) {
                colours[c] = alpha << 24 | colours[c] & 0xffffff;
            }
        }
        images[palette] = new Image[imageWidths.length];
    }

    /**
     * Sets the ink (colour 1) of palette to the colour rgb, keeping its alpha.
     */
    public void setColor(int palette, int rgb) {
        int[] colours = palettes[palette];
        colours[1] = colours[1] & 0xff000000 | rgb & 0xffffff;
        images[palette] = new Image[imageWidths.length];
    }

    private Image image(int index) {
        Image[] built = images[palette];
        if (built[index] == null) {
            int width = imageWidths[index];
            int height = imageHeights[index];
            int[] colours = palettes[palette];
            if (pixels.length < width * height) {
                pixels = new int[width * height];
            }
            byte[] data = imageData[index];
            if (imageKinds[index] == 0) {
                int colour = colours[data[0] & 255];
                for (int i = width * height - 1; i >= 0; i--) {
                    pixels[i] = colour;
                }
            } else {
                int stride = (width + 7) >> 3;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        pixels[y * width + x] = colours[data[y * stride + (x >> 3)] >> (7 - (x & 7)) & 1];
                    }
                }
            }
            built[index] = Image.createRGBImage(pixels, width, height, true);
        }
        return built[index];
    }

    // ---- text ----

    /**
     * Widths to advance by, indexed by char code; chars past its end advance by their glyph's
     * width.
     */
    public void setCharWidths(short[] widths) {
        charWidths = widths;
    }

    /**
     * Height of this font's glyphs.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Space between two lines of this font.
     */
    public int getSpacing() {
        return gap;
    }

    /**
     * Distance from one line to the next (glyph height plus line gap) of the font that last
     * measured, laid out or drew text.
     */
    static int lineHeight() {
        return current == null ? 0 : current.height + current.gap;
    }

    /**
     * Measures text as one line; the width is left in lastWidth.
     */
    public void measure(String text) {
        current = this;
        lastWidth = width(text, 0, text.length());
    }

    /**
     * Lays text out into lines of at most maxWidth pixels, breaking at spaces (inside a word only
     * when the word alone is too wide) and at '\n'. A '%' is a space that does not break: the
     * callers put it where the text has a space that must not start a line. With maxHeight above
     * 0 only the lines that fit in it are kept.
     * <p>
     * The result is [0] the line count, then per line k [1 + 2k] the offset in text where the
     * next line starts and [2 + 2k] the line's width in pixels.
     */
    public short[] wrapText(String text, int maxWidth, int maxHeight) {
        current = this;
        int length = text.length();
        int maxLines = maxHeight > 0 ? Math.max(1, maxHeight / (height + gap)) : Integer.MAX_VALUE;
        // Every line takes at least one char, so there are at most length lines.
        short[] lines = new short[1 + 2 * length];
        int count = 0;
        int start = 0;
        while (start < length && count < maxLines) {
            int width = 0;
            int next = length;
            int breakAt = -1;
            int widthAtBreak = 0;
            for (int i = start; i < length; i++) {
                char c = text.charAt(i);
                if (c == '\n') {
                    next = i + 1;
                    break;
                }
                if (isColourMark(text, i)) {
                    i++;
                    continue;
                }
                if (c == ' ') {
                    breakAt = i;
                    widthAtBreak = width;
                }
                int advance = advance(c == '%' ? ' ' : c);
                if (width + advance > maxWidth && i > start) {
                    if (breakAt > start) {
                        next = breakAt + 1;
                        width = widthAtBreak;
                    } else {
                        next = i;
                    }
                    break;
                }
                width += advance;
            }
            lines[1 + 2 * count] = (short) next;

            lines[2 + 2 * count] = (short) width;
            count++;
            start = next;
        }
        lines[0] = (short) count;
        short[] result = new short[1 + 2 * count];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    /**
     * Draws text as one line at x, y, placed by the Graphics anchor bits (HCENTER, RIGHT, VCENTER,
     * BOTTOM; LEFT and TOP otherwise).
     */
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        current = this;
        int width = width(text, 0, text.length());
        drawChars(g, text, 0, text.length(), alignX(x, width, anchor), alignY(y, height, anchor));
    }

    /**
     * Draws count lines of text from line first, as laid out by wrapText into lines, one under
     * the other; each line is placed across by anchor and the block as a whole up and down.
     */
    public void drawLines(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
        drawLines(g, text, lines, x, y, first, count, anchor, -1);
    }

    /**
     * As drawLines, but only the first shown chars from the start of line first are drawn (all of
     * them when shown is negative), for text that is typed out.
     */
    public void drawLines(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor,
            int shown) {
        current = this;
        count = Math.min(count, lines[0] - first);
        if (count <= 0) {
            return;
        }
        int step = height + gap;
        int top = alignY(y, count * step - gap, anchor);
        int start = first > 0 ? lines[2 * first - 1] : 0;
        int limit = shown < 0 ? text.length() : start + shown;
        for (int k = first; k < first + count; k++) {
            int next = lines[1 + 2 * k];
            int end = next;
            // The space or '\n' that ended the line is not drawn.
            while (end > start && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == '\n')) {
                end--;
            }
            drawChars(g, text, start, Math.min(end, limit), alignX(x, lines[2 + 2 * k], anchor), top);
            start = next;
            top += step;
        }
    }

    private void drawChars(Graphics g, String text, int from, int to, int x, int y) {
        for (int i = from; i < to; i++) {
            char c = text.charAt(i);
            if (isColourMark(text, i)) {
                setPalette(text.charAt(++i) - '0');
                continue;
            }
            int glyph = c < glyphs.length ? glyphs[c] : -1;
            if (glyph >= 0) {
                drawFrame(g, glyph, x, y, 0);
            }
            x += advance(c);
        }
    }

    private int width(String text, int from, int to) {
        int width = 0;
        for (int i = from; i < to; i++) {
            if (isColourMark(text, i)) {
                i++;
            } else {
                width += advance(text.charAt(i));
            }
        }
        return width;
    }

    private int advance(char c) {
        if (charWidths != null && c < charWidths.length) {
            return charWidths[c];
        }
        int glyph = c < glyphs.length ? glyphs[c] : -1;
        return glyph >= 0 ? frameWidths[glyph] : 0;
    }

    /**
     * A backslash and a digit in a text select the palette of that digit for the rest of it;
     * they take no room.
     */
    private static boolean isColourMark(String text, int i) {
        if (text.charAt(i) != '\\' || i + 1 >= text.length()) {
            return false;
        }
        char digit = text.charAt(i + 1);
        return digit >= '0' && digit <= '9';
    }

    private static int alignX(int x, int width, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - width / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        return x;
    }

    private static int alignY(int y, int height, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - height / 2;
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return y - height;
        }
        return y;
    }
}
