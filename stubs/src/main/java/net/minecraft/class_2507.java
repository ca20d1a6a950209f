// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * NBT reading and writing in the NBT binary format: a root compound (tag id 10, a name, the payload),
 * plain or gzip-compressed.
 */
public final class class_2507 {
    private static final int END = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6,
            BYTE_ARRAY = 7, STRING = 8, LIST = 9, COMPOUND = 10, INT_ARRAY = 11, LONG_ARRAY = 12;

    private class_2507() {
    }

    /** Reads an uncompressed root compound. */
    public static class_2487 method_10627(DataInput in) throws IOException {
        return readRoot(in, class_2505.method_53898());
    }

    /** Reads a gzip-compressed root compound. */
    public static class_2487 method_10629(InputStream in, class_2505 accounter) throws IOException {
        // Minecraft's NbtIo reads through a try-with-resources stream, so it closes the
        // decompressor and with it the given stream when the read ends; this stub closes neither.
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return readRoot(data, accounter);
    }

    /** Writes {@code tag} as an uncompressed root compound with an empty name. */
    public static void method_10628(class_2487 tag, DataOutput out) throws IOException {
        out.writeByte(COMPOUND);
        out.writeUTF("");
        writeCompound(tag, out);
    }

    /** Writes {@code tag} as a gzip-compressed root compound; {@code out} is left open. */
    public static void method_10634(class_2487 tag, OutputStream out) throws IOException {
        // Minecraft's NbtIo closes the compressing stream after writing, which also closes out;
        // this stub only flushes and finishes the gzip data and leaves out open.
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(gzip));
        method_10628(tag, data);
        data.flush();
        gzip.finish();
    }

    private static class_2487 readRoot(DataInput in, class_2505 accounter) throws IOException {
        int type = in.readUnsignedByte();
        if (type != COMPOUND) {
            throw new IOException("Root tag must be a named compound tag, got type " + type);
        }
        in.readUTF();
        return readCompound(in, accounter, 0);
    }

    private static class_2487 readCompound(DataInput in, class_2505 accounter, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        class_2487 tag = new class_2487();
        int type;
        while ((type = in.readUnsignedByte()) != END) {
            String key = in.readUTF();
            accounter.method_10623(key.length() * 2L + 36);
            putValue(tag, key, readPayload(in, type, accounter, depth));
        }
        return tag;
    }

    private static void putValue(class_2487 tag, String key, Object value) {
        if (value instanceof Byte v) tag.putByte(key, v);
        else if (value instanceof Short v) tag.putShort(key, v);
        else if (value instanceof Integer v) tag.putInt(key, v);
        else if (value instanceof Long v) tag.putLong(key, v);
        else if (value instanceof Float v) tag.putFloat(key, v);
        else if (value instanceof Double v) tag.putDouble(key, v);
        else if (value instanceof byte[] v) tag.putByteArray(key, v);
        else if (value instanceof String v) tag.putString(key, v);
        else if (value instanceof List<?> v) tag.putList(key, v);
        else if (value instanceof class_2487 v) tag.put(key, v);
        else if (value instanceof int[] v) tag.putIntArray(key, v);
        else if (value instanceof long[] v) tag.putLongArray(key, v);
    }

    private static Object readPayload(DataInput in, int type, class_2505 accounter, int depth) throws IOException {
        switch (type) {
            case BYTE: accounter.method_10623(9); return in.readByte();
            case SHORT: accounter.method_10623(10); return in.readShort();
            case INT: accounter.method_10623(12); return in.readInt();
            case LONG: accounter.method_10623(16); return in.readLong();
            case FLOAT: accounter.method_10623(12); return in.readFloat();
            case DOUBLE: accounter.method_10623(16); return in.readDouble();
            case STRING: {
                String s = in.readUTF();
                accounter.method_10623(36 + 2L * s.length());
                return s;
            }
            case BYTE_ARRAY: {
                int n = in.readInt();
                accounter.method_10623(24 + (long) n);
                byte[] a = new byte[n];
                in.readFully(a);
                return a;
            }
            case INT_ARRAY: {
                int n = in.readInt();
                accounter.method_10623(24 + 4L * n);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return a;
            }
            case LONG_ARRAY: {
                int n = in.readInt();
                accounter.method_10623(24 + 8L * n);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return a;
            }
            case LIST: {
                int elementType = in.readUnsignedByte();
                int n = in.readInt();
                accounter.method_10623(37 + 4L * n);
                List<Object> list = new ArrayList<>(Math.max(0, n));
                for (int i = 0; i < n; i++) list.add(readPayload(in, elementType, accounter, depth + 1));
                return list;
            }
            case COMPOUND:
                return readCompound(in, accounter, depth + 1);
            default:
                throw new IOException("Invalid NBT tag type " + type);
        }
    }

    private static void writeCompound(class_2487 tag, DataOutput out) throws IOException {
        for (String key : tag.keySet()) {
            Object value = tag.get(key);
            out.writeByte(typeOf(value));
            out.writeUTF(key);
            writePayload(value, out);
        }
        out.writeByte(END);
    }

    private static int typeOf(Object value) {
        if (value instanceof Byte) return BYTE;
        if (value instanceof Short) return SHORT;
        if (value instanceof Integer) return INT;
        if (value instanceof Long) return LONG;
        if (value instanceof Float) return FLOAT;
        if (value instanceof Double) return DOUBLE;
        if (value instanceof byte[]) return BYTE_ARRAY;
        if (value instanceof String) return STRING;
        if (value instanceof List<?>) return LIST;
        if (value instanceof class_2487) return COMPOUND;
        if (value instanceof int[]) return INT_ARRAY;
        if (value instanceof long[]) return LONG_ARRAY;
        throw new IllegalArgumentException("Not an NBT value: " + value);
    }

    private static void writePayload(Object value, DataOutput out) throws IOException {
        if (value instanceof Byte v) out.writeByte(v);
        else if (value instanceof Short v) out.writeShort(v);
        else if (value instanceof Integer v) out.writeInt(v);
        else if (value instanceof Long v) out.writeLong(v);
        else if (value instanceof Float v) out.writeFloat(v);
        else if (value instanceof Double v) out.writeDouble(v);
        else if (value instanceof String v) out.writeUTF(v);
        else if (value instanceof class_2487 v) writeCompound(v, out);
        else if (value instanceof byte[] v) {
            out.writeInt(v.length);
            out.write(v);
        } else if (value instanceof int[] v) {
            out.writeInt(v.length);
            for (int i : v) out.writeInt(i);
        } else if (value instanceof long[] v) {
            out.writeInt(v.length);
            for (long l : v) out.writeLong(l);
        } else if (value instanceof List<?> v) {
            out.writeByte(v.isEmpty() ? END : typeOf(v.get(0)));
            out.writeInt(v.size());
            for (Object element : v) writePayload(element, out);
        } else {
            throw new IllegalArgumentException("Not an NBT value: " + value);
        }
    }
}
