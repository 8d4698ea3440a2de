import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/**
 * The start as a player sees it: logo, loading, the sound question answered with 5, the title,
 * 5 again, and the main menu with its entries on their arc.
 */
public class BootTest {

    /** Text colours of the menu font (GameData): palette 0 an entry, palette 1 the hovered one. */
    private static final int ENTRY = 0xffffff, HOVERED = 0xffe040;

    /** Colour of the interface sheet "/9" entry 1, whose frame 6 is the OK soft key. */
    private static final int SOFT_KEY = 0xa06020;

    /** Angle in degrees of the first entry once the arc has scrolled in (scrollPos -6656 >> 8). */
    private static final int FIRST_ANGLE = -26;

    @Test
    public void theStartReachesTheMainMenuWithItsEntriesOnTheArc() throws Exception {
        final MIDlet midlet = Emu.start();
        try {
            Emu.waitFor("the logo", 5000, Emu.state(1));
            Emu.waitFor("the loading", 5000, Emu.state(18));
            Emu.waitFor("the sound question", 30000, Emu.state(2));
            Emu.press(midlet, Emu.KEY_5);
            Emu.waitFor("the title", 5000, Emu.state(3));
            // The title takes the key once its intro has played and the prompt blinks.
            Emu.pressUntil(midlet, 4, 15000);
            // The menu is idle once its entries have scrolled in: the OK soft key shows then.
            Emu.waitFor("the OK soft key", 5000, new Emu.Condition() {
                public boolean holds() throws Exception {
                    return (Emu.screen(midlet).getRGB(10, 232) & 0xffffff) == SOFT_KEY;
                }
            });
            BufferedImage screen = Emu.screen(midlet);
            Emu.save(screen, "target/screens/main-menu.png");
            assertTrue("the hovered first entry", textAt(screen, 0, HOVERED) > 20);
            assertTrue("the second entry", textAt(screen, 1, ENTRY) > 20);
            assertTrue("the third entry", textAt(screen, 2, ENTRY) > 20);
            assertTrue("only the first entry is hovered", textAt(screen, 0, ENTRY) + textAt(screen, 1, HOVERED) == 0);
        } finally {
            Emu.stop(midlet);
        }
    }

    /**
     * Pixels of colour in the text of entry i: drawn right-aligned at its point of the arc
     * around (180, 120), radius 130, the entries 16 degrees apart.
     */
    private static int textAt(BufferedImage screen, int i, int colour) {
        int x = GameScreen.scaleX(180, FIRST_ANGLE + 16 * i, 130);
        int y = GameScreen.scaleY(120, FIRST_ANGLE + 16 * i, 130);
        int count = 0;
        for (int py = y - 8; py <= y + 8; py++) {
            for (int px = x - 80; px < Math.min(x + 2, 320); px++) {
                if ((screen.getRGB(px, py) & 0xffffff) == colour) {
                    count++;
                }
            }
        }
        return count;
    }
}
