import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds the bytes of the engine's data formats, as GameBase reads them (all little-endian):
 * <ul>
 * <li>pack: u16 count, count + 1 u32 offsets from the start of the file, then the entries
 * (entry i runs from offset i to offset i + 1, so it may be empty);</li>
 * <li>typed array (an entry for GameBase.loadData): u8 element size (2 or 4), u16 count,
 * then the elements;</li>
 * <li>text chunk (an entry of the text pack "/2"): u16 count, then per text a u16 byte length
 * and its UTF-8 bytes.</li>
 * </ul>
 */
public final class PackWriter {

    private PackWriter() {
    }

    public static byte[] pack(byte[]... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, entries.length, 2);
        int offset = 2 + 4 * (entries.length + 1);
        for (byte[] entry : entries) {
            put(out, offset, 4);
            offset += entry.length;
        }
        put(out, offset, 4);
        for (byte[] entry : entries) {
            out.write(entry, 0, entry.length);
        }
        return out.toByteArray();
    }

    public static byte[] shorts(short... values) {
        ByteArrayOutputStream out = header(2, values.length);
        for (short value : values) {
            put(out, value, 2);
        }
        return out.toByteArray();
    }

    public static byte[] ints(int... values) {
        ByteArrayOutputStream out = header(4, values.length);
        for (int value : values) {
            put(out, value, 4);
        }
        return out.toByteArray();
    }

    public static byte[] texts(String... texts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, texts.length, 2);
        for (String text : texts) {
            byte[] encoded = text.getBytes(StandardCharsets.UTF_8);
            put(out, encoded.length, 2);
            out.write(encoded, 0, encoded.length);
        }
        return out.toByteArray();
    }

    private static ByteArrayOutputStream header(int size, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(size);
        put(out, count, 2);
        return out;
    }

    private static void put(ByteArrayOutputStream out, int value, int bytes) {
        if (bytes == 2 && (value < -0x8000 || value > 0xffff)) {
            throw new IllegalArgumentException("does not fit in 16 bits: " + value);
        }
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
