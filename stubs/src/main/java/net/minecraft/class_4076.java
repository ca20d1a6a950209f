// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Section position (a 16x16x16 cube), and the static section coordinate helpers. */
public final class class_4076 {
    private final int x;
    private final int y;
    private final int z;

    private class_4076(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static class_4076 method_18676(int sectionX, int sectionY, int sectionZ) {
        return new class_4076(sectionX, sectionY, sectionZ);
    }

    public static class_4076 method_18681(class_1923 chunkPos, int sectionY) {
        return new class_4076(chunkPos.field_9181, sectionY, chunkPos.field_9180);
    }

    /** Block coordinate to section coordinate. */
    public static int method_18675(int blockCoord) {
        return blockCoord >> 4;
    }

    /** Block coordinate (double) to section coordinate. */
    public static int method_42615(double blockCoord) {
        return method_18675(class_3532.method_15357(blockCoord));
    }

    /** Section coordinate to its lowest block coordinate. */
    public static int method_18688(int sectionCoord) {
        return sectionCoord << 4;
    }

    /** Section coordinate to a block coordinate plus {@code offset}. */
    public static int method_32205(int sectionCoord, int offset) {
        return method_18688(sectionCoord) + offset;
    }

    /** Packs a section position: 22 bits X, 22 bits Z, 20 bits Y. */
    public static long method_18685(int sectionX, int sectionY, int sectionZ) {
        return ((long) sectionX & 0x3FFFFFL) << 42 | ((long) sectionY & 0xFFFFFL) | ((long) sectionZ & 0x3FFFFFL) << 20;
    }

    public static int method_18686(long packed) {
        return (int) (packed >> 42);
    }

    public static int method_18689(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int method_18690(long packed) {
        return (int) (packed << 22 >> 42);
    }

    public int method_18674() {
        return this.x;
    }

    public int method_18683() {
        return this.y;
    }

    public int method_18687() {
        return this.z;
    }

    public class_1923 method_18692() {
        return new class_1923(this.x, this.z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_4076 other && this.x == other.x && this.y == other.y && this.z == other.z;
    }

    @Override
    public int hashCode() {
        return (this.y + this.z * 31) * 31 + this.x;
    }

    @Override
    public String toString() {
        return "SectionPos[" + this.x + ", " + this.y + ", " + this.z + "]";
    }
}
