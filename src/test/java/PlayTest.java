import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Play, the pause menu's way back, Continue and New game through one start of the emulator (the
 * record stores in memory, so "WWG" starts empty): level 0 of GameData loads through the loading
 * screen into play, the autosave writes the save, Continue resumes it, New game asks and resets.
 */
public class PlayTest {

    /** Colours of GameData: the floor tile, the wall tile, the hero's sheet ("/8"), the tip. */
    private static final int FLOOR = 0x4a7a30, WALL = 0x707070, HERO = 0xc0c0c0, TEXT = 0xffffff;

    @Test
    public void playSaveContinueAndNewGame() throws Exception {
        final MIDlet midlet = Emu.start();
        try {
            toMainMenu(midlet);
            assertEquals("Play, with no save", 150, menuItems()[0]);
            Emu.press(midlet, Emu.FIRE);
            Emu.waitFor("the loading screen", 5000, Emu.state(18));
            Emu.waitFor("the loaded level", 15000, new Emu.Condition() {
                public boolean holds() throws Exception {
                    return (Emu.screen(midlet).getRGB(310, 232) & 0xffffff) == 0xff0000;
                }
            });
            BufferedImage loading = Emu.screen(midlet);
            Emu.save(loading, "target/screens/loading.png");
            assertTrue("the tip", count(loading, 40, 50, 280, 150, TEXT) > 100);
            enterLevel(midlet);
            BufferedImage level = Emu.screen(midlet);
            Emu.save(level, "target/screens/level0.png");
            assertEquals(FLOOR, level.getRGB(160, 60) & 0xffffff);
            assertEquals(WALL, level.getRGB(10, 100) & 0xffffff);
            assertEquals("the player at 100, 100", HERO, level.getRGB(100, 90) & 0xffffff);
            Emu.hold(midlet, Emu.RIGHT, 500);
            int x = GameScreen.player.posX >> 8;
            assertTrue("moved right: " + x, x > 110);
            BufferedImage moved = Emu.screen(midlet);
            assertEquals(FLOOR, moved.getRGB(94, 90) & 0xffffff);
            assertEquals(HERO, moved.getRGB(x - (GameScreen.cameraX >> 8), 90) & 0xffffff);

            // The autosave after a minute of play (the play clock is set a frame short of it)
            // writes the level in record 1 and the level's state in record 2, once the level's
            // scene has ended.
            Emu.waitFor("the level's scene", 10000, GameScreen::isScriptDone);
            GameScreen.tickCount = 60 * Callback.FRAME_RATE - 1;
            Emu.waitFor("the save", 3000, new Emu.Condition() {
                public boolean holds() throws Exception {
                    return records() == 2;
                }
            });
            assertEquals(0, record1()[11]);
            assertEquals(1, record1()[46]);

            // Continue is offered in the main menu and resumes where the save was made.
            toMenuFromPause(midlet);
            assertEquals("Continue", 54, menuItems()[0]);
            Emu.press(midlet, Emu.FIRE);
            enterLevel(midlet);
            assertEquals(x, GameScreen.player.posX >> 8);

            // New game over a save asks (dialog 20): No (the first choice) keeps the save, Yes
            // resets it and starts level 0 afresh.
            toMenuFromPause(midlet);
            press(midlet, Emu.DOWN);
            Emu.press(midlet, Emu.FIRE);
            question();
            Emu.press(midlet, Emu.FIRE);
            idle();
            assertEquals(0, record1()[11]);
            Emu.press(midlet, Emu.FIRE);
            question();
            press(midlet, Emu.UP);
            Emu.press(midlet, Emu.FIRE);
            Emu.waitFor("the loading screen", 5000, Emu.state(18));
            assertEquals(-1, record1()[11]);
            assertEquals(0, record1()[46]);
            enterLevel(midlet);
            assertEquals(100, GameScreen.player.posX >> 8);
        } finally {
            Emu.stop(midlet);
        }
    }

    private static void toMainMenu(final MIDlet midlet) throws Exception {
        Emu.toMainMenu(midlet);
        idle();
    }

    /** Presses 5 until the loading screen hands over to play. */
    private static void enterLevel(MIDlet midlet) throws Exception {
        Emu.pressUntil(midlet, 19, 20000);
        Thread.sleep(500);
    }

    /** The pause menu (left soft key), its main menu entry above the last, Yes, the loading. */
    private static void toMenuFromPause(MIDlet midlet) throws Exception {
        Emu.press(midlet, Emu.SOFT_LEFT);
        Emu.waitFor("the pause menu", 5000, Emu.state(5));
        Thread.sleep(300);
        press(midlet, Emu.UP);
        press(midlet, Emu.UP);
        Emu.press(midlet, Emu.FIRE);
        question();
        press(midlet, Emu.UP);
        Emu.press(midlet, Emu.FIRE);
        Emu.waitFor("the loading screen", 5000, Emu.state(18));
        Emu.pressUntil(midlet, 4, 10000);
        idle();
    }

    /** Waits until the main menu has scrolled its entries in and no question is open. */
    private static void idle() throws Exception {
        Emu.waitFor("the idle menu", 5000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return GameScreen.currentState == 4 && !((Boolean) field("dialogShown")).booleanValue()
                        && ((Integer) field("subState")).intValue() == 0;
            }
        });
    }

    /** Waits until a question has opened. */
    private static void question() throws Exception {
        Emu.waitFor("the question", 5000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) field("dialogShown")).booleanValue();
            }
        });
        Thread.sleep(500);
    }

    /** Presses a key and gives the game a few frames to take it. */
    private static void press(MIDlet midlet, int key) throws InterruptedException {
        Emu.press(midlet, key);
        Thread.sleep(200);
    }

    private static short[] menuItems() throws Exception {
        return (short[]) field("menuItems");
    }

    private static Object field(String name) throws Exception {
        return Emu.field(name);
    }

    private static int records() throws Exception {
        RecordStore store = RecordStore.openRecordStore("WWG", false);
        try {
            return store.getNumRecords();
        } finally {
            store.closeRecordStore();
        }
    }

    private static byte[] record1() throws Exception {
        RecordStore store = RecordStore.openRecordStore("WWG", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    private static int count(BufferedImage screen, int x0, int y0, int x1, int y1, int colour) {
        int count = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if ((screen.getRGB(x, y) & 0xffffff) == colour) {
                    count++;
                }
            }
        }
        return count;
    }
}
