// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf, written from the mod's calls.
package net.minecraft.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * Reads and writes primitives, var-ints, strings, block positions, UUIDs and compound tags on a
 * growable byte array of its own, with separate reader and writer indices, rather than on a
 * wrapped Netty buffer.
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;

    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf() { this.data = new byte[64]; }

    private void ensure(int extra) {
        if (writerIndex + extra > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + extra));
    }

    private void put(int b) {
        ensure(1);
        data[writerIndex++] = (byte) b;
    }

    private int get() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("read past end of buffer");
        return data[readerIndex++] & 0xFF;
    }

    /** Netty ByteBuf.readableBytes(). */
    public int readableBytes() { return writerIndex - readerIndex; }

    /** Netty ByteBuf.writeBoolean. */
    public FriendlyByteBuf writeBoolean(boolean value) {
        put(value ? 1 : 0);
        return this;
    }

    /** Netty ByteBuf.readBoolean. */
    public boolean readBoolean() { return get() != 0; }

    /** Netty ByteBuf.writeInt (big-endian). */
    public FriendlyByteBuf writeInt(int value) {
        put(value >>> 24);
        put(value >>> 16);
        put(value >>> 8);
        put(value);
        return this;
    }

    /** Netty ByteBuf.readInt. */
    public int readInt() { return get() << 24 | get() << 16 | get() << 8 | get(); }

    private void writeLongRaw(long value) {
        writeInt((int) (value >>> 32));
        writeInt((int) value);
    }

    private long readLongRaw() { return (long) readInt() << 32 | (readInt() & 0xFFFFFFFFL); }

    /** Netty ByteBuf.writeFloat. */
    public FriendlyByteBuf writeFloat(float value) {
        writeInt(Float.floatToRawIntBits(value));
        return this;
    }

    /** Netty ByteBuf.readFloat. */
    public float readFloat() { return Float.intBitsToFloat(readInt()); }

    /** Netty ByteBuf.writeDouble. */
    public FriendlyByteBuf writeDouble(double value) {
        writeLongRaw(Double.doubleToRawLongBits(value));
        return this;
    }

    /** Netty ByteBuf.readDouble. */
    public double readDouble() { return Double.longBitsToDouble(readLongRaw()); }

    /** writeVarInt(value). */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            put((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        put(value);
        return this;
    }

    /** readVarInt(). */
    public int m_130242_() {
        int result = 0;
        int shift = 0;
        int b;
        do {
            b = get();
            result |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalStateException("VarInt too big");
        } while ((b & 0x80) != 0);
        return result;
    }

    /** writeBlockPos(pos). */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        long packed = ((long) pos.m_123341_() & 0x3FFFFFFL) << 38 | ((long) pos.m_123343_() & 0x3FFFFFFL) << 12 | ((long) pos.m_123342_() & 0xFFFL);
        writeLongRaw(packed);
        return this;
    }

    /** readBlockPos(). */
    public BlockPos m_130135_() {
        long packed = readLongRaw();
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    /** writeUtf(value) with the default maximum of 32767. */
    public FriendlyByteBuf m_130070_(String value) { return m_130072_(value, MAX_STRING_LENGTH); }

    /** writeUtf(value, maxLength). */
    public FriendlyByteBuf m_130072_(String value, int maxLength) {
        // Throws IllegalArgumentException in this stub, where Minecraft throws Netty's
        // EncoderException.
        if (value.length() > maxLength) throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    /** readUtf() with the default maximum of 32767. */
    public String m_130277_() { return m_130136_(MAX_STRING_LENGTH); }

    /** readUtf(maxLength). */
    public String m_130136_(int maxLength) {
        int length = m_130242_();
        // These checks throw IllegalStateException, where Minecraft throws Netty's
        // DecoderException, so code that catches DecoderException will not catch them.
        if (length > maxLength * 3 || length < 0) throw new IllegalStateException("bad string length " + length);
        if (readerIndex + length > writerIndex) throw new IndexOutOfBoundsException("read past end of buffer");
        String value = new String(data, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        if (value.length() > maxLength) throw new IllegalStateException("String too long (" + value.length() + " > " + maxLength + ")");
        return value;
    }

    /** writeUUID(uuid). */
    public FriendlyByteBuf m_130077_(UUID uuid) {
        writeLongRaw(uuid.getMostSignificantBits());
        writeLongRaw(uuid.getLeastSignificantBits());
        return this;
    }

    /** readUUID(). */
    public UUID m_130259_() { return new UUID(readLongRaw(), readLongRaw()); }

    /** writeVarIntArray(values). */
    public FriendlyByteBuf m_130089_(int[] values) {
        m_130130_(values.length);
        for (int v : values) m_130130_(v);
        return this;
    }

    /** readVarIntArray(). */
    public int[] m_130100_() {
        int n = m_130242_();
        if (n < 0 || n > readableBytes()) throw new IllegalStateException("bad array length " + n);
        int[] values = new int[n];
        for (int i = 0; i < n; i++) values[i] = m_130242_();
        return values;
    }

    /** writeNbt(tag) (nullable): a type byte (0 for null), then the compound. */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) {
            put(0);
            return this;
        }
        put(10);
        try {
            tag.hostWrite(new DataOutputStream(new OutputStream() {
                @Override
                public void write(int b) { put(b); }
            }));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** readNbt() (nullable). */
    public CompoundTag m_130260_() {
        // No size limit applies here, unlike Minecraft, which reads the compound through an
        // NbtAccounter capped at 2097152 bytes.
        int type = get();
        if (type == 0) return null;
        if (type != 10) throw new IllegalStateException("not a compound tag: " + type);
        try {
            return CompoundTag.hostRead(new DataInputStream(new InputStream() {
                @Override
                public int read() { return readerIndex < writerIndex ? get() : -1; }
            }));
        } catch (IOException e) {
            throw new IllegalStateException("bad NBT in buffer", e);
        }
    }
}
