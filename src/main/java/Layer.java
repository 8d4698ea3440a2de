import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Three parts share this name: an animation player over a TextRenderer sheet (instances), the
 * sound channels (statics) and the tile map (statics). Each part keeps to its own section.
 */
public final class Layer {

    // ---- animation (instances) ----

    /**
     * Game frames counted by tickLayers, which the game calls once at the end of every frame.
     */
    private static int clock;

    private TextRenderer sheet;
    private int x;
    private int y;
    private int animation = -1;
    private int step;
    private int elapsed;
    private int loops;
    private boolean done;
    private int speed = 1;
    private int updatedAt = -1;
    private int state;

    /**
     * An animation player over sheet, drawn at x, y. It shows nothing until an animation is set.
     */
    Layer(TextRenderer sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    /**
     * Ends a game frame for every animation: update() advances each at most once per frame.
     */
    static void tickLayers() {
        clock++;
    }

    /**
     * Plays animation loops times (-1 for ever). Setting the animation that is already set
     * changes only the loop count, so it may be set on every frame.
     */
    void setAnimation(int animation, int loops) {
        play(animation, loops, false);
    }

    /**
     * Plays animation loops times (-1 for ever), from its first step when restart is set or the
     * animation is another one.
     */
    void play(int animation, int loops, boolean restart) {
        if (restart || animation != this.animation) {
            this.animation = animation;
            step = 0;
            elapsed = 0;
            done = false;
        }
        this.loops = loops;
    }

    /**
     * Advances by frames game frames. After the last step of its last loop the animation is done
     * and stays on that step.
     */
    void advance(int frames) {
        if (animation < 0) {
            return;
        }
        for (; frames > 0 && !done; frames--) {
            if (++elapsed >= sheet.getFrameDuration(animation, step)) {
                elapsed = 0;
                if (step + 1 < sheet.getSequenceLength(animation)) {
                    step++;
                } else if (loops < 0) {
                    step = 0;
                } else if (loops > 1) {
                    loops--;
                    step = 0;
                } else {
                    done = true;
                }
            }
        }
    }

    /**
     * Advances by the speed (one game frame unless setAnimSpeed said otherwise), once per game
     * frame: a second update before the next tickLayers does nothing.
     */
    void update() {
        if (updatedAt != clock) {
            updatedAt = clock;
            advance(speed);
        }
    }

    void setAnimSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Draws the current frame at the position into GameBase.graphics.
     */
    void paint() {
        if (animation >= 0) {
            sheet.drawAnimationFrame(GameBase.graphics, animation, step, x, y, 0);
        }
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    boolean isDone() {
        return done;
    }

    int getAnimation() {
        return animation;
    }

    /**
     * The step of the animation now shown, counted from 0.
     */
    int currentFrame() {
        return step;
    }

    /**
     * The sheet frame now shown.
     */
    int getFrame() {
        return sheet.frameOf(animation, step);
    }

    TextRenderer getSheet() {
        return sheet;
    }

    /**
     * A number the owner keeps with the animation; the animation does not use it.
     */
    int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    // ---- sound channels (statics) ----

    /**
     * Sound slots: slot i holds sound id i (ids below 29 are music, the others effects).
     */
    private static final int SLOT_COUNT = 60;

    /**
     * Channel 0 plays music; channels 1 to 3 are the effect channels, so an effect never cuts the
     * music off.
     */
    private static final int CHANNEL_COUNT = 4;

    private static final Player[] sounds = new Player[SLOT_COUNT];
    private static final Player[] channelPlayers = new Player[CHANNEL_COUNT];
    private static final long[] channelStarts = new long[CHANNEL_COUNT];
    private static int startDelay;
    private static int masterVolume = 100;

    /**
     * Loads a sound slot from the pack entry of the same number (pack "/28" holds them all) and
     * prefetches its player. A missing pack or entry, or a device that can't play the sound,
     * throws; the slot then stays unloaded.
     */
    static void load(String path, int slot) throws IOException, MediaException {
        byte[] data = readEntry(path, slot);
        // A standard MIDI file starts with "MThd"; anything else is taken as a WAV file.
        String type = data.length > 3 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h'
                && data[3] == 'd' ? "audio/midi" : "audio/x-wav";
        Player player = Manager.createPlayer(new ByteArrayInputStream(data), type);
        try {
            player.realize();
            player.prefetch();
        } catch (MediaException e) {
            player.close();
            throw e;
        }
        unload(slot);
        sounds[slot] = player;
    }

    /**
     * Reads entry index of a pack (u16 count, count + 1 u32 offsets, little-endian, as GameBase
     * reads packs) straight from the stream, so the other sounds of the pack are not held.
     */
    private static byte[] readEntry(String path, int index) throws IOException {
        InputStream in = Layer.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        try {
            if (index < 0 || index >= readLittle(in, 2)) {
                throw new IOException(path + " " + index);
            }
            skipFully(in, index * 4);
            int start = readLittle(in, 4);
            byte[] data = new byte[readLittle(in, 4) - start];
            skipFully(in, start - 2 - (index + 2) * 4);
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    throw new IOException(path + " " + index);
                }
                read += n;
            }
            return data;
        } finally {
            in.close();
        }
    }

    private static int readLittle(InputStream in, int bytes) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IOException();
            }
            value |= b << (8 * i);
        }
        return value;
    }

    private static void skipFully(InputStream in, int count) throws IOException {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) {
                if (in.read() < 0) {
                    throw new IOException();
                }
                n = 1;
            }
            count -= n;
        }
    }

    /**
     * Closes the player of slot slot, stopping it on any channel that plays it.
     */
    static void unload(int slot) {
        Player player = sounds[slot];
        if (player == null) {
            return;
        }
        sounds[slot] = null;
        for (int channel = 0; channel < CHANNEL_COUNT; channel++) {
            if (channelPlayers[channel] == player) {
                channelPlayers[channel] = null;
            }
        }
        player.close();
    }

    static boolean isLoaded(int slot) {
        return sounds[slot] != null;
    }

    /**
     * Plays sound id. Kind 0 is music and plays on channel 0 plus channel; kind 1 is an effect
     * and plays on channel 1 plus channel (GameScreen passes channel 0). loops is how often it
     * plays, 0 for ever; volume is in percent of the master volume. A sound that is not loaded,
     * or one that comes sooner after the channel's last start than the start delay, is left out;
     * a device that fails to play it is ignored, as sound is optional.
     */
    static void play(int channel, int id, int loops, int volume, int kind) {
        channel += kind == 0 ? 0 : 1;
        if (id < 0 || id >= SLOT_COUNT || sounds[id] == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (channelPlayers[channel] != null && now - channelStarts[channel] < startDelay) {
            return;
        }
        Player player = sounds[id];
        // Music asked for again while it plays goes on: Help asks for the title music every frame.
        if (kind == 0 && channelPlayers[channel] == player && player.getState() == Player.STARTED) {
            return;
        }
        for (int other = 0; other < CHANNEL_COUNT; other++) {
            if (channelPlayers[other] == player) {
                channelPlayers[other] = null;
            }
        }
        stopChannel(channel);
        channelPlayers[channel] = player;
        channelStarts[channel] = now;
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.setMediaTime(0);
            player.setLoopCount(loops == 0 ? -1 : loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * masterVolume / 100);
            }
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Stops the channel; its sound is kept, so resumeChannel can go on with it.
     */
    static void stopChannel(int channel) {
        Player player = channelPlayers[channel];
        if (player != null && player.getState() == Player.STARTED) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Goes on with the channel's stopped sound from where it stopped.
     */
    static void resumeChannel(int channel) {
        Player player = channelPlayers[channel];
        if (player != null && player.getState() == Player.PREFETCHED) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops every channel from first on.
     */
    static void stopAllChannels(int first) {
        for (int channel = first; channel < CHANNEL_COUNT; channel++) {
            stopChannel(channel);
        }
    }

    /**
     * Returns whether the channel's sound is playing.
     */
    static boolean isActive(int channel) {
        Player player = channelPlayers[channel];
        return player != null && player.getState() == Player.STARTED;
    }

    /**
     * Sets the least time in milliseconds between two starts on one channel; a sound asked for
     * sooner is left out, so a sound repeated every frame does not restart its player each time.
     */
    static void setDelay(int milliseconds) {
        startDelay = milliseconds;
    }

    /**
     * Sets the master volume in percent; it scales the volume of every sound started after it.
     */
    static void setMasterVolume(int percent) {
        masterVolume = percent;
    }

    // ---- tile map (statics) ----

    /**
     * Tile layers. Each keeps its cells (one byte per cell, row by row; 0xFF is an empty cell)
     * and a buffer the size of the view holding the cells seen from its scroll position, which
     * refresh draws and drawLayers puts on the screen. There are two, as the area reload
     * refreshes layers 0 and 1; the levels build layer 0 only.
     */
    private static final int LAYER_COUNT = 2;

    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static final byte[][] layerCells = new byte[LAYER_COUNT][];
    private static final int[] layerCols = new int[LAYER_COUNT];
    private static final int[] layerRows = new int[LAYER_COUNT];
    private static final TextRenderer[] layerSheets = new TextRenderer[LAYER_COUNT];
    private static final int[] layerFrames = new int[LAYER_COUNT];
    private static final int[] layerSheetColumns = new int[LAYER_COUNT];
    private static final int[] layerX = new int[LAYER_COUNT];
    private static final int[] layerY = new int[LAYER_COUNT];
    private static final int[] scrollX = new int[LAYER_COUNT];
    private static final int[] scrollY = new int[LAYER_COUNT];
    private static final Image[] layerBuffers = new Image[LAYER_COUNT];

    /**
     * Sets the size of the view every layer shows and the size of a tile, in pixels.
     */
    static void setBounds(int width, int height, int cellWidth, int cellHeight) {
        viewWidth = width;
        viewHeight = height;
        tileWidth = cellWidth;
        tileHeight = cellHeight;
    }

    /**
     * Builds a layer from a level's map entry: header holds the column and row counts (u16
     * each, little-endian), cells one tile byte per cell row by row; overlay (the levels pass
     * null) is not read. The tiles are cut from the given frame of sheet, a picture with
     * sheetColumns tiles in a row (tile t at column t % sheetColumns, row t / sheetColumns).
     * The layer is drawn with its top left corner at x, y on the screen.

     */
    static void createLayer(int layer, byte[] header, byte[] cells, byte[] overlay,
            TextRenderer sheet, int frame, int sheetColumns, int x, int y) {
        ByteStream in = new ByteStream(header, false);
        layerCols[layer] = in.readInt(2);
        layerRows[layer] = in.readInt(2);
        layerCells[layer] = cells;
        layerSheets[layer] = sheet;
        layerFrames[layer] = frame;
        layerSheetColumns[layer] = sheetColumns;
        layerX[layer] = x;
        layerY[layer] = y;
        scrollX[layer] = 0;
        scrollY[layer] = 0;
        layerBuffers[layer] = Image.createImage(viewWidth, viewHeight);
        refresh(layer);
    }

    /**
     * Drops a layer's cells, tiles and buffer.
     */
    static void clearLayer(int layer) {
        layerCells[layer] = null;
        layerSheets[layer] = null;
        layerBuffers[layer] = null;
        layerCols[layer] = 0;
        layerRows[layer] = 0;
    }

    /**
     * Returns the layer's width in pixels (columns times the tile width).
     */
    static int getLayerWidth(int layer) {
        return layerCols[layer] * tileWidth;
    }

    /**
     * Returns the layer's height in pixels (rows times the tile height).
     */
    static int getLayerHeight(int layer) {
        return layerRows[layer] * tileHeight;
    }

    /**
     * Returns the tile (0..255) of the cell in column col, row row.
     */
    static int getTile(int layer, int col, int row) {
        return layerCells[layer][row * layerCols[layer] + col] & 0xFF;
    }

    /**
     * Puts tile into the cell at pixel x, y of the map and draws the cell again when it is in
     * view; overlay (GameScreen passes -1) is not read.
     */
    static void setTile(int layer, int x, int y, int tile, int overlay) {
        int col = x / tileWidth;
        int row = y / tileHeight;
        layerCells[layer][row * layerCols[layer] + col] = (byte) tile;
        if (layerBuffers[layer] != null) {
            Graphics g = layerBuffers[layer].getGraphics();
            drawCell(g, layer, col, row);
        }
    }

    /**
     * Sets the map pixel shown at the layer's top left corner; refresh then draws the view.
     */
    static void scrollTo(int layer, int x, int y) {
        scrollX[layer] = x;
        scrollY[layer] = y;
    }

    /**
     * Draws the layer's view into its buffer from its scroll position. A layer that was not built
     * is left alone.
     */
    static void refresh(int layer) {
        if (layerBuffers[layer] == null) {
            return;
        }
        Graphics g = layerBuffers[layer].getGraphics();
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        int firstCol = scrollX[layer] / tileWidth;
        int firstRow = scrollY[layer] / tileHeight;
        int lastCol = (scrollX[layer] + viewWidth - 1) / tileWidth;
        int lastRow = (scrollY[layer] + viewHeight - 1) / tileHeight;
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                drawCell(g, layer, col, row);
            }
        }
    }

    /**
     * Draws one cell into the layer's buffer where the scroll position puts it; cells outside the
     * map or the view, and empty cells (0xFF), leave the buffer's black.
     */
    private static void drawCell(Graphics g, int layer, int col, int row) {
        int x = col * tileWidth - scrollX[layer];
        int y = row * tileHeight - scrollY[layer];
        if (x <= -tileWidth || y <= -tileHeight || x >= viewWidth || y >= viewHeight) {
            return;
        }
        g.setClip(x, y, tileWidth, tileHeight);
        g.setColor(0);
        g.fillRect(x, y, tileWidth, tileHeight);
        if (col < 0 || row < 0 || col >= layerCols[layer] || row >= layerRows[layer]) {
            return;
        }
        int tile = getTile(layer, col, row);
        if (tile == 0xFF) {
            return;
        }
        int columns = layerSheetColumns[layer];
        layerSheets[layer].drawFrame(g, layerFrames[layer], x - tile % columns * tileWidth,
                y - tile / columns * tileHeight, 0);
    }

    /**
     * Draws the buffers of the layers from first on, each at its place on the screen.
     */
    static void drawLayers(Graphics g, int first) {
        for (int layer = first; layer < LAYER_COUNT; layer++) {
            if (layerBuffers[layer] != null) {
                g.drawImage(layerBuffers[layer], layerX[layer], layerY[layer],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
