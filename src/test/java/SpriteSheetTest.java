import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

/**
 * A small blank sheet loaded from bytes: where its frames land (offsets, mirroring), their
 * colours (palettes), the frame edits loadSprite makes, and a SkinSprite's skin sets.
 */
public class SpriteSheetTest {

    static final int RED = 0xff0000;
    static final int GREEN = 0x00ff00;

    @BeforeClass
    public static void startDevice() {
        if (DeviceFactory.getDevice() == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--device", "device320x240/device.xml"});
        }
    }

    @Test
    public void framesAreDrawnAtTheirOffsetMirroredAndInThePalette() {
        SpriteWriter writer = new SpriteWriter(RED, GREEN);
        writer.frame(8, 6);
        writer.frame(5, 3, 2, -1);
        TextRenderer sheet = new TextRenderer();
        sheet.load(writer.toBytes(), 0);
        assertEquals(2, sheet.frameCount);

        // Frame 1 (5 x 3, offset 2, -1) at 20, 20 covers x 22..26, y 19..21.
        Image image = blank();
        sheet.drawFrame(image.getGraphics(), 1, 20, 20, 0);
        assertRect(image, 22, 19, 5, 3, RED);

        // Mirrored left to right it lies on the other side of x: 20 - 2 - 5 = 13 .. 17; flipped
        // upside down as well, on the other side of y: 20 + 1 - 3 = 18 .. 20.
        image = blank();
        sheet.drawFrame(image.getGraphics(), 1, 20, 20, 3);
        assertRect(image, 13, 18, 5, 3, RED);
        int[] bounds = new int[4];
        sheet.computeBounds(bounds, 1, 20, 20, 3);
        assertEquals(13, bounds[0]);
        assertEquals(18, bounds[1]);
        assertEquals(18, bounds[2]);
        assertEquals(21, bounds[3]);

        // Palette 1 is green; setColor changes a palette's ink (as applyFontColor does).
        image = blank();
        sheet.setPalette(1);
        sheet.drawFrame(image.getGraphics(), 0, 5, 5, 0);
        assertRect(image, 5, 5, 8, 6, GREEN);
        sheet.setColor(1, 0x0000ff);
        sheet.drawFrame(image.getGraphics(), 0, 5, 5, 0);
        assertRect(image, 5, 5, 8, 6, 0x0000ff);
    }

    @Test
    public void frameEditsOfTheLoaderChangeWhatAFrameShows() {
        SpriteWriter writer = new SpriteWriter(RED);
        writer.frame(8, 6);
        writer.frame(3, 2);
        TextRenderer sheet = new TextRenderer();
        sheet.load(writer.toBytes(), 0);

        // linkFrames(0, 1): frame 1 shows frame 0's image.
        sheet.linkFrames(0, 1);
        Image image = blank();
        sheet.drawFrame(image.getGraphics(), 1, 5, 5, 0);
        assertRect(image, 5, 5, 8, 6, RED);

        // setFrame(1, 1, -1, -1) gives it back image 1 at its own size; finish builds the images.
        sheet.setFrame(1, 1, -1, -1);
        sheet.finish();
        image = blank();
        sheet.drawFrame(image.getGraphics(), 1, 5, 5, 0);
        assertRect(image, 5, 5, 3, 2, RED);

        // setPaletteAlpha(0, alpha) makes the palette see-through: red over black at alpha 127.
        sheet.setPaletteAlpha(0, 127);
        image = blank();
        sheet.drawFrame(image.getGraphics(), 0, 0, 0, 0);
        int half = rgb(image, 4, 3) >> 16;
        assertEquals(0x7f, half, 2);
    }

    @Test
    public void skinSpriteDrawsAGroupFromItsSelectedSkin() {
        // Frames 0, 1 in group 0 and 2, 3 in group 1; only group 1 has a skin loaded.
        SpriteWriter writer = new SpriteWriter(RED);
        writer.frame(4, 4, 0, 0, 0);
        writer.frame(4, 4, 0, 0, 0);
        writer.frame(4, 4, 0, 0, 1);
        writer.frame(6, 2, 0, 0, 1);
        SkinSprite hero = new SkinSprite();
        hero.load(writer.toBytes(), 0);
        SpriteWriter skinWriter = new SpriteWriter(GREEN, 0x0000ff);
        skinWriter.frame(2, 2);
        skinWriter.frame(7, 7);
        TextRenderer skin = new TextRenderer();
        skin.load(skinWriter.toBytes(), 0);

        // As applyHeroSkins sets it up.
        hero.skinSets = new TextRenderer[][] {new TextRenderer[1], new TextRenderer[] {skin}};
        hero.skinSetCount = 2;
        hero.skinSelection = new byte[2];
        hero.skinVariants = new byte[] {0, 1};
        hero.groupStarts = new int[] {0, 2, 4};
        assertEquals(0, hero.frameOffset(2));
        assertEquals(1, hero.frameOffset(3));

        // Frame 3 is the second frame of group 1: frame 1 of the skin, in the skin's palette 1.
        Image image = blank();
        hero.drawFrame(image.getGraphics(), 3, 10, 10, 0);
        assertRect(image, 10, 10, 7, 7, 0x0000ff);
        // Group 0 has no skin: its frames come from the sheet itself.
        image = blank();
        hero.drawFrame(image.getGraphics(), 1, 10, 10, 0);
        assertRect(image, 10, 10, 4, 4, RED);
    }

    static Image blank() {
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        return image;
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    /** The rectangle is colour and the pixels around it are black. */
    static void assertRect(Image image, int x, int y, int width, int height, int colour) {
        for (int j = y - 1; j <= y + height; j++) {
            for (int i = x - 1; i <= x + width; i++) {
                boolean inside = i >= x && i < x + width && j >= y && j < y + height;
                assertEquals("pixel " + i + "," + j, inside ? colour : 0, rgb(image, i, j));
            }
        }
    }
}
