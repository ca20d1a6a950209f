// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * NBT compound: named values of the NBT types (Byte, Short, Integer, Long, Float, Double, byte[], String,
 * List of one such type, class_2487, int[], long[]). Numeric getters convert between number types.
 */
public final class class_2487 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putByte(String key, byte value) { this.values.put(key, value); }
    public void putShort(String key, short value) { this.values.put(key, value); }
    public void putInt(String key, int value) { this.values.put(key, value); }
    public void putLong(String key, long value) { this.values.put(key, value); }
    public void putFloat(String key, float value) { this.values.put(key, value); }
    public void putDouble(String key, double value) { this.values.put(key, value); }
    public void putString(String key, String value) { this.values.put(key, value); }
    public void putByteArray(String key, byte[] value) { this.values.put(key, value); }
    public void putIntArray(String key, int[] value) { this.values.put(key, value); }
    public void putLongArray(String key, long[] value) { this.values.put(key, value); }
    public void put(String key, class_2487 value) { this.values.put(key, value); }

    /** A list; every element must have the same NBT type. */
    public void putList(String key, List<?> value) {
        this.values.put(key, new ArrayList<Object>(value));
    }

    public Optional<Byte> getByte(String key) { return number(key).map(Number::byteValue); }
    public Optional<Short> getShort(String key) { return number(key).map(Number::shortValue); }
    public Optional<Integer> getInt(String key) { return number(key).map(Number::intValue); }
    public Optional<Long> getLong(String key) { return number(key).map(Number::longValue); }
    public Optional<Float> getFloat(String key) { return number(key).map(Number::floatValue); }
    public Optional<Double> getDouble(String key) { return number(key).map(Number::doubleValue); }
    public Optional<byte[]> getByteArray(String key) { return typed(key, byte[].class); }

    @SuppressWarnings("unchecked")
    public Optional<List<Object>> getList(String key) {
        return typed(key, List.class).map(list -> (List<Object>) list);
    }

    /** The compound stored under {@code key}, if there is one. */
    public Optional<class_2487> method_10562(String key) {
        return typed(key, class_2487.class);
    }

    /** The raw value (one of the NBT types above), or null. */
    public Object get(String key) {
        return this.values.get(key);
    }

    public boolean contains(String key) {
        return this.values.containsKey(key);
    }

    public Object remove(String key) {
        return this.values.remove(key);
    }

    public Set<String> keySet() {
        return this.values.keySet();
    }

    public int size() {
        return this.values.size();
    }

    private Optional<Number> number(String key) {
        return typed(key, Number.class);
    }

    private <T> Optional<T> typed(String key, Class<T> type) {
        Object value = this.values.get(key);
        return type.isInstance(value) ? Optional.of(type.cast(value)) : Optional.empty();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : this.values.entrySet()) {
            if (out.length() > 1) out.append(',');
            Object v = entry.getValue();
            // Arrays print only as their type tag and length (a three-byte array gives [B;3]),
            // strings are quoted without escaping and numbers get no type suffix, so this text is
            // not the SNBT Minecraft prints, which lists array elements, escapes strings and marks
            // numbers as in 1b or 2L.
            String text = v instanceof byte[] b ? "[B;" + b.length + "]" : v instanceof int[] i ? "[I;" + i.length + "]"
                    : v instanceof long[] l ? "[L;" + l.length + "]" : v instanceof String s ? '"' + s + '"' : String.valueOf(v);
            out.append(entry.getKey()).append(':').append(text);
        }
        return out.append('}').toString();
    }
}
