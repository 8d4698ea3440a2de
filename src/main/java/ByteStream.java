/**
 * A stream class for both reading and writing a specified data array as a data stream.
 */
final class ByteStream {

    /**
     * Contains the bytes.
     */
    byte[] data;

    /**
     * Contains the position pointer in the data.
     */
    int position;
    private boolean bigEndian;

    public ByteStream(byte[] src) {
        this(src, true);
    }

    /**
     * @param data the data to read from and write to
     * @param bigEndian {@code true} if multiple bytes (like
     *        {@link #readInt(int)} and {@link #writeInt(int, int)}) are interpreted
     *        as big endian, otherwise as little endian
     */
    public ByteStream(byte[] data, boolean bigEndian) {
        // The array is kept, not copied, so writes change the caller's array.
        this.data = data;
        this.position = 0;
        this.bigEndian = bigEndian;
    }

    /**
     * Skips the specified amount of bytes.
     * @param amount amount of bytes to skip
     */
    public final void skip(int amount) {
        this.position+=amount;
    }

    /**
     * Reads the next byte from the data array and returns it as unsigned integer ({@code 0..255})
     * @return the next byte as unsigned integer
     */
    public final int readUnsignedByte() {
        // Past the end this throws ArrayIndexOutOfBoundsException with position already advanced.
        return this.data[this.position++] & 255;
    }

    /**
     * Reads multiple bytes from the data array in the stream's byte order.
     * @param byteCount the number of bytes to read
     * @return the combined value
     */
    public final int readInt(int byteCount) {
        int remaining = byteCount;
        int result = 0;

        while (remaining-- > 0) {
            // Bytes are ORed without sign extension. Big endian 0x12 0x34 with byteCount 2 gives
            // 0x1234, little endian gives 0x3412. Reads of 1 to 3 bytes are never negative, and
            // shifts wrap modulo 32 beyond four bytes.
            result |= this.readUnsignedByte() << ((this.bigEndian ? remaining : byteCount - 1 - remaining) << 3);
        }

        return result;
    }

    /**
     * Writes one byte to the data array.
     */
    public final void writeByte(byte value) {
        this.data[this.position++] = value;
    }

    /**
     * Writes multiple bytes to the data array in the stream's byte order.
     * @param value the data to be written
     * @param byteCount the number of bytes to be written
     */
    public final void writeInt(int value, int byteCount) {
        int remaining = byteCount;

        while (remaining-- > 0) {
            // The cast keeps the low 8 bits of each shifted value, so bits above byteCount * 8 are
            // dropped.
            this.writeByte((byte) (value >> ((this.bigEndian ? remaining : byteCount - 1 - remaining) << 3)));
        }

    }

    /**
     * This method checks if the end of the stream is reached
     * by comparing the stream pointer to the data bounds.
     * @return true if the stream pointer has reached the end
     */
    public final boolean isAtEnd() {
        // A null array counts as ended.
        return this.data == null || this.position >= this.data.length;
    }
}
