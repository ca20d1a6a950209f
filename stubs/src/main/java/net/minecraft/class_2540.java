// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.util.ByteProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Packet buffer: a ByteBuf that hands every ByteBuf call to the buffer it wraps (so the wrapped buffer's
 * indices move too) and adds Minecraft's VarInt, string and identifier helpers.
 */
@SuppressWarnings("deprecation")
public class class_2540 extends ByteBuf {
    private final ByteBuf source;

    public class_2540(ByteBuf source) {
        this.source = source;
    }

    /** Writes a VarInt (7 bits a byte, low bits first). */
    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            this.source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        this.source.writeByte(value);
        return this;
    }

    /** Reads a VarInt. */
    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            // When five bytes all carry the continuation bit, this stub throws
            // IllegalStateException; Minecraft's VarInt reader throws a plain RuntimeException
            // with the same message.
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = this.source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public class_2540 method_53002(int value) {
        this.source.writeInt(value);
        return this;
    }

    public class_2540 method_52997(int value) {
        this.source.writeByte(value);
        return this;
    }

    public class_2540 method_52932() {
        this.source.markReaderIndex();
        return this;
    }

    public class_2540 method_52933() {
        this.source.resetReaderIndex();
        return this;
    }

    /** Writes a byte array: its length as a VarInt, then the bytes. */
    public class_2540 method_10813(byte[] bytes) {
        method_10804(bytes.length);
        this.source.writeBytes(bytes);
        return this;
    }

    public byte[] method_10795() {
        int length = method_10816();
        // Minecraft's no-argument readByteArray also caps the length at the readable bytes, but it
        // fails with Netty's DecoderException rather than IllegalStateException.
        if (length < 0 || length > this.source.readableBytes()) {
            throw new IllegalStateException("Byte array length " + length + " exceeds the readable bytes");
        }
        byte[] bytes = new byte[length];
        this.source.readBytes(bytes);
        return bytes;
    }

    /** Writes a UTF-8 string: its byte length as a VarInt, then the bytes. */
    public class_2540 method_10814(String text) {
        // This stub puts no limit on the text; Minecraft's one-argument writeString caps it at
        // 32767 characters and throws Netty's EncoderException beyond that.
        return method_10813(text.getBytes(StandardCharsets.UTF_8));
    }

    public String method_19772() {
        // This stub reads a string of any length the buffer holds; Minecraft's one-argument
        // readString limits it to 32767 characters and throws a DecoderException beyond that.
        return new String(method_10795(), StandardCharsets.UTF_8);
    }

    /** Writes an identifier as its "namespace:path" string. */
    public class_2540 method_10812(class_2960 id) {
        return method_10814(id.toString());
    }

    public class_2960 method_10810() {
        // Minecraft reads the identifier text with the same 32767-character string limit, which
        // this stub does not apply.
        return class_2960.method_60654(method_19772());
    }

    private ByteBuf wrap(ByteBuf result) {
        return result == this.source ? this : result;
    }

    // Plain delegation of every ByteBuf method to the wrapped buffer.
    @Override public ByteBufAllocator alloc() { return this.source.alloc(); }
    @Override public byte[] array() { return this.source.array(); }
    @Override public int arrayOffset() { return this.source.arrayOffset(); }
    @Override public ByteBuf asReadOnly() { return wrap(this.source.asReadOnly()); }
    @Override public int bytesBefore(byte a0) { return this.source.bytesBefore(a0); }
    @Override public int bytesBefore(int a0, byte a1) { return this.source.bytesBefore(a0, a1); }
    @Override public int bytesBefore(int a0, int a1, byte a2) { return this.source.bytesBefore(a0, a1, a2); }
    @Override public int capacity() { return this.source.capacity(); }
    @Override public ByteBuf capacity(int a0) { return wrap(this.source.capacity(a0)); }
    @Override public ByteBuf clear() { return wrap(this.source.clear()); }
    @Override public int compareTo(ByteBuf a0) { return this.source.compareTo(a0); }
    @Override public ByteBuf copy() { return wrap(this.source.copy()); }
    @Override public ByteBuf copy(int a0, int a1) { return wrap(this.source.copy(a0, a1)); }
    @Override public ByteBuf discardReadBytes() { return wrap(this.source.discardReadBytes()); }
    @Override public ByteBuf discardSomeReadBytes() { return wrap(this.source.discardSomeReadBytes()); }
    @Override public ByteBuf duplicate() { return wrap(this.source.duplicate()); }
    @Override public int ensureWritable(int a0, boolean a1) { return this.source.ensureWritable(a0, a1); }
    @Override public ByteBuf ensureWritable(int a0) { return wrap(this.source.ensureWritable(a0)); }
    @Override public boolean equals(Object a0) { return this.source.equals(a0); }
    @Override public int forEachByte(int a0, int a1, ByteProcessor a2) { return this.source.forEachByte(a0, a1, a2); }
    @Override public int forEachByte(ByteProcessor a0) { return this.source.forEachByte(a0); }
    @Override public int forEachByteDesc(int a0, int a1, ByteProcessor a2) { return this.source.forEachByteDesc(a0, a1, a2); }
    @Override public int forEachByteDesc(ByteProcessor a0) { return this.source.forEachByteDesc(a0); }
    @Override public boolean getBoolean(int a0) { return this.source.getBoolean(a0); }
    @Override public byte getByte(int a0) { return this.source.getByte(a0); }
    @Override public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { return wrap(this.source.getBytes(a0, a1, a2, a3)); }
    @Override public ByteBuf getBytes(int a0, byte[] a1) { return wrap(this.source.getBytes(a0, a1)); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) { return wrap(this.source.getBytes(a0, a1, a2, a3)); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2) { return wrap(this.source.getBytes(a0, a1, a2)); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1) { return wrap(this.source.getBytes(a0, a1)); }
    @Override public ByteBuf getBytes(int a0, OutputStream a1, int a2) throws IOException { return wrap(this.source.getBytes(a0, a1, a2)); }
    @Override public ByteBuf getBytes(int a0, ByteBuffer a1) { return wrap(this.source.getBytes(a0, a1)); }
    @Override public int getBytes(int a0, FileChannel a1, long a2, int a3) throws IOException { return this.source.getBytes(a0, a1, a2, a3); }
    @Override public int getBytes(int a0, GatheringByteChannel a1, int a2) throws IOException { return this.source.getBytes(a0, a1, a2); }
    @Override public char getChar(int a0) { return this.source.getChar(a0); }
    @Override public CharSequence getCharSequence(int a0, int a1, Charset a2) { return this.source.getCharSequence(a0, a1, a2); }
    @Override public double getDouble(int a0) { return this.source.getDouble(a0); }
    @Override public float getFloat(int a0) { return this.source.getFloat(a0); }
    @Override public int getInt(int a0) { return this.source.getInt(a0); }
    @Override public int getIntLE(int a0) { return this.source.getIntLE(a0); }
    @Override public long getLong(int a0) { return this.source.getLong(a0); }
    @Override public long getLongLE(int a0) { return this.source.getLongLE(a0); }
    @Override public int getMedium(int a0) { return this.source.getMedium(a0); }
    @Override public int getMediumLE(int a0) { return this.source.getMediumLE(a0); }
    @Override public short getShort(int a0) { return this.source.getShort(a0); }
    @Override public short getShortLE(int a0) { return this.source.getShortLE(a0); }
    @Override public short getUnsignedByte(int a0) { return this.source.getUnsignedByte(a0); }
    @Override public long getUnsignedInt(int a0) { return this.source.getUnsignedInt(a0); }
    @Override public long getUnsignedIntLE(int a0) { return this.source.getUnsignedIntLE(a0); }
    @Override public int getUnsignedMedium(int a0) { return this.source.getUnsignedMedium(a0); }
    @Override public int getUnsignedMediumLE(int a0) { return this.source.getUnsignedMediumLE(a0); }
    @Override public int getUnsignedShort(int a0) { return this.source.getUnsignedShort(a0); }
    @Override public int getUnsignedShortLE(int a0) { return this.source.getUnsignedShortLE(a0); }
    @Override public boolean hasArray() { return this.source.hasArray(); }
    @Override public boolean hasMemoryAddress() { return this.source.hasMemoryAddress(); }
    @Override public int hashCode() { return this.source.hashCode(); }
    @Override public int indexOf(int a0, int a1, byte a2) { return this.source.indexOf(a0, a1, a2); }
    @Override public ByteBuffer internalNioBuffer(int a0, int a1) { return this.source.internalNioBuffer(a0, a1); }
    @Override public boolean isDirect() { return this.source.isDirect(); }
    @Override public boolean isReadOnly() { return this.source.isReadOnly(); }
    @Override public boolean isReadable() { return this.source.isReadable(); }
    @Override public boolean isReadable(int a0) { return this.source.isReadable(a0); }
    @Override public boolean isWritable() { return this.source.isWritable(); }
    @Override public boolean isWritable(int a0) { return this.source.isWritable(a0); }
    @Override public ByteBuf markReaderIndex() { return wrap(this.source.markReaderIndex()); }
    @Override public ByteBuf markWriterIndex() { return wrap(this.source.markWriterIndex()); }
    @Override public int maxCapacity() { return this.source.maxCapacity(); }
    @Override public int maxWritableBytes() { return this.source.maxWritableBytes(); }
    @Override public long memoryAddress() { return this.source.memoryAddress(); }
    @Override public ByteBuffer nioBuffer() { return this.source.nioBuffer(); }
    @Override public ByteBuffer nioBuffer(int a0, int a1) { return this.source.nioBuffer(a0, a1); }
    @Override public int nioBufferCount() { return this.source.nioBufferCount(); }
    @Override public ByteBuffer[] nioBuffers() { return this.source.nioBuffers(); }
    @Override public ByteBuffer[] nioBuffers(int a0, int a1) { return this.source.nioBuffers(a0, a1); }
    @Override public ByteOrder order() { return this.source.order(); }
    @Override public ByteBuf order(ByteOrder a0) { return wrap(this.source.order(a0)); }
    @Override public boolean readBoolean() { return this.source.readBoolean(); }
    @Override public byte readByte() { return this.source.readByte(); }
    @Override public ByteBuf readBytes(byte[] a0, int a1, int a2) { return wrap(this.source.readBytes(a0, a1, a2)); }
    @Override public ByteBuf readBytes(byte[] a0) { return wrap(this.source.readBytes(a0)); }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1, int a2) { return wrap(this.source.readBytes(a0, a1, a2)); }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1) { return wrap(this.source.readBytes(a0, a1)); }
    @Override public ByteBuf readBytes(ByteBuf a0) { return wrap(this.source.readBytes(a0)); }
    @Override public ByteBuf readBytes(OutputStream a0, int a1) throws IOException { return wrap(this.source.readBytes(a0, a1)); }
    @Override public ByteBuf readBytes(ByteBuffer a0) { return wrap(this.source.readBytes(a0)); }
    @Override public int readBytes(FileChannel a0, long a1, int a2) throws IOException { return this.source.readBytes(a0, a1, a2); }
    @Override public ByteBuf readBytes(int a0) { return wrap(this.source.readBytes(a0)); }
    @Override public int readBytes(GatheringByteChannel a0, int a1) throws IOException { return this.source.readBytes(a0, a1); }
    @Override public char readChar() { return this.source.readChar(); }
    @Override public CharSequence readCharSequence(int a0, Charset a1) { return this.source.readCharSequence(a0, a1); }
    @Override public double readDouble() { return this.source.readDouble(); }
    @Override public float readFloat() { return this.source.readFloat(); }
    @Override public int readInt() { return this.source.readInt(); }
    @Override public int readIntLE() { return this.source.readIntLE(); }
    @Override public long readLong() { return this.source.readLong(); }
    @Override public long readLongLE() { return this.source.readLongLE(); }
    @Override public int readMedium() { return this.source.readMedium(); }
    @Override public int readMediumLE() { return this.source.readMediumLE(); }
    @Override public ByteBuf readRetainedSlice(int a0) { return wrap(this.source.readRetainedSlice(a0)); }
    @Override public short readShort() { return this.source.readShort(); }
    @Override public short readShortLE() { return this.source.readShortLE(); }
    @Override public ByteBuf readSlice(int a0) { return wrap(this.source.readSlice(a0)); }
    @Override public short readUnsignedByte() { return this.source.readUnsignedByte(); }
    @Override public long readUnsignedInt() { return this.source.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return this.source.readUnsignedIntLE(); }
    @Override public int readUnsignedMedium() { return this.source.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return this.source.readUnsignedMediumLE(); }
    @Override public int readUnsignedShort() { return this.source.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return this.source.readUnsignedShortLE(); }
    @Override public int readableBytes() { return this.source.readableBytes(); }
    @Override public int readerIndex() { return this.source.readerIndex(); }
    @Override public ByteBuf readerIndex(int a0) { return wrap(this.source.readerIndex(a0)); }
    @Override public int refCnt() { return this.source.refCnt(); }
    @Override public boolean release() { return this.source.release(); }
    @Override public boolean release(int a0) { return this.source.release(a0); }
    @Override public ByteBuf resetReaderIndex() { return wrap(this.source.resetReaderIndex()); }
    @Override public ByteBuf resetWriterIndex() { return wrap(this.source.resetWriterIndex()); }
    @Override public ByteBuf retain() { return wrap(this.source.retain()); }
    @Override public ByteBuf retain(int a0) { return wrap(this.source.retain(a0)); }
    @Override public ByteBuf retainedDuplicate() { return wrap(this.source.retainedDuplicate()); }
    @Override public ByteBuf retainedSlice() { return wrap(this.source.retainedSlice()); }
    @Override public ByteBuf retainedSlice(int a0, int a1) { return wrap(this.source.retainedSlice(a0, a1)); }
    @Override public ByteBuf setBoolean(int a0, boolean a1) { return wrap(this.source.setBoolean(a0, a1)); }
    @Override public ByteBuf setByte(int a0, int a1) { return wrap(this.source.setByte(a0, a1)); }
    @Override public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { return wrap(this.source.setBytes(a0, a1, a2, a3)); }
    @Override public ByteBuf setBytes(int a0, byte[] a1) { return wrap(this.source.setBytes(a0, a1)); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) { return wrap(this.source.setBytes(a0, a1, a2, a3)); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2) { return wrap(this.source.setBytes(a0, a1, a2)); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1) { return wrap(this.source.setBytes(a0, a1)); }
    @Override public int setBytes(int a0, InputStream a1, int a2) throws IOException { return this.source.setBytes(a0, a1, a2); }
    @Override public ByteBuf setBytes(int a0, ByteBuffer a1) { return wrap(this.source.setBytes(a0, a1)); }
    @Override public int setBytes(int a0, FileChannel a1, long a2, int a3) throws IOException { return this.source.setBytes(a0, a1, a2, a3); }
    @Override public int setBytes(int a0, ScatteringByteChannel a1, int a2) throws IOException { return this.source.setBytes(a0, a1, a2); }
    @Override public ByteBuf setChar(int a0, int a1) { return wrap(this.source.setChar(a0, a1)); }
    @Override public int setCharSequence(int a0, CharSequence a1, Charset a2) { return this.source.setCharSequence(a0, a1, a2); }
    @Override public ByteBuf setDouble(int a0, double a1) { return wrap(this.source.setDouble(a0, a1)); }
    @Override public ByteBuf setFloat(int a0, float a1) { return wrap(this.source.setFloat(a0, a1)); }
    @Override public ByteBuf setIndex(int a0, int a1) { return wrap(this.source.setIndex(a0, a1)); }
    @Override public ByteBuf setInt(int a0, int a1) { return wrap(this.source.setInt(a0, a1)); }
    @Override public ByteBuf setIntLE(int a0, int a1) { return wrap(this.source.setIntLE(a0, a1)); }
    @Override public ByteBuf setLong(int a0, long a1) { return wrap(this.source.setLong(a0, a1)); }
    @Override public ByteBuf setLongLE(int a0, long a1) { return wrap(this.source.setLongLE(a0, a1)); }
    @Override public ByteBuf setMedium(int a0, int a1) { return wrap(this.source.setMedium(a0, a1)); }
    @Override public ByteBuf setMediumLE(int a0, int a1) { return wrap(this.source.setMediumLE(a0, a1)); }
    @Override public ByteBuf setShort(int a0, int a1) { return wrap(this.source.setShort(a0, a1)); }
    @Override public ByteBuf setShortLE(int a0, int a1) { return wrap(this.source.setShortLE(a0, a1)); }
    @Override public ByteBuf setZero(int a0, int a1) { return wrap(this.source.setZero(a0, a1)); }
    @Override public ByteBuf skipBytes(int a0) { return wrap(this.source.skipBytes(a0)); }
    @Override public ByteBuf slice() { return wrap(this.source.slice()); }
    @Override public ByteBuf slice(int a0, int a1) { return wrap(this.source.slice(a0, a1)); }
    @Override public String toString() { return this.source.toString(); }
    @Override public String toString(Charset a0) { return this.source.toString(a0); }
    @Override public String toString(int a0, int a1, Charset a2) { return this.source.toString(a0, a1, a2); }
    @Override public ByteBuf touch() { return wrap(this.source.touch()); }
    @Override public ByteBuf touch(Object a0) { return wrap(this.source.touch(a0)); }
    @Override public ByteBuf unwrap() { return wrap(this.source.unwrap()); }
    @Override public int writableBytes() { return this.source.writableBytes(); }
    @Override public ByteBuf writeBoolean(boolean a0) { return wrap(this.source.writeBoolean(a0)); }
    @Override public ByteBuf writeByte(int a0) { return wrap(this.source.writeByte(a0)); }
    @Override public ByteBuf writeBytes(byte[] a0, int a1, int a2) { return wrap(this.source.writeBytes(a0, a1, a2)); }
    @Override public ByteBuf writeBytes(byte[] a0) { return wrap(this.source.writeBytes(a0)); }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) { return wrap(this.source.writeBytes(a0, a1, a2)); }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1) { return wrap(this.source.writeBytes(a0, a1)); }
    @Override public ByteBuf writeBytes(ByteBuf a0) { return wrap(this.source.writeBytes(a0)); }
    @Override public int writeBytes(InputStream a0, int a1) throws IOException { return this.source.writeBytes(a0, a1); }
    @Override public ByteBuf writeBytes(ByteBuffer a0) { return wrap(this.source.writeBytes(a0)); }
    @Override public int writeBytes(FileChannel a0, long a1, int a2) throws IOException { return this.source.writeBytes(a0, a1, a2); }
    @Override public int writeBytes(ScatteringByteChannel a0, int a1) throws IOException { return this.source.writeBytes(a0, a1); }
    @Override public ByteBuf writeChar(int a0) { return wrap(this.source.writeChar(a0)); }
    @Override public int writeCharSequence(CharSequence a0, Charset a1) { return this.source.writeCharSequence(a0, a1); }
    @Override public ByteBuf writeDouble(double a0) { return wrap(this.source.writeDouble(a0)); }
    @Override public ByteBuf writeFloat(float a0) { return wrap(this.source.writeFloat(a0)); }
    @Override public ByteBuf writeInt(int a0) { return wrap(this.source.writeInt(a0)); }
    @Override public ByteBuf writeIntLE(int a0) { return wrap(this.source.writeIntLE(a0)); }
    @Override public ByteBuf writeLong(long a0) { return wrap(this.source.writeLong(a0)); }
    @Override public ByteBuf writeLongLE(long a0) { return wrap(this.source.writeLongLE(a0)); }
    @Override public ByteBuf writeMedium(int a0) { return wrap(this.source.writeMedium(a0)); }
    @Override public ByteBuf writeMediumLE(int a0) { return wrap(this.source.writeMediumLE(a0)); }
    @Override public ByteBuf writeShort(int a0) { return wrap(this.source.writeShort(a0)); }
    @Override public ByteBuf writeShortLE(int a0) { return wrap(this.source.writeShortLE(a0)); }
    @Override public ByteBuf writeZero(int a0) { return wrap(this.source.writeZero(a0)); }
    @Override public int writerIndex() { return this.source.writerIndex(); }
    @Override public ByteBuf writerIndex(int a0) { return wrap(this.source.writerIndex(a0)); }
}
