// Stand-in for the outside utility library (lansaren.util), which no registry serves.
package lansaren.util.memory;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer written big-endian, like java.io.DataOutput. writeString writes the
 * UTF-8 byte count as an int (-1 for null), then the bytes.
 */
public class MemoryDataOutput {

    private byte[] buffer = new byte[256];
    private int size;

    public MemoryDataOutput() {
    }

    /** Forgets what was written; the buffer is kept. */
    public void reset() {
        size = 0;
    }

    /** The backing array; its first getSize() bytes are the ones written. */
    public byte[] getBuffer() {
        return buffer;
    }

    public int getSize() {
        return size;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, size);
    }

    public void writeByte(int value) {
        ensure(1);
        buffer[size++] = (byte) value;
    }

    public void writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
    }

    public void writeShort(int value) {
        ensure(2);
        buffer[size++] = (byte) (value >>> 8);
        buffer[size++] = (byte) value;
    }

    public void writeInt(int value) {
        ensure(4);
        for (int shift = 24; shift >= 0; shift -= 8) {
            buffer[size++] = (byte) (value >>> shift);
        }
    }

    public void writeLong(long value) {
        ensure(8);
        for (int shift = 56; shift >= 0; shift -= 8) {
            buffer[size++] = (byte) (value >>> shift);
        }
    }

    public void writeFloat(float value) {
        writeInt(Float.floatToIntBits(value));
    }

    public void writeDouble(double value) {
        writeLong(Double.doubleToLongBits(value));
    }

    public void write(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, buffer, size, bytes.length);
        size += bytes.length;
    }

    public void writeString(CharSequence value) {
        if (value == null) {
            writeInt(-1);
            return;
        }
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        writeInt(bytes.length);
        write(bytes);
    }

    private void ensure(int more) {
        if (size + more > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + more));
        }
    }
}
