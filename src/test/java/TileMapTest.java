import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

/**
 * The tile map of a level built from a small map pack (MapWriter) by GameScreen's own loading
 * step, read through GameScreen's tile helpers, and drawn by Layer inside MicroEmulator.
 */
public class TileMapTest {

    static final int COLS = 5;
    static final int ROWS = 4;
    static final int PAPER = 0xFF204080;
    static final int INK = 0xFFE0C000;

    @BeforeClass
    public static void startDevice() {
        if (DeviceFactory.getDevice() == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--device", "device320x240/device.xml"});
        }
    }

    /** Cell values 0..19 in a scrambled order, with one empty cell. */
    static byte[] cells() {
        byte[] cells = new byte[COLS * ROWS];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = (byte) (i * 7 % 20);
        }
        cells[1 * COLS + 2] = (byte) 0xFF;
        return cells;
    }

    /** Whether the tileset inks pixel x (0..19) of tile t: the left half when t is odd, the right half when bit 1 of t is set. */
    static boolean inked(int t, int x) {
        return x < 10 ? (t & 1) != 0 : (t & 2) != 0;
    }

    static TextRenderer tileset() {
        boolean[][] ink = new boolean[40][320];
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 320; x++) {
                ink[y][x] = inked(y / 20 * 16 + x / 20, x % 20);
            }
        }
        TextRenderer sheet = new TextRenderer();
        sheet.load(MapWriter.tileset(320, 40, PAPER, INK, ink, 1), 0);
        return sheet;
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void levelMapAnswersTheTilesAndAttributesOfItsCells() throws Exception {
        byte[] attributes = new byte[256];
        for (int t = 0; t < 20; t++) {
            // The low nibble is what the blocked test reads: tiles 0, 3, 6, ... are free.
            attributes[t] = (byte) (t << 4 | (t % 3 == 0 ? 0 : 2));
        }
        File file = new File(new File(TileMapTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "20");
        FileOutputStream out = new FileOutputStream(file);
        out.write(MapWriter.pack(COLS, ROWS, cells(), attributes));
        out.close();
        try {
            // Step 8 of loading a level (mode 19) builds layer 0 from the level's map pack.
            set("level", Integer.valueOf(0));
            set("mode", Integer.valueOf(19));
            set("subStep", Integer.valueOf(8));
            set("subStepMax", Integer.valueOf(53));
            set("hudSprites", new TextRenderer[6]);
            GameScreen.tileSheets = new TextRenderer[] {tileset(), null, null};
            Method step = GameScreen.class.getDeclaredMethod("updateScene", int.class);
            step.setAccessible(true);
            step.invoke(null, Integer.valueOf(2));
        } finally {
            file.delete();
        }

        byte[] cells = cells();
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                int tile = cells[row * COLS + col] & 0xFF;
                assertEquals(tile, GameScreen.tileAt(0, col, row));
                assertEquals("cell " + col + "," + row, tile == 0xFF ? 0x08 : attributes[tile] & 0xFF,
                        GameScreen.tileValueAt(col, row));
                assertEquals("cell " + col + "," + row + " blocked", tile == 0xFF || tile % 3 != 0,
                        Actor.isBlockedAt((col * 20 + 19) << 8, (row * 20) << 8));
            }
        }
        assertEquals("outside the map", 0xFE, GameScreen.tileValueAt(COLS, 0));
        assertEquals(0xFE, GameScreen.tileValueAt(0, ROWS));

    }

    @Test
    public void theLayerShowsTheScrolledWindowOfTheMap() {
        Layer.setBounds(40, 40, 20, 20);
        Layer.createLayer(0, MapWriter.header(COLS, ROWS), cells(), null, tileset(), 0, 16, 0, 0);
        // The window runs 10 px past the right and bottom edges of the 100 by 80 px map.
        Layer.scrollTo(0, 70, 50);
        Layer.refresh(0);
        Image screen = Image.createImage(50, 50);
        Graphics g = screen.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 50, 50);
        Layer.drawLayers(g, 0);
        int[] rgb = new int[50 * 50];
        screen.getRGB(rgb, 0, 50, 0, 0, 50, 50);
        byte[] cells = cells();
        for (int y = 0; y < 50; y++) {
            for (int x = 0; x < 50; x++) {
                int expected;
                int mapX = x + 70;
                int mapY = y + 50;
                if (x >= 40 || y >= 40) {
                    expected = 0xFF123456;
                } else if (mapX >= COLS * 20 || mapY >= ROWS * 20 || cells[mapY / 20 * COLS + mapX / 20] == -1) {
                    expected = 0xFF000000;
                } else {
                    expected = inked(cells[mapY / 20 * COLS + mapX / 20], mapX % 20) ? INK : PAPER;
                }
                assertEquals("pixel " + x + "," + y, Integer.toHexString(expected), Integer.toHexString(rgb[y * 50 + x]));
            }
        }
    }
}
