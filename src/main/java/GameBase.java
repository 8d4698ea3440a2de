import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

/**
 * Engine base of the screen class: the frame loop, the back buffer and its drawing helpers, key
 * input, the resource packs and texts, and number helpers. The screen class draws into graphics,
 * a back buffer of the 320 by 240 screen, and the loop shows it after every frame.
 * <p>
 * A pack is a file "/N" in the jar: a little-endian u16 entry count, count + 1 u32 offsets from
 * the start of the file, then the entries; entry i is the bytes from offset i up to offset i + 1,
 * so an entry may be empty.
 */
public abstract class GameBase extends Canvas implements Runnable {

    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    /**
     * Milliseconds the loop aims at for one frame.
     */
    private static final int FRAME_PERIOD = 1000 / Callback.FRAME_RATE;

    /**
     * Graphics of the back buffer, which the loop shows after every frame.
     */
    static Graphics graphics;

    /**
     * The back buffer: an image of the whole screen.
     */
    static Image backBuffer;

    /**
     * The application, set by the MIDlet before the loop starts.
     */
    static MIDlet midlet;

    /**
     * Milliseconds since the start of the previous frame, at least 1.
     */
    static int frameTime = 1;

    /**
     * How many frame periods frameTime covers, at least 1.
     */
    static int frameStep = 1;

    /**
     * Frames run since the start.
     */
    static int frameCounter;

    /**
     * True during the first frame after the screen was shown again (at the start, or after the
     * application was hidden or paused); the screen then redraws what it keeps and a running
     * game pauses.
     */
    static boolean justShown;

    /**
     * Time of the last key press, in System.currentTimeMillis() units.
     */
    static long keyPressTime;

    /**
     * True during a frame when a key was released since the previous frame.
     */
    static boolean keyReleased;

    /**
     * Game code of the action key (the centre key, '5').
     */
    static int actionKey = 11;

    /**
     * True while the application is paused; the loop then waits.
     */
    static volatile boolean paused;

    /**
     * sin and cos return values scaled by trigScale.
     */
    static int trigScale = 1024;

    private static GameBase canvas;
    private volatile boolean running;
    private static boolean quit;
    private static long frameStart;
    private static final Object pauseLock = new Object();

    /**
     * Held while a frame is drawn into the back buffer, and by paint: the screen only ever shows
     * whole frames, however early a repaint is asked for.
     */
    private static final Object frameLock = new Object();

    /**
     * The colour last given to setColor, with its alpha byte.
     */
    private static int color;

    // Keys: raw key code -> game code bindings, and the state of the game codes as bit masks.
    // Events arrive on the event thread into the pending fields; each frame takes them over.
    private static final Hashtable bindings = new Hashtable();
    private static final Object keyLock = new Object();
    private static int keysHeld;
    private static int keysPressed;
    private static int lastKey = -1;
    private static int pendingPressed;
    private static int pendingLastKey = -1;
    private static boolean pendingReleased;
    private static boolean pendingShown;

    private static final Random random = new Random();
    private static final int[] SINE = new int[360];
    private static final int[] STEP_X = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] STEP_Y = {0, 1, 1, 1, 0, -1, -1, -1};

    private static String encoding = "UTF-8";
    private static byte[] pack;
    private static String[] texts;

    static {
        for (int i = 0; i < 360; i++) {
            SINE[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * trigScale + 0.5);
        }
    }

    protected GameBase() {
        canvas = this;
        backBuffer = Image.createImage(WIDTH, HEIGHT);
        graphics = backBuffer.getGraphics();
    }

    // ---- the frame loop ----

    /**
     * One frame of the game: input, logic and drawing into graphics.
     */
    public abstract void update();

    /**
     * Runs once on the loop thread before the first frame.
     */
    public void onEnter() {
    }

    /**
     * The application was paused: the loop waits and held keys are let go.
     */
    protected void onPause() {
        paused = true;
        synchronized (keyLock) {
            keysHeld = 0;
        }
    }

    /**
     * The application runs again: the loop goes on, and its first frame sees justShown.
     */
    protected void onResume() {
        synchronized (keyLock) {
            pendingShown = true;
        }
        synchronized (pauseLock) {
            frameStart = System.currentTimeMillis();
            paused = false;
            pauseLock.notifyAll();
        }
    }

    /**
     * Starts the loop thread, running and with no exit asked for.
     */
    void start() {
        running = true;
        paused = false;
        quit = false;
        new Thread(this).start();
    }

    /**
     * Ends the loop after the frame it is in.
     */
    void stop() {
        synchronized (pauseLock) {
            running = false;
            pauseLock.notifyAll();
        }
    }

    /**
     * The loop: onEnter once, then each frame takes the keys, runs update and shows the back
     * buffer, and sleeps out the rest of the frame period. When requestExit was called the loop
     * ends and the application with it.
     */
    public void run() {
        onEnter();
        frameStart = System.currentTimeMillis();
        while (running) {
            synchronized (pauseLock) {
                while (paused && running) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            if (!running) {
                break;
            }
            long start = System.currentTimeMillis();
            frameTime = (int) Math.max(1, start - frameStart);
            frameStep = Math.max(1, frameTime / FRAME_PERIOD);
            frameStart = start;
            takeKeys();
            synchronized (frameLock) {
                update();
            }
            frameCounter++;
            repaint();
            serviceRepaints();
            if (quit) {
                running = false;
                midlet.notifyDestroyed();
                break;
            }
            long rest = FRAME_PERIOD - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(1, rest));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Asks to end the application once the current frame is done (the player confirmed Exit).
     */
    static void requestExit() {
        quit = true;
    }

    /**
     * Restarts the frame clock, so that slow work just done (saving, loading) does not count
     * into the next frameTime.
     */
    static void resetFrameClock() {
        frameStart = System.currentTimeMillis();
    }

    protected void paint(Graphics g) {
        synchronized (frameLock) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows the back buffer again as soon as the event thread gets to it.
     */
    static void requestRepaint() {
        canvas.repaint();
    }

    static void repaintArea(int x, int y, int width, int height) {
        canvas.repaint(x, y, width, height);
    }

    protected void showNotify() {
        synchronized (keyLock) {
            pendingShown = true;
        }
    }

    protected void hideNotify() {
        synchronized (keyLock) {
            keysHeld = 0;
        }
    }

    // ---- keys ----

    /**
     * Binds a raw key code to a game code. A letter of a full keyboard is bound in both cases,
     * since shift or caps lock turns it into its upper-case code.
     * <p>
     * Without a binding the codes are: up, down, left, right and fire 8, 14, 10, 12 and 11; the
     * digits '0'..'9' 6..15; '*' 16, '#' 17; the left and right soft keys 18 and 19.
     */
    static void bindKey(boolean letter, int keyCode, int code) {
        Integer value = new Integer(code);
        bindings.put(new Integer(keyCode), value);
        if (letter) {
            bindings.put(new Integer(Character.toUpperCase((char) keyCode)), value);
        }
    }

    /**
     * Returns the game code of a raw key code, or -1 for a key the game does not use.
     */
    private static int toGameKey(int keyCode) {
        Integer bound = (Integer) bindings.get(new Integer(keyCode));
        if (bound != null) {
            return bound.intValue();
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0 + 6;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 16;
            case KEY_POUND:
                return 17;
            case -1:
                return 8;
            case -2:
                return 14;
            case -3:
                return 10;
            case -4:
                return 12;
            case -5:
                return 11;
            case -6:
                return 18;
            case -7:
                return 19;
            default:
                return -1;
        }
    }

    protected void keyPressed(int keyCode) {
        int code = toGameKey(keyCode);
        if (code < 0 || code > 31) {
            return;
        }
        synchronized (keyLock) {
            keysHeld |= 1 << code;
            pendingPressed |= 1 << code;
            pendingLastKey = code;
            keyPressTime = System.currentTimeMillis();
        }
    }

    protected void keyReleased(int keyCode) {
        int code = toGameKey(keyCode);
        if (code < 0 || code > 31) {
            return;
        }
        synchronized (keyLock) {
            keysHeld &= ~(1 << code);
            pendingReleased = true;
        }
    }

    /**
     * Hands the key events that arrived since the previous frame to this frame.
     */
    private static void takeKeys() {
        synchronized (keyLock) {
            keysPressed = pendingPressed;
            pendingPressed = 0;
            lastKey = pendingLastKey;
            pendingLastKey = -1;
            keyReleased = pendingReleased;
            pendingReleased = false;
            justShown = pendingShown;
            pendingShown = false;
        }
    }

    /**
     * Forgets every held key and every press not yet handled.
     */
    static void clearInput() {
        synchronized (keyLock) {
            keysHeld = 0;
            keysPressed = 0;
            pendingPressed = 0;
            lastKey = -1;
            pendingLastKey = -1;
            keyReleased = false;
            pendingReleased = false;
        }
    }

    /**
     * True during the frame after the key was pressed.
     */
    static boolean wasKeyPressed(int code) {
        return code >= 0 && code <= 31 && (keysPressed & 1 << code) != 0;
    }

    /**
     * True while the key is down; a key pressed and let go between two frames still counts as
     * held during the next frame.
     */
    static boolean isKeyHeld(int code) {
        return code >= 0 && code <= 31 && ((keysHeld | keysPressed) & 1 << code) != 0;
    }

    /**
     * Game code of the last key pressed since the previous frame, or -1.
     */
    static int getLastKey() {
        return lastKey;
    }

    // ---- resource packs and texts ----

    /**
     * Opens the pack at path (for example "/4") for readResource and loadData. A missing pack
     * leaves none open.
     */
    static void openResource(String path) {
        pack = readFile(path);
    }

    /**
     * Closes the open pack.
     */
    static void resetLoader() {
        pack = null;
    }

    /**
     * Returns a copy of entry index of the open pack; null when no pack is open or the index lies
     * outside it.
     */
    static byte[] readResource(int index) {
        return entry(pack, index);
    }

    /**
     * Returns entry index of the open pack as a typed array: a u8 element size (2 short[], 4
     * int[]), a u16 count, then the little-endian elements.
     */
    static Object loadData(int index) {
        byte[] data = readResource(index);
        ByteStream in = new ByteStream(data, false);
        int size = in.readUnsignedByte();
        int count = in.readInt(2);
        switch (size) {
            case 2: {
                short[] array = new short[count];
                for (int i = 0; i < count; i++) {
                    array[i] = (short) in.readInt(2);
                }
                return array;
            }
            case 4: {
                int[] array = new int[count];
                for (int i = 0; i < count; i++) {
                    array[i] = in.readInt(4);
                }
                return array;
            }
            default:
                return null;
        }
    }

    /**
     * Sets the encoding of the texts.
     */
    static void setEncoding(String name) {
        encoding = name;
    }

    /**
     * Loads chunk of the text pack at path as the texts. Each entry of a text pack is a chunk: a
     * u16 count, then per text a u16 byte length and the encoded bytes.
     */
    static void loadPack(String path, int chunk) {
        texts = readTexts(entry(readFile(path), chunk));
    }

    /**
     * Loads the common chunk and the scene's chunk of the text pack at path; the scene's texts
     * follow the common ones.
     */
    static void loadSceneTexts(String path, int common, int scene) {
        byte[] file = readFile(path);
        String[] first = readTexts(entry(file, common));
        String[] second = readTexts(entry(file, scene));
        texts = new String[first.length + second.length];
        System.arraycopy(first, 0, texts, 0, first.length);
        System.arraycopy(second, 0, texts, first.length, second.length);
    }

    /**
     * Returns text id of the loaded texts.
     */
    static String loadString(int id) {
        return texts[id];
    }

    /**
     * Loads the sound slots first to last from the entries of the same numbers of the sound pack
     * at path. A sound that can't be had throws; the caller takes the pack as optional.
     */
    static void loadSoundPack(String path, int first, int last)
            throws IOException, MediaException {
        for (int slot = first; slot <= last; slot++) {
            Layer.load(path, slot);
        }
    }

    private static byte[] readFile(String path) {
        InputStream in = GameBase.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    private static byte[] entry(byte[] file, int index) {
        if (file == null || index < 0) {
            return null;
        }
        ByteStream in = new ByteStream(file, false);
        if (index >= in.readInt(2)) {
            return null;
        }
        in.skip(index * 4);
        int start = in.readInt(4);
        byte[] data = new byte[in.readInt(4) - start];
        System.arraycopy(file, start, data, 0, data.length);
        return data;
    }

    private static String[] readTexts(byte[] chunk) {
        ByteStream in = new ByteStream(chunk, false);
        String[] strings = new String[in.readInt(2)];
        for (int i = 0; i < strings.length; i++) {
            int length = in.readInt(2);
            try {
                strings[i] = new String(chunk, in.position, length, encoding);
            } catch (UnsupportedEncodingException e) {
                strings[i] = new String(chunk, in.position, length);
            }
            in.skip(length);
        }
        return strings;
    }

    static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    // ---- drawing ----

    /**
     * Makes graphics draw into image.
     */
    static void selectBuffer(Image image) {
        graphics = image.getGraphics();
    }

    /**
     * True when the screen can be read back with getScreenImage.
     */
    static boolean canReadScreen() {
        return backBuffer != null;
    }

    static Image getScreenImage() {
        return backBuffer;
    }

    static void getRGB(Image image, int[] rgb, int offset, int scanLength, int x, int y, int width,
            int height) {
        image.getRGB(rgb, offset, scanLength, x, y, width, height);
    }

    static int getViewWidth() {
        return WIDTH;
    }

    static int getViewHeight() {
        return HEIGHT;
    }

    /**
     * Sets the colour of graphics. The alpha byte is kept for fillTranslucent.
     */
    static void setColor(int argb) {
        color = argb;
        graphics.setColor(argb);
    }

    static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    /**
     * Fills a rectangle of graphics in its current colour.
     */
    static void fillArea(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Fills a rectangle in the colour last given to setColor, blended by its alpha byte.
     */
    static void fillTranslucent(Graphics g, int x, int y, int width, int height) {
        if (color >>> 24 == 0xff) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        } else {
            blend(g, color, x, y, width, height);
        }
    }

    static void setBlendColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    /**
     * Fills a rectangle half-transparently in the current colour of g.
     */
    static void fillBlendRect(Graphics g, int x, int y, int width, int height) {
        blend(g, 0x80000000 | g.getColor(), x, y, width, height);
    }

    private static void blend(Graphics g, int argb, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            row[i] = argb;
        }
        // An image with alpha, drawn once a row; MicroEmulator's drawRGB would paint it opaque.
        Image line = Image.createRGBImage(row, width, 1, true);
        for (int j = 0; j < height; j++) {
            g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Outlines the rectangle of the given size on graphics.
     */
    static void drawRectOutline(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Outlines the rectangle of the given size on g.
     */
    static void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width - 1, height - 1);
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    static void setScreenClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Turns a colour code 0xRGB, 4 bits a channel, into 0xRRGGBB.
     */
    static int colorFor(int code) {
        int r = code >> 8 & 0xf;
        int g = code >> 4 & 0xf;
        int b = code & 0xf;
        return (r * 0x11) << 16 | (g * 0x11) << 8 | b * 0x11;
    }

    // ---- numbers ----

    /**
     * Returns a random number from low up to, not including, high; low when the range is empty.
     */
    static int randomInt(int low, int high) {
        if (high <= low) {
            return low;
        }
        return low + random.nextInt(high - low);
    }

    static int abs(int value) {
        return Math.abs(value);
    }

    static int min(int a, int b) {
        return Math.min(a, b);
    }

    /**
     * Returns value, but not less than floor.
     */
    static int limit(int value, int floor) {
        return Math.max(value, floor);
    }

    /**
     * Turns an angle in degrees (0 right, 90 down) into an index of the sine table, 0..359.
     */
    static int toTableAngle(int degrees) {
        return (degrees % 360 + 360) % 360;
    }

    static int sin(int angle) {
        return SINE[angle];
    }

    static int cos(int angle) {
        return SINE[(angle + 90) % 360];
    }

    /**
     * Returns the nearest of the 8 directions to an angle in degrees: 0 right, 2 down, 4 left,
     * 6 up, odd numbers the diagonals between.
     */
    static int directionIndex(int degrees) {
        return (toTableAngle(degrees) + 22) / 45 % 8;
    }

    /**
     * x step (-1, 0 or 1) of a direction from directionIndex.
     */
    static int stepX(int direction) {
        return STEP_X[direction];
    }

    /**
     * y step (-1, 0 or 1) of a direction from directionIndex.
     */
    static int stepY(int direction) {
        return STEP_Y[direction];
    }

    /**
     * Returns value in decimal. Every caller passes 0 for digits, which adds nothing.
     */
    static String formatNumber(int value, int digits) {
        return String.valueOf(value);
    }
}
