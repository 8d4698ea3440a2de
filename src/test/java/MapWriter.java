import java.io.ByteArrayOutputStream;

/**
 * Builds a level's map pack ("/20".."/27") as GameScreen and Layer read it: entry 0 the header
 * (u16 columns, u16 rows, little-endian), entry 1 the cells (one tile byte per cell, row by row,
 * 0xFF empty), entries 2 to 5 empty, entry 6 the attribute byte of each of the 256 tiles.
 * Also builds the tileset a layer draws from (a "/29" entry, in TextRenderer's format): frame 0
 * is one picture holding the 20 by 20 tiles, 16 in a row, tile t at column t % 16, row t / 16.
 */
public final class MapWriter {

    private MapWriter() {
    }

    public static byte[] header(int cols, int rows) {
        return new byte[] {(byte) cols, (byte) (cols >> 8), (byte) rows, (byte) (rows >> 8)};
    }

    public static byte[] pack(int cols, int rows, byte[] cells, byte[] attributes) {
        byte[] none = new byte[0];
        return PackWriter.pack(header(cols, rows), cells, none, none, none, none, attributes);
    }

    /**
     * A tileset picture of width by height pixels in colour paper, with the pixels inked[y][x]
     * set in colour ink, shown by sets frames: frame n is the set of area n, which GameScreen
     * links over frame 0 when a level needs it (level 4 in area 1).
     */
    public static byte[] tileset(int width, int height, int paper, int ink, boolean[][] inked, int sets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(2);
        put(out, paper, 4);
        put(out, ink, 4);
        put(out, 1, 2);
        put(out, width, 2);
        put(out, height, 2);
        out.write(1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x += 8) {
                int bits = 0;
                for (int b = 0; b < 8; b++) {
                    if (x + b < width && inked[y][x + b]) {
                        bits |= 0x80 >> b;
                    }
                }
                out.write(bits);
            }
        }

        put(out, sets, 2);
        for (int f = 0; f < sets; f++) {
            put(out, 0, 2);
            put(out, 0, 2);
            put(out, 0, 2);
            out.write(0);
            out.write(0);
        }
        put(out, 0, 2);
        put(out, 0, 2);
        out.write(0);
        out.write(0);
        return out.toByteArray();
    }

    private static void put(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
