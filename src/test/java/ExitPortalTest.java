import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The portal entry, Exit, and the record store "WWG" kept in files across a restart of the
 * emulator, as the README starts it (--rms file): one start does the portal, Autosave OFF, Exit
 * No and Exit Yes; the second start finds the setting in the store.
 */
public class ExitPortalTest {

    /** Emulator id: the stores go to target/emu-home/.microemulator/exit-portal. */
    private static final String ID = "exit-portal";

    @Test
    public void thePortalAndExitWorkAndASettingOutlivesARestart() throws Exception {
        // Config caches the stores' folder on its first use in the JVM: set user.home first.
        System.setProperty("user.home", new File("target/emu-home").getAbsolutePath());
        org.microemu.app.Config.setEmulatorID(ID);
        File store = new File(org.microemu.app.Config.getConfigPath(), "suite-null/WWG.rs");
        store.delete();

        final MIDlet first = Emu.start("--rms", "file", "--id", ID);
        Emu.toMainMenu(first);

        // The portal is the fourth entry while the stand-in reports connected; it shows the title.
        choose(first, 3);
        Emu.waitFor("the portal screen", 5000, Emu.state(17));
        Thread.sleep(300);
        BufferedImage portal = Emu.screen(first);
        Emu.save(portal, "target/screens/portal.png");
        assertTrue("the title text", white(portal, 100, 100, 220, 120) > 20);
        Emu.press(first, Emu.SOFT_RIGHT);
        Emu.waitFor("back in the main menu", 5000, Emu.state(4));

        // After the ending (script op 151 sets gameCompleted; no level script reaches it here) the
        // prompt 24 leads with 5 to the portal, and leaving it loads the main menu afresh.
        setField("gameCompleted", Boolean.TRUE);
        GameScreen.requestState(24);
        Emu.waitFor("the portal prompt", 5000, Emu.state(24));
        Emu.press(first, Emu.KEY_5);
        Emu.waitFor("the portal screen", 5000, Emu.state(17));
        Emu.press(first, Emu.SOFT_RIGHT);
        Emu.waitFor("the loading", 5000, Emu.state(18));
        Emu.pressUntil(first, 4, 10000);
        assertFalse(((Boolean) field("gameCompleted")).booleanValue());

        // Options (hovering Autosave, as Delete is greyed with no save), Autosave, OFF (above the
        // hovered ON): written to record 1 byte 8.
        choose(first, 2);
        Emu.waitFor("the options", 5000, Emu.state(7));
        Thread.sleep(500);
        Emu.press(first, Emu.FIRE);
        Emu.waitFor("the autosave menu", 5000, Emu.state(9));
        Thread.sleep(500);
        press(first, Emu.UP);
        Emu.press(first, Emu.FIRE);
        Emu.waitFor("back in the options", 5000, Emu.state(7));
        Emu.press(first, Emu.SOFT_RIGHT);
        Emu.waitFor("back in the main menu", 5000, Emu.state(4));

        // Exit (the last entry, reached upwards) asks; No, the first choice, returns to the menu.
        choose(first, -1);
        question();
        Emu.save(Emu.screen(first), "target/screens/exit-question.png");
        Emu.press(first, Emu.FIRE);
        idle(first);
        assertTrue("still running", MIDletBridge.getCurrentMIDlet() == first);

        // Exit again (the hover stayed on it), Yes: the MIDlet is destroyed (the emulator's
        // launcher takes its place) and the game loop has stopped.
        Emu.press(first, Emu.FIRE);
        question();
        press(first, Emu.DOWN);
        Emu.press(first, Emu.FIRE);
        Emu.waitFor("the MIDlet ended", 5000, new Emu.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != first;
            }
        });
        int frames = GameBase.frameCounter;
        Thread.sleep(300);
        assertEquals(frames, GameBase.frameCounter);
        assertTrue(store.exists());

        // The second start reads record 1 from the file: the game takes autosave OFF from it (the
        // first start's value is set back in this JVM first), and the record still holds it.
        setField("autoSaveEnabled", Boolean.TRUE);
        MIDlet second = Emu.start("--rms", "file", "--id", ID);
        try {
            assertFalse(second == first);
            Emu.waitFor("autosave OFF read back", 10000, new Emu.Condition() {
                public boolean holds() throws Exception {
                    return !((Boolean) field("autoSaveEnabled")).booleanValue();
                }
            });
            assertEquals(0, autosaveByte());
        } finally {
            Emu.stop(second);
        }
    }

    /** Byte 8 (autosave) of record 1 in the running emulator's store "WWG". */
    private static int autosaveByte() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("WWG", false);
        try {
            return rs.getRecord(1)[8];
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Waits until the main menu is idle: its entries have scrolled in (subState 0). */
    private static void idle(MIDlet midlet) throws Exception {
        Emu.waitFor("the idle menu", 5000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return GameScreen.currentState == 4 && !dialog() && ((Integer) field("subState")).intValue() == 0;
            }
        });
    }

    /** Waits until the Exit question has opened. */
    private static void question() throws Exception {
        Emu.waitFor("the exit question", 5000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return dialog();
            }
        });
        Thread.sleep(500);
    }

    /** True while a dialog (here the Exit question) is open. */
    private static boolean dialog() throws Exception {
        return ((Boolean) field("dialogShown")).booleanValue();
    }

    private static Object field(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setField(String name, Object value) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Moves the hover by steps (down, or up when negative) from the first entry and confirms. */
    private static void choose(MIDlet midlet, int steps) throws Exception {
        idle(midlet);
        for (int i = 0; i < Math.abs(steps); i++) {
            press(midlet, steps > 0 ? Emu.DOWN : Emu.UP);
        }
        Emu.press(midlet, Emu.FIRE);
    }

    /** Presses a key and gives the game a few frames to take it. */
    private static void press(MIDlet midlet, int key) throws InterruptedException {
        Emu.press(midlet, key);
        Thread.sleep(200);
    }

    private static int white(BufferedImage screen, int x0, int y0, int x1, int y1) {
        int count = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if ((screen.getRGB(x, y) & 0xffffff) == 0xffffff) {
                    count++;
                }
            }
        }
        return count;
    }
}
