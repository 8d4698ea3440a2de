/*
 * Checks Layer's sound channels on a pack of silent MIDI entries written beside the test classes,
 * with a headless MicroEmulator device started first if none is running. Slots MUSIC and EFFECT
 * are loaded once for the class, and each test starts with every channel stopped and no delay.
 * queueBoth sets GameScreen's sound flags by reflection, then queues the music on channel 0 and an
 * effect on channel 1, so the tests only read Layer.isActive per channel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

/**
 * The sound channels on silent placeholder sounds (SoundWriter) in a pack written next to the
 * test classes, played through javax.microedition.media as MicroEmulator runs it: the player's
 * sound option as GameScreen applies it, the pause, and Layer's own channel rules.
 */
public class SoundChannelsTest {

    /**
     * The leading slash makes this the resource name that Layer.load takes; writePack drops it to
     * get the file name.
     */
    static final String PATH = "/sound-test-pack";
    /**
     * Both slots lie within the 60 entries that silentPack(60) writes.
     */
    static final int MUSIC = 14;
    static final int EFFECT = 49;
    private static File file;

    @BeforeClass
    public static void writePack() throws Exception {
        // A device set up earlier in the same JVM is reused, since starting a second one is not
        // needed.
        if (DeviceFactory.getDevice() == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--device", "device320x240/device.xml"});
        }
        // The code source location is the test-classes root, so the file written there is found as
        // the resource PATH.
        file = new File(new File(SoundChannelsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                PATH.substring(1));
        FileOutputStream out = new FileOutputStream(file);
        out.write(SoundWriter.silentPack(60));
        out.close();
        Layer.load(PATH, MUSIC);
        Layer.load(PATH, EFFECT);
    }

    @AfterClass
    public static void deletePack() {
        file.delete();
    }

    @Before
    public void silence() {
        // Resetting the delay matters because the last test sets it to 60000, which would leave
        // out later starts.
        Layer.stopAllChannels(0);
        Layer.setDelay(0);
    }

    static void set(String name, Object value) throws Exception {
        // getDeclaredField with setAccessible lets the test write GameScreen's static fields
        // whatever their access.
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Sets the sound option (musicOn: music, sfxOn: effects) and queues the music and an effect. */
    static void queueBoth(boolean music, boolean effects) throws Exception {
        Layer.stopAllChannels(0);
        set("musicOn", Boolean.valueOf(music));
        set("sfxOn", Boolean.valueOf(effects));
        set("soundCooldown", Integer.valueOf(0));
        GameScreen.queueSound(0, MUSIC, true);
        set("soundCooldown", Integer.valueOf(0));
        GameScreen.queueSound(1, EFFECT, false);
    }

    @Test
    public void queuedSoundsPlayOnlyWhileTheOptionHasTheirKindOn() throws Exception {
        queueBoth(false, false);
        assertFalse("sound off: no music", Layer.isActive(0));
        assertFalse("sound off: no effect", Layer.isActive(1));
        queueBoth(true, false);
        assertTrue("music on", Layer.isActive(0));
        assertFalse("effects off", Layer.isActive(1));
        queueBoth(false, true);
        assertTrue("effects on", Layer.isActive(1));
    }

    @Test
    public void pauseKeepsThePlayingTrackAndStopsAllSound() throws Exception {
        GameScreen screen = new GameScreen();
        queueBoth(true, true);
        GameScreen.currentTrack = MUSIC;
        screen.onPause();
        assertEquals("the music played, so it comes back on resume", MUSIC, GameScreen.currentTrack);
        assertFalse(Layer.isActive(0));
        assertFalse(Layer.isActive(1));
        // The first pause stopped all sound, so this one finds no music playing and clears the
        // track to -1.
        screen.onPause();
        assertEquals("no music played, so none comes back", -1, GameScreen.currentTrack);
        screen.onResume();
    }

    @Test
    public void anEffectLeavesTheMusicAndAStoppedChannelGoesOn() throws Exception {
        // The last argument is the channel, as the isActive checks show: 0 for the music, 1 for
        // the effect.
        Layer.play(0, MUSIC, 0, 100, 0);
        Layer.play(0, EFFECT, 1, 100, 1);
        assertTrue(Layer.isActive(0));
        assertTrue(Layer.isActive(1));
        Layer.stopChannel(0);
        assertFalse(Layer.isActive(0));
        assertTrue(Layer.isActive(1));
        Layer.resumeChannel(0);
        assertTrue(Layer.isActive(0));
    }

    @Test
    public void missingLateAndUnloadedSoundsPlayNothing() throws Exception {
        try {
            Layer.load("/no-such-pack", 3);
            fail();
        } catch (IOException expected) {
        }
        try {
            // Entries run from 0 to 59, so slot 60 is past the last one.
            Layer.load(PATH, 60);
            fail("past the last entry");
        } catch (IOException expected) {
        }
        assertFalse(Layer.isLoaded(3));
        Layer.play(0, 3, 1, 100, 0);
        assertFalse("a slot that is not loaded plays nothing", Layer.isActive(0));

        Layer.load(PATH, 5);
        Layer.play(0, 5, 0, 100, 0);
        Layer.unload(5);
        assertFalse("unloading stops the channel playing it", Layer.isActive(0));
        Layer.resumeChannel(0);
        assertFalse(Layer.isActive(0));

        // Channel 1 is started and stopped, so the next start comes within the 60000 delay of this
        // one.
        Layer.play(0, EFFECT, 1, 100, 1);
        Layer.stopChannel(1);
        Layer.setDelay(60000);
        Layer.play(0, EFFECT, 1, 100, 1);
        assertFalse("a sound sooner than the delay after the last start is left out", Layer.isActive(1));
    }
}
