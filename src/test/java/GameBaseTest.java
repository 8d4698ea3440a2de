/*
 * Runs GameBase's frame loop on a Probe subclass that records six values in each update, then
 * checks those records by frame index: that the loop enters once, pauses, resumes and ends, how
 * emulator key codes map to game codes, how long presses and holds last, and how a translucent
 * fill blends. Each test starts a fresh Probe and waits on frame counts rather than fixed delays.
 * The headless device is booted once per class, and the loop is stopped after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

/**
 * The engine's frame loop and key input, run on a small screen class of its own inside
 * MicroEmulator's 320x240 device (no MIDlet of the game needed).
 */
public class GameBaseTest {

    /** Records what each frame saw. */
    static final class Probe extends GameBase {
        /**
         * The loop thread appends to this list and the test thread reads it, so update, count and
         * frame all lock on the list.
         */
        final List<int[]> frames = new ArrayList<int[]>();
        volatile int entered;
        /**
         * Stays -1 until onEnter runs; it then holds the number of updates before entry, which the
         * first test expects to be 0.
         */
        volatile int updatesBeforeEnter = -1;

        public void onEnter() {
            updatesBeforeEnter = frames.size();
            entered++;
        }

        public void update() {
            synchronized (frames) {
                // Record layout: 0 press of game key 11 this frame, 1 key 11 held, 2 last key (-1
                // when none), 3 keyReleased, 4 justShown, 5 frameTime. Emulator key -5 maps to
                // game code 11.
                frames.add(new int[] {wasKeyPressed(11) ? 1 : 0, isKeyHeld(11) ? 1 : 0, getLastKey(),
                    keyReleased ? 1 : 0, justShown ? 1 : 0, frameTime});
            }
        }

        int count() {
            synchronized (frames) {
                return frames.size();
            }
        }

        int[] frame(int i) {
            synchronized (frames) {
                return frames.get(i);
            }
        }

        /** Waits until n more frames have run. */
        void await(int n) throws InterruptedException {
            // The target is counted from the frames already recorded, so n means further frames;
            // after 5 s the assertion fails instead of hanging.
            int target = count() + n;
            long end = System.currentTimeMillis() + 5000;
            while (count() < target) {
                assertTrue("frames stopped", System.currentTimeMillis() < end);
                Thread.sleep(5);
            }
        }
    }

    private Probe probe;

    @BeforeClass
    public static void startDevice() {
        // The device is shared by the whole JVM, so it is booted only if no test has started one
        // already.
        if (DeviceFactory.getDevice() == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--device", "device320x240/device.xml"});
        }
    }

    @After
    public void stopLoop() {
        if (probe != null) {
            probe.stop();
        }
    }

    private Probe start() throws InterruptedException {
        probe = new Probe();
        probe.start();
        // Waiting for one frame ensures the loop is running before a test sends keys.
        probe.await(1);
        return probe;
    }

    @Test
    public void loopEntersOnceThenUpdatesEachFramePausesAndEnds() throws Exception {
        // A MIDlet of the test's own, which the loop ends when the exit is asked for.
        GameBase.midlet = new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        };
        // frameCounter is static and keeps counting across tests, so only the difference is
        // checked.
        int counterBefore = GameBase.frameCounter;
        Probe p = start();
        p.await(4);
        assertEquals(1, p.entered);
        assertEquals(0, p.updatesBeforeEnter);
        assertTrue(GameBase.frameCounter - counterBefore >= 5);
        int frameTime = p.frame(p.count() - 1)[5];
        // Accepts at least half the nominal period, 1000 / FRAME_RATE / 2 in integer division, and
        // under one second.
        assertTrue("frame time " + frameTime, frameTime >= 1000 / Callback.FRAME_RATE / 2 && frameTime < 1000);

        p.onPause();
        Thread.sleep(100);
        int whilePaused = p.count();
        Thread.sleep(300);
        assertEquals(whilePaused, p.count());
        p.onResume();
        p.await(2);
        // whilePaused is the count taken during the pause, so frame(whilePaused) is the first
        // update after resume.
        assertEquals("the first frame after resume sees justShown", 1, p.frame(whilePaused)[4]);
        assertEquals(0, p.frame(whilePaused + 1)[4]);

        GameBase.requestExit();
        Thread.sleep(300);
        int atEnd = p.count();
        Thread.sleep(300);
        assertEquals("the loop ended after the exit request", atEnd, p.count());
    }

    @Test
    public void emulatorKeysMapToGameCodes() throws Exception {
        Probe p = start();
        // Binds 't' to game code 1; the table below expects 'T' to give the same code.
        GameBase.bindKey(true, 't', 1);
        int[][] keys = {
            {-1, 8}, {-2, 14}, {-3, 10}, {-4, 12}, {-5, 11}, {-6, 18}, {-7, 19},
            {'0', 6}, {'1', 7}, {'9', 15}, {'*', 16}, {'#', 17}, {'t', 1}, {'T', 1},
        };
        for (int[] key : keys) {
            p.keyPressed(key[0]);
            p.keyReleased(key[0]);
            assertEquals("key " + key[0], key[1], nextKey(p));
        }
        p.keyPressed('q');
        p.await(3);
        assertEquals("an unbound letter is no key", -1, p.frame(p.count() - 1)[2]);
    }

    /** Waits for the next frame that saw a key press and returns its game code. */
    private static int nextKey(Probe p) throws InterruptedException {
        // Only frames recorded after this call are scanned, so a key seen earlier cannot satisfy
        // the wait.
        int from = p.count();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (int i = from; i < p.count(); i++) {
                if (p.frame(i)[2] != -1) {
                    return p.frame(i)[2];
                }
            }
            Thread.sleep(5);
        }
        // On timeout it returns -1, which makes the caller's assertEquals fail with the key in its
        // message.
        return -1;
    }

    @Test
    public void pressLastsOneFrameAndHoldLastsUntilRelease() throws Exception {
        Probe p = start();
        int first = p.count();
        // FIRE is held across three frames; then '5' is pressed and released before any frame
        // runs.
        p.keyPressed(-5);
        p.await(3);
        p.keyReleased(-5);
        p.await(3);
        // A tap: pressed and let go between two frames.
        p.keyPressed('5');
        p.keyReleased('5');
        p.await(3);

        List<Integer> pressedFrames = new ArrayList<Integer>();
        List<Integer> releasedFrames = new ArrayList<Integer>();
        for (int i = first; i < p.count(); i++) {
            int[] f = p.frame(i);
            if (f[0] == 1) {
                pressedFrames.add(i);
                assertEquals("a key counts as held in the frame that sees its press", 1, f[1]);
            }
            if (f[3] == 1) {
                releasedFrames.add(i);
            }
        }
        assertEquals(2, pressedFrames.size());
        assertEquals(2, releasedFrames.size());
        int press = pressedFrames.get(0);
        int release = releasedFrames.get(0);
        // The held key's release shows at least two frames after its press, with the held flag set
        // in every frame between.
        assertTrue(release >= press + 2);
        for (int i = press; i < release; i++) {
            assertEquals("held from press to release", 1, p.frame(i)[1]);
        }
        assertEquals(0, p.frame(release)[1]);
        assertEquals(0, p.frame(release)[0]);
        // The tap's release shows in the same frame as its press or in the next one.
        assertTrue(releasedFrames.get(1) <= pressedFrames.get(1) + 1);
        assertEquals(0, p.frame(p.count() - 1)[1]);
    }

    @Test
    public void translucentFillBlendsByAlpha() throws Exception {
        // The Probe is built but never started; clearing the field keeps @After from stopping a
        // loop that does not exist.
        probe = null;
        new Probe();
        GameBase.setColor(0x000000);
        GameBase.fillArea(0, 0, 320, 240);
        GameBase.setColor(0x80ffffff);
        GameBase.fillTranslucent(GameBase.graphics, 0, 0, 10, 10);
        int[] rgb = new int[1];
        GameBase.getRGB(GameBase.getScreenImage(), rgb, 0, 1, 5, 5, 1, 1);
        int grey = rgb[0] & 0xff;
        // Alpha 0x80 white over black should give a mid grey; the blue channel of the pixel at 5,
        // 5, inside the 10 by 10 fill, must lie between 0x61 and 0x9f.
        assertTrue("half white over black " + Integer.toHexString(rgb[0]), grey > 0x60 && grey < 0xa0);
    }
}
