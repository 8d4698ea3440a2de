import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the bytes of a sheet as TextRenderer.load reads them (format in TextRenderer's comment).
 * <p>
 * A blank sheet: one palette per ink colour given; every frame added by frame() is a blank
 * rectangle of its own size in the ink (colour 1), so a palette change shows as a colour change.
 * <pre>
 * SpriteWriter w = new SpriteWriter(0xff0000, 0x00ff00);
 * int a = w.frame(8, 6);                 // 8 x 6, drawn from its top left corner
 * int b = w.frame(4, 4, -2, -2);         // 4 x 4, centred on the point it is drawn at
 * w.animation(a, 3, b, 1);               // frame a for 3 game frames, then b for 1
 * byte[] sheet = w.toBytes();
 * </pre>
 * A font: font() draws the glyphs of a java.awt font into 1-bit images, one frame per char;
 * charWidths() makes the char width table ("/3" entry 3, written with PackWriter.shorts).
 */
public final class SpriteWriter {

    /** Printable ASCII and Latin-1. */
    public static final String LATIN = latin();

    private final int[] inks;
    private final List<byte[]> images = new ArrayList<byte[]>();
    private final List<byte[]> frames = new ArrayList<byte[]>();
    private final List<int[]> animations = new ArrayList<int[]>();
    private final List<int[]> chars = new ArrayList<int[]>();
    private int lineHeight;
    private int lineGap;

    /**
     * A sheet with one palette per ink: colour 0 transparent, colour 1 the ink (0xRRGGBB, made
     * opaque).
     */
    public SpriteWriter(int... inks) {
        this.inks = inks.clone();
    }

    /** Adds a blank frame of the given size drawn from its top left corner; returns its index. */
    public int frame(int width, int height) {
        return frame(width, height, 0, 0);
    }

    /** Adds a blank frame whose top left corner is offsetX, offsetY from where it is drawn. */
    public int frame(int width, int height, int offsetX, int offsetY) {
        return frame(width, height, offsetX, offsetY, 0);
    }

    /**
     * As frame(width, height, offsetX, offsetY), in frame group group (a SkinSprite's sets), with
     * the frame's points (x, y pairs).
     */
    public int frame(int width, int height, int offsetX, int offsetY, int group, int... points) {
        Bytes image = new Bytes();
        image.u16(width).u16(height).u8(0).u8(1);
        images.add(image.toByteArray());
        return addFrame(images.size() - 1, offsetX, offsetY, group, points);
    }

    /** Adds an animation of frame, duration pairs (durations in game frames, 1 to 255). */
    public int animation(int... frameDurationPairs) {
        animations.add(frameDurationPairs.clone());
        return animations.size() - 1;
    }

    public byte[] toBytes() {
        Bytes out = new Bytes();
        out.u8(inks.length).u8(2);
        for (int ink : inks) {
            out.u32(0).u32(0xff000000 | ink);
        }
        out.u16(images.size());
        for (byte[] image : images) {
            out.write(image, 0, image.length);
        }
        out.u16(frames.size());
        for (byte[] frame : frames) {
            out.write(frame, 0, frame.length);
        }
        out.u16(animations.size());
        for (int[] steps : animations) {
            out.u16(steps.length / 2);
            for (int i = 0; i + 1 < steps.length; i += 2) {
                out.u16(steps[i]).u8(steps[i + 1]);
            }
        }
        out.u16(chars.size());
        for (int[] pair : chars) {
            out.u16(pair[0]).u16(pair[1]);
        }
        out.u8(lineHeight).u8(lineGap);
        return out.toByteArray();
    }

    /**
     * A font from a java.awt font: one frame per char of chars that the font can show (the glyph
     * as a 1-bit image, its advance wide and ascent + descent high), lines gap pixels apart, one
     * palette per ink. Anti-aliasing is off, so the pixels are the font's own.
     */
    public static byte[] font(Font font, String chars, int gap, int... inks) {
        SpriteWriter out = new SpriteWriter(inks);
        FontMetrics metrics = metrics(font);
        int height = metrics.getAscent() + metrics.getDescent();
        out.lineHeight = height;
        out.lineGap = gap;
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            int width = metrics.charWidth(c);
            if (!font.canDisplay(c) || width <= 0) {
                continue;
            }
            BufferedImage glyph = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = glyph.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(java.awt.Color.WHITE);
            g.drawString(String.valueOf(c), 0, metrics.getAscent());
            g.dispose();
            Bytes image = new Bytes();
            image.u16(width).u16(height).u8(1);
            int stride = (width + 7) / 8;
            for (int y = 0; y < height; y++) {
                byte[] row = new byte[stride];
                for (int x = 0; x < width; x++) {
                    if ((glyph.getRGB(x, y) >>> 24) >= 0x80) {
                        row[x >> 3] |= 0x80 >> (x & 7);
                    }
                }
                image.write(row, 0, stride);
            }
            out.images.add(image.toByteArray());
            int frame = out.addFrame(out.images.size() - 1, 0, 0, 0);
            out.chars.add(new int[] {c, frame});
        }
        return out.toBytes();
    }

    /**
     * The char width table for chars of font: entry c is the advance of char c (0 for chars the
     * font lacks or that are not in chars), up to the highest char.
     */
    public static short[] charWidths(Font font, String chars) {
        FontMetrics metrics = metrics(font);
        int max = 0;
        for (int i = 0; i < chars.length(); i++) {
            max = Math.max(max, chars.charAt(i));
        }
        short[] widths = new short[max + 1];
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            if (font.canDisplay(c)) {
                widths[c] = (short) Math.max(0, metrics.charWidth(c));
            }
        }
        return widths;
    }

    /** A frame of image with its points (x, y pairs). */
    private int addFrame(int image, int offsetX, int offsetY, int group, int... points) {
        Bytes frame = new Bytes();
        frame.u16(image).u16(offsetX).u16(offsetY).u8(group).u8(points.length / 2);
        for (int point : points) {
            frame.u16(point);
        }
        frames.add(frame.toByteArray());

        return frames.size() - 1;
    }

    private static FontMetrics metrics(Font font) {
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scratch.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        FontMetrics metrics = g.getFontMetrics(font);
        g.dispose();
        return metrics;
    }

    private static String latin() {
        StringBuilder s = new StringBuilder();
        for (char c = 32; c < 127; c++) {
            s.append(c);
        }
        for (char c = 160; c < 256; c++) {
            s.append(c);
        }
        return s.toString();
    }

    /** Little-endian byte output. */
    private static final class Bytes extends ByteArrayOutputStream {
        Bytes u8(int value) {
            write(value);
            return this;
        }

        Bytes u16(int value) {
            write(value);
            write(value >> 8);
            return this;
        }

        Bytes u32(int value) {
            u16(value);
            return u16(value >> 16);
        }
    }
}
