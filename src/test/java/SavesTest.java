import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Saves in level 0 of GameData with the record stores in files, as the README starts the game:
 * an interruption in play, then the saves of a checkpoint, a scene and the autosave, the pause
 * menu's Exit, a restart of the emulator and Continue, then New game over the save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavesTest {

    /** Emulator id: the stores go to target/emu-home/.microemulator/saves. */
    private static final String ID = "saves";

    private static MIDlet midlet;

    @BeforeClass
    public static void play() throws Exception {
        // Config caches the stores' folder on its first use in the JVM: set user.home first.
        System.setProperty("user.home", new File("target/emu-home").getAbsolutePath());
        org.microemu.app.Config.setEmulatorID(ID);
        new File(org.microemu.app.Config.getConfigPath(), "suite-null/WWG.rs").delete();
        midlet = Emu.start("--rms", "file", "--id", ID);
        Emu.toMainMenu(midlet);
        Emu.play(midlet);
        Emu.waitFor("the level's scene", 10000, GameScreen::isScriptDone);
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stop(midlet);
    }

    @Test
    public void aAnInterruptionStopsTheSoundAndComesBackInThePauseMenu() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        for (int channel = 0; channel < 4; channel++) {
            assertFalse("channel " + channel, Layer.isActive(channel));
        }
        assertTrue(GameBase.paused);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Emu.waitFor("the pause menu", 3000, Emu.state(5));
        assertEquals("the pause menu's music: none", -1, GameScreen.currentTrack);
        assertFalse(Layer.isActive(0));
        Emu.press(midlet, Emu.SOFT_RIGHT);
        Emu.waitFor("play again", 3000, Emu.state(19));
    }

    @Test
    public void bSavesInPlayAreThereAfterARestartAndContinueResumesThem() throws Exception {
        // The coin, then the checkpoint at the character 301 (op 150): the money in record 1.
        at(930, 1000);
        Emu.hold(midlet, Emu.LEFT, 600);
        at(1025, 1080);
        Emu.press(midlet, Emu.FIRE);
        Emu.waitFor("the checkpoint", 8000, () -> readInt(record(1), 14) == 25);
        Emu.waitFor("play", 8000, () -> GameScreen.currentScreen == 0 && GameScreen.isScriptDone());

        // The mission of the character 300, whose scene saves (op 126) once it has ended.
        at(975, 1000);
        Emu.press(midlet, Emu.FIRE);
        Emu.waitFor("the scene's save", 5000, () -> records() == 2);
        assertEquals("level 0 saved", 1, record(1)[46]);

        // One target beaten, then the autosave at 950, 1040, out of the other's sight.
        Layer2 target = GameScreen.getSpriteAt(302);
        at(1075, 1000);
        Emu.waitFor("the target beaten", 5000, () -> {
            Emu.press(midlet, Emu.FIRE);
            Thread.sleep(300);
            return target.hasFlag(8);
        });
        at(950, 1040);
        byte[] before = record(2);
        GameScreen.tickCount = 60 * Callback.FRAME_RATE - 1;
        Emu.waitFor("the autosave", 3000, () -> !java.util.Arrays.equals(before, record(2)));
        byte[] saved = record(2);
        assertTrue("the player's entry: id 2 at 950, 1040", entry(saved, 2, 950, 1040));

        // Exit from the pause menu (the last entry) and Yes: the MIDlet ends.
        keys(Emu.SOFT_LEFT, Emu.UP, Emu.FIRE, Emu.UP, Emu.FIRE);
        final MIDlet first = midlet;
        Emu.waitFor("the MIDlet ended", 5000, () -> MIDletBridge.getCurrentMIDlet() != first);

        // The second start has only the files: what Continue gives back is cleared first.
        CountdownTimer.money = 0;
        midlet = Emu.start("--rms", "file", "--id", ID);
        Emu.toMainMenu(midlet);
        idle();
        assertEquals("Continue", 54, ((short[]) Emu.field("menuItems"))[0]);
        Emu.play(midlet);
        assertEquals(950 << 8, GameScreen.player.posX);
        assertEquals(1040 << 8, GameScreen.player.posY);
        assertEquals("the checkpoint's money", 25, CountdownTimer.money);
        assertTrue("the target beaten", GameScreen.getSpriteAt(302).hasFlag(8));
        Item mission = Item.findItem(350);
        assertEquals(1001, mission.state);
        assertEquals(1, mission.progressCount);
        assertEquals("in its slot", mission, GameScreen.entities[0]);
        // The other target is still the mission's: beating it ends the mission.
        Layer2 other = GameScreen.getSpriteAt(303);
        at(1075, 1080);
        Emu.waitFor("the mission ended", 8000, () -> {
            Emu.press(midlet, Emu.FIRE);
            Thread.sleep(300);
            return other.hasFlag(8) && mission.progressCount == 2;
        });
    }

    @Test
    public void cNewGameOverTheSaveResetsRecordOneOnly() throws Exception {
        byte[] level = record(2);
        keys(Emu.SOFT_LEFT, Emu.UP, Emu.UP, Emu.FIRE, Emu.UP, Emu.FIRE);
        Emu.pressUntil(midlet, 4, 20000);
        idle();
        keys(Emu.DOWN, Emu.FIRE);
        Emu.waitFor("the question", 3000, () -> (Boolean) Emu.field("dialogShown"));
        keys(Emu.UP, Emu.FIRE);
        Emu.waitFor("the loading screen", 5000, Emu.state(18));
        byte[] settings = record(1);
        assertEquals(153, settings.length);
        assertEquals("no level", -1, settings[11]);
        assertEquals("autosave on", 1, settings[8]);
        assertEquals("no money", 0, readInt(settings, 14));
        for (int i = 46; i < 54; i++) {
            assertEquals("level flag " + i, 0, settings[i]);
        }
        for (int i = 143; i < 153; i++) {
            assertEquals("index byte " + i, -1, settings[i]);
        }
        assertArrayEquals("the level's record kept", level, record(2));
        Emu.pressUntil(midlet, 19, 20000);
        assertEquals(0, CountdownTimer.money);
        assertEquals(100 << 8, GameScreen.player.posX);
    }

    /** Puts the player at a point of the map (pixels). */
    private static void at(int x, int y) throws InterruptedException {
        GameScreen.player.setPosition(x << 8, y << 8);
        Thread.sleep(500);
    }

    private static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            Emu.press(midlet, code);
            Thread.sleep(500);
        }
    }

    private static int records() throws Exception {
        try {
            RecordStore store = RecordStore.openRecordStore("WWG", false);
            int records = store.getNumRecords();
            store.closeRecordStore();
            return records;
        } catch (RuntimeException e) {
            // The game is writing the store's file: asked again on the next poll.
            return -1;
        }
    }

    private static byte[] record(int id) throws Exception {
        for (int tries = 0;; tries++) {
            try {
                RecordStore store = RecordStore.openRecordStore("WWG", false);
                byte[] record = store.getRecord(id);
                store.closeRecordStore();
                return record;
            } catch (RuntimeException e) {
                // The game may be writing the store's file at the same moment.
                if (tries == 10) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    private static int readInt(byte[] record, int offset) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(record, offset, 4)).readInt();
    }

    /** The record holds the shorts id, x, y one after the other. */
    private static boolean entry(byte[] record, int id, int x, int y) throws Exception {
        for (int i = 0; i + 6 <= record.length; i++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record, i, 6));
            if (in.readShort() == id && in.readShort() == x && in.readShort() == y) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the main menu has scrolled its entries in and no question is open. */
    private static void idle() throws Exception {
        Emu.waitFor("the idle menu", 5000, () -> GameScreen.currentState == 4 && !(Boolean) Emu.field("dialogShown")
                && (Integer) Emu.field("subState") == 0);
        Thread.sleep(300);
    }
}
