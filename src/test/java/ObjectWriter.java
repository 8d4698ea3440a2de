import java.io.ByteArrayOutputStream;

/**
 * Builds object records as GameScreen reads them (loadSceneData, loadStartScene; little-endian):
 * u8 type, s16 id, s16 x, s16 y (pixels), u8 count, then count s16 values. The records follow
 * each other up to the end of the entry.
 */
public final class ObjectWriter {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public ObjectWriter add(int type, int id, int x, int y, int... values) {
        out.write(type);
        put(id);
        put(x);
        put(y);
        out.write(values.length);
        for (int value : values) {
            put(value);
        }
        return this;
    }

    public byte[] toBytes() {
        return out.toByteArray();
    }

    private void put(int value) {
        if (value < -0x8000 || value > 0x7fff) {
            throw new IllegalArgumentException("does not fit in 16 bits: " + value);
        }
        out.write(value);
        out.write(value >> 8);
    }
}
