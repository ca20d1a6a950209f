// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Chunk position (a 16x16 column). */
public final class class_1923 {
    public final int field_9181;
    public final int field_9180;

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    public class_1923(long packed) {
        this((int) packed, (int) (packed >>> 32));
    }

    public class_1923(class_2338 pos) {
        this(class_4076.method_18675(pos.method_10263()), class_4076.method_18675(pos.method_10260()));
    }

    /** Packs x (low 32 bits) and z (high 32 bits). */
    public static long method_8331(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public long method_8324() {
        return method_8331(this.field_9181, this.field_9180);
    }

    public int method_8326() {
        return class_4076.method_18688(this.field_9181);
    }

    public int method_8328() {
        return class_4076.method_18688(this.field_9180);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_1923 other && this.field_9181 == other.field_9181 && this.field_9180 == other.field_9180;
    }

    @Override
    public int hashCode() {
        // Hashes the packed x and z long, so hash codes differ from Minecraft's ChunkPos, which
        // mixes x and z with its own multiplier-based formula.
        return Long.hashCode(method_8324());
    }

    @Override
    public String toString() {
        return "[" + this.field_9181 + ", " + this.field_9180 + "]";
    }
}
