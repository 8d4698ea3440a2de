import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

/**
 * An animation played by a Layer over a small sheet, frame by frame as the game loop drives it:
 * update() during the frame, Layer.tickLayers() at its end.
 */
public class LayerTest {

    static TextRenderer sheet;

    @BeforeClass
    public static void loadSheet() {
        if (DeviceFactory.getDevice() == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--device", "device320x240/device.xml"});
        }
        // Frames of widths 2, 4 and 6 (all 3 high), told apart by how far they reach.
        SpriteWriter writer = new SpriteWriter(0xff0000);
        writer.frame(2, 3);
        writer.frame(4, 3);
        writer.frame(6, 3);
        writer.animation(0, 2, 1, 3, 2, 1);   // frame 0 for 2 frames, 1 for 3, 2 for 1
        sheet = new TextRenderer();
        sheet.load(writer.toBytes(), 0);
    }

    @Test
    public void animationPlaysOnceToItsEndAndStaysThere() {
        Image screen = Image.createImage(40, 20);
        GameBase.graphics = screen.getGraphics();
        Layer layer = new Layer(sheet, 10, 5);
        layer.setAnimation(0, 1);

        int[] expected = {0, 0, 1, 1, 1, 2, 2, 2};
        for (int frame = 0; frame < expected.length; frame++) {
            assertEquals("frame " + frame, expected[frame], layer.getFrame());
            assertEquals(frame >= 6, layer.isDone());
            GameBase.graphics.setColor(0);
            GameBase.graphics.fillRect(0, 0, 40, 20);
            layer.paint();
            assertEquals(2 + 2 * expected[frame], drawnWidth(screen, 10, 6));
            layer.update();
            layer.update();   // a second update in the same game frame does nothing
            Layer.tickLayers();
        }
        // Setting the same animation again does not restart it; play with restart does.
        layer.setAnimation(0, 1);
        assertTrue(layer.isDone());
        layer.play(0, 1, true);
        assertFalse(layer.isDone());
        assertEquals(0, layer.currentFrame());
    }

    @Test
    public void loopsStartTheAnimationOver() {
        Layer layer = new Layer(sheet, 0, 0);
        layer.setAnimation(0, -1);
        layer.advance(6);
        assertEquals(0, layer.currentFrame());
        assertFalse(layer.isDone());
        // Two loops: after the first it starts over, after the second it is done.
        layer.setAnimation(0, 2);
        layer.advance(6);
        assertEquals(0, layer.currentFrame());
        layer.advance(5);
        assertFalse(layer.isDone());
        layer.advance(1);
        assertTrue(layer.isDone());
        assertEquals(2, layer.currentFrame());
    }

    /** How many red pixels run to the right from x, y. */
    private static int drawnWidth(Image image, int x, int y) {
        int[] row = new int[image.getWidth()];
        image.getRGB(row, 0, row.length, 0, y, row.length, 1);
        int width = 0;
        while ((row[x + width] & 0xffffff) == 0xff0000) {
            width++;
        }
        return width;
    }
}
