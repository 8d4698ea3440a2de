import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in MicroEmulator inside the test's JVM as the README starts it (headless, the
 * 320x240 device, the properties of Program.jad), with the record stores in memory. Keys go
 * through the emulator's event queue like a player's; the screen is copied on the event thread,
 * so a copy never holds half a frame.
 */
public final class Emu {

    /** MicroEmulator's key codes. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            KEY_5 = 53;

    private Emu() {
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Starts the MIDlet; returns once its startApp has run. Extra emulator options go after the
     * standard ones, so "--rms", "file" overrides the memory stores.
     */
    public static MIDlet start(String... options) {
        System.setProperty("java.awt.headless", "true");
        String[] standard = {"--appclassloader", "system", "--device", "device320x240/device.xml", "--rms",
            "memory", "--propertiesjad", "Program.jad"};
        String[] args = new String[standard.length + options.length + 1];
        System.arraycopy(standard, 0, args, 0, standard.length);
        System.arraycopy(options, 0, args, standard.length, options.length);
        args[args.length - 1] = "Program";
        org.microemu.app.Headless.main(args);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (!(midlet instanceof Program)) {
            throw new IllegalStateException("the MIDlet did not start: " + midlet);
        }
        return midlet;
    }

    public static void stop(MIDlet midlet) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /**
     * Presses and lets go of a key.
     */
    public static void press(MIDlet midlet, int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    /**
     * Waits up to ms milliseconds for the condition; fails with what if it never holds.
     */
    public static void waitFor(String what, long ms, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not within " + ms + " ms: " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The game is in the given state. */
    public static Condition state(final int state) {
        return new Condition() {
            public boolean holds() {
                return GameScreen.currentState == state;
            }
        };
    }

    /**
     * Presses 5 until the game is in the given state: the title and the loading screen take it
     * only once they are ready.
     */
    public static void pressUntil(final MIDlet midlet, final int state, long ms) throws Exception {
        waitFor("state " + state, ms, new Condition() {
            public boolean holds() throws Exception {
                press(midlet, KEY_5);
                Thread.sleep(200);
                return GameScreen.currentState == state;
            }
        });
    }

    /** Answers the sound question and leaves the title for the main menu. */
    public static void toMainMenu(MIDlet midlet) throws Exception {
        waitFor("the sound question", 40000, state(2));
        press(midlet, KEY_5);
        pressUntil(midlet, 4, 20000);
    }

    /** From the main menu, Play (or Continue): the loading screen, then play. */
    public static void play(MIDlet midlet) throws Exception {
        pressUntil(midlet, 18, 10000);
        pressUntil(midlet, 19, 20000);
        Thread.sleep(500);
    }

    /** Holds a key down for ms milliseconds. */
    public static void hold(MIDlet midlet, int keyCode, long ms) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(ms);
        display.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** A static field of GameScreen, private or not. */
    public static Object field(String name) throws Exception {
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * A copy of what the emulator shows, taken on its event thread.
     */
    public static BufferedImage screen(MIDlet midlet) throws Exception {
        final BufferedImage[] copy = new BufferedImage[1];
        final Object lock = new Object();
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getDisplay().callSerially(new Runnable() {
            public void run() {
                J2SEMutableImage shown = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                        .getDisplayImage();
                BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
                if (shown != null) {
                    image.createGraphics().drawImage(shown.getImage(), 0, 0, null);
                }
                synchronized (lock) {
                    copy[0] = image;
                    lock.notifyAll();
                }
            }
        });
        synchronized (lock) {
            long end = System.currentTimeMillis() + 5000;
            while (copy[0] == null && System.currentTimeMillis() < end) {
                lock.wait(100);
            }
        }
        if (copy[0] == null) {
            throw new AssertionError("the event thread did not copy the screen");
        }
        return copy[0];
    }

    public static void save(BufferedImage image, String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }
}
