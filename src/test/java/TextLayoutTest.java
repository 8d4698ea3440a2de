import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

/**
 * A font built from a font of this machine: text measured, wrapped the way the dialogs wrap it
 * and drawn as a centred block, checked against the same text drawn by java.awt.
 */
public class TextLayoutTest {

    static final Font AWT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    static final int GAP = 3;

    static TextRenderer font;
    static FontMetrics metrics;

    @BeforeClass
    public static void load() {
        if (DeviceFactory.getDevice() == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--device", "device320x240/device.xml"});
        }
        font = new TextRenderer();
        font.load(SpriteWriter.font(AWT, SpriteWriter.LATIN, GAP, 0xffffff, 0xffff00), 0);
        font.setCharWidths(SpriteWriter.charWidths(AWT, SpriteWriter.LATIN));
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        metrics = scratch.createGraphics().getFontMetrics(AWT);
    }

    @Test
    public void dialogTextIsWrappedToTheBoxAndDrawnCentred() {
        String text = "The shop is closed for today. Come back tomorrow, when the new stock has arrived!";
        int maxWidth = Callback.SCREEN_WIDTH - 40;
        short[] lines = GameScreen.measureText(font, text, maxWidth);   // as openDialog wraps

        // Lines break at spaces, each as wide as java.awt measures it and no wider than the box,
        // and the next word would not have fitted.
        int count = lines[0];
        assertTrue(count >= 2);
        String[] parts = new String[count];
        int start = 0;
        for (int k = 0; k < count; k++) {
            int next = lines[1 + 2 * k];
            parts[k] = text.substring(start, next).trim();
            assertEquals(metrics.stringWidth(parts[k]), lines[2 + 2 * k]);
            assertTrue(lines[2 + 2 * k] <= maxWidth);
            if (k + 1 < count) {
                assertEquals(' ', text.charAt(next - 1));
                String nextWord = text.substring(next).split(" ")[0];
                assertTrue(metrics.stringWidth(parts[k] + " " + nextWord) > maxWidth);
            }
            start = next;
        }
        assertEquals(text.length(), start);

        // As the dialog draws it: all lines, centred on 160, 120.
        Image image = Image.createImage(320, 240);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        font.drawLines(g, text, lines, 160, 120, 0, lines[0], Graphics.HCENTER | Graphics.VCENTER);

        int step = metrics.getAscent() + metrics.getDescent() + GAP;
        assertEquals(step, TextRenderer.lineHeight());
        BufferedImage expected = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D awt = expected.createGraphics();
        awt.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        awt.setFont(AWT);
        awt.setColor(java.awt.Color.WHITE);
        int top = 120 - (count * step - GAP) / 2;
        for (int k = 0; k < count; k++) {
            awt.drawString(parts[k], 160 - metrics.stringWidth(parts[k]) / 2, top + k * step + metrics.getAscent());
        }
        assertSamePixels(expected, image);
    }

    @Test
    public void wrapBreaksOnlyWhereAllowed() {
        int a = metrics.charWidth('a');
        // measureText keeps a space before punctuation from breaking the line, so the line
        // breaks before "aaa", not before "?"; '\n' always ends a line; a word too long for a
        // line is cut.
        int max = metrics.stringWidth("a aaa ?") - 1;
        int fit = max / a;
        String word = "aaaaaaaaaaaaaaaaaaaa".substring(0, fit + 2);
        short[] lines = GameScreen.measureText(font, "a aaa ?\n" + word, max);
        assertEquals(4, lines[0]);
        assertEquals(2, lines[1]);
        assertEquals(a, lines[2]);
        assertEquals(8, lines[3]);
        assertEquals(metrics.stringWidth("aaa ?"), lines[4]);
        assertEquals(8 + fit, lines[5]);
        assertEquals(fit * a, lines[6]);
        assertEquals(8 + fit + 2, lines[7]);
        assertEquals(2 * a, lines[8]);


        // A colour mark takes no room and switches the palette for what follows it.
        font.measure("a\\1a");
        assertEquals(2 * a, TextRenderer.lastWidth);
        Image image = blank();
        font.setPalette(0);
        font.drawText(image.getGraphics(), "a\\1a", 0, 0, 0);
        font.setPalette(0);
        BufferedImage drawn = pixels(image);
        assertEquals(0xffffff, inkIn(drawn, 0, a));
        assertEquals(0xffff00, inkIn(drawn, a, 2 * a));
    }

    @Test
    public void typedOutPageShowsOnlyItsFirstChars() {
        String text = "one two three four";
        short[] lines = font.wrapText(text, metrics.stringWidth("one two"), 0);
        assertEquals(3, lines[0]);
        // Page from line 1 ("three"), 3 chars shown: only "thr" of it, placed where all of "three"
        // would be.
        Image shown = blank();
        font.drawLines(shown.getGraphics(), text, lines, 10, 10, 1, 2, 0, 3);
        Image whole = blank();
        font.drawText(whole.getGraphics(), "thr", 10, 10, 0);
        assertSamePixels(pixels(whole), shown);
    }

    /** The colour of the inked pixels between columns from and to (all of one colour). */
    private static int inkIn(BufferedImage image, int from, int to) {
        int colour = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = from; x < to; x++) {
                int rgb = image.getRGB(x, y) & 0xffffff;
                if (rgb != 0) {
                    assertTrue(colour == 0 || colour == rgb);
                    colour = rgb;
                }
            }
        }
        return colour;
    }

    private static Image blank() {
        Image image = Image.createImage(200, 60);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 200, 60);
        return image;
    }

    static BufferedImage pixels(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, argb, 0, w);
        return out;
    }

    static void assertSamePixels(BufferedImage expected, Image actual) {
        BufferedImage got = pixels(actual);
        int inked = 0;
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                boolean want = (expected.getRGB(x, y) & 0xffffff) != 0;
                boolean have = (got.getRGB(x, y) & 0xffffff) != 0;
                assertEquals("pixel " + x + "," + y, want, have);
                inked += want ? 1 : 0;
            }
        }
        assertTrue(inked > 0);
    }
}
