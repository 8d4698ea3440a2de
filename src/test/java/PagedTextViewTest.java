import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PagedTextView scrolling a wrapped text of the font: after each scroll the rows stand where the
 * scroll offset puts them, as the font draws them.
 */
public class PagedTextViewTest {

    static final int X = 60;
    static final int WIDTH = 200;

    static TextRenderer font;

    @BeforeClass
    public static void loadFont() {
        TextLayoutTest.load();
        font = TextLayoutTest.font;
    }

    @Test
    public void rowsScrollUpThroughTheView() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 8; i++) {
            text.append("Row after row of help text moves up through the box. ");
        }
        String s = text.toString().trim();
        short[] lines = font.wrapText(s, WIDTH, 0);
        assertTrue(lines[0] >= 10);

        // A view of 5 rows and 10 pixels, and one of 5 rows and 6 pixels: each takes 6 rows.
        for (int height : new int[] {100, 96}) {
            PagedTextView view = new PagedTextView();
            view.init(s, X, 0, 0, WIDTH, height, font, true, false);
            int offset = 0;
            // 1 pixel a step, past the point where the ring of 7 row slots is reused; at 18 * 9
            // + 1 seven rows show, the top one by a few pixels.
            for (int target : new int[] {18 * 3 + 5, 18 * 9 + 1, 18 * 9 + 7}) {
                while (offset < target) {
                    view.scroll(1);
                    offset++;
                }
                Image screen = Image.createImage(320, 240);
                Graphics g = screen.getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                view.paint(g);

                // Text row k has its top at 50 + height + 18 k - offset; the view shows
                // y 50 to 49 + height.
                Image expected = Image.createImage(320, 240);
                Graphics e = expected.getGraphics();
                e.setColor(0);
                e.fillRect(0, 0, 320, 240);
                e.setClip(X, 50, WIDTH, height);
                for (int k = 0; k < lines[0]; k++) {
                    font.drawLines(e, s, lines, X + WIDTH / 2, 50 + height + 18 * k - offset, k, 1,
                            Graphics.HCENTER | Graphics.TOP);
                }
                BufferedImage want = TextLayoutTest.pixels(expected);
                TextLayoutTest.assertSamePixels(want, screen);
            }
        }
    }
}
