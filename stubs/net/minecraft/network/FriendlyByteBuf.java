// Stand-in for Minecraft's FriendlyByteBuf: a Netty ByteBuf with VarInts, strings and byte arrays.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/**
 * This stub wraps a ByteBuf and offers only the methods below, unlike Minecraft's class, which
 * extends ByteBuf.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** Seven bits a byte, low first; the high bit says more follow. A negative value takes 5 bytes. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    public FriendlyByteBuf m_130072_(String text, int max) {
        if (text.length() > max) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + max + ")");
        return m_130087_(text.getBytes(StandardCharsets.UTF_8));
    }

    public String m_130136_(int max) {
        // a character takes at most 3 bytes of UTF-8
        var text = new String(m_130101_(max * 3), StandardCharsets.UTF_8);
        if (text.length() > max) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + max + ")");
        return text;
    }

    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] m_130101_(int max) {
        int size = m_130242_();
        if (size < 0 || size > max) throw new IllegalArgumentException("ByteArray with size " + size + " is bigger than allowed " + max);
        var bytes = new byte[size];
        source.readBytes(bytes);
        return bytes;
    }

    public void writeBoolean(boolean value) { source.writeBoolean(value); }
    public boolean readBoolean() { return source.readBoolean(); }
    public void writeDouble(double value) { source.writeDouble(value); }
    public double readDouble() { return source.readDouble(); }
    public void writeFloat(float value) { source.writeFloat(value); }
    public float readFloat() { return source.readFloat(); }
}
