// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Block position, and its packing into a long (X | Z | Y, widths set in the static block). */
public class class_2338 {
    /** Bits of X and of Z in a packed position. */
    private static final int field_54978;
    /** Bits of Y in a packed position. */
    private static final int field_10975;
    private static final long field_10976;
    private static final long field_10974;
    private static final long field_10973;
    /** Shift of Z in a packed position (Y sits at shift 0). */
    private static final int field_10983;
    /** Shift of X in a packed position. */
    private static final int field_10981;

    static {
        field_54978 = 1 + (32 - Integer.numberOfLeadingZeros(30000000 - 1));
        field_10975 = 64 - 2 * field_54978;
        field_10976 = (1L << field_54978) - 1L;
        field_10974 = (1L << field_10975) - 1L;
        field_10973 = (1L << field_54978) - 1L;
        field_10983 = field_10975;
        field_10981 = field_10975 + field_54978;
    }


    protected int x;
    protected int y;
    protected int z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int method_10263() {
        return this.x;
    }

    public int method_10264() {
        return this.y;
    }

    public int method_10260() {
        return this.z;
    }

    public static long method_10064(int x, int y, int z) {
        long packed = 0L;
        packed |= ((long) x & field_10976) << field_10981;
        packed |= ((long) y & field_10974);
        packed |= ((long) z & field_10973) << field_10983;
        return packed;
    }

    public static int method_10061(long packed) {
        return (int) (packed << 64 - field_10981 - field_54978 >> 64 - field_54978);
    }

    public static int method_10071(long packed) {
        return (int) (packed << 64 - field_10975 >> 64 - field_10975);
    }

    public static int method_10083(long packed) {
        return (int) (packed << 64 - field_10983 - field_54978 >> 64 - field_54978);
    }

    public static class_2338 method_10092(long packed) {
        return new class_2338(method_10061(packed), method_10071(packed), method_10083(packed));
    }

    public long method_10063() {
        return method_10064(this.x, this.y, this.z);
    }

    /** An immutable copy (this position itself unless it is mutable). */
    public class_2338 method_10062() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2338 other && this.x == other.x && this.y == other.y && this.z == other.z;
    }

    @Override
    public int hashCode() {
        return (this.y + this.z * 31) * 31 + this.x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + this.x + ", y=" + this.y + ", z=" + this.z + "}";
    }

    /** Mutable block position. */
    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339(int x, int y, int z) {
            super(x, y, z);
        }

        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public class_2339 method_10101(class_2338 pos) {
            return method_10103(pos.method_10263(), pos.method_10264(), pos.method_10260());
        }

        public class_2339 method_25505(class_2338 pos, class_2350 direction) {
            return method_10103(pos.method_10263() + direction.method_10148(), pos.method_10264() + direction.method_10164(),
                    pos.method_10260() + direction.method_10165());
        }

        public class_2339 method_33098(int y) {
            this.y = y;
            return this;
        }

        public class_2339 method_10098(class_2350 direction) {
            return method_10103(this.x + direction.method_10148(), this.y + direction.method_10164(), this.z + direction.method_10165());
        }

        @Override
        public class_2338 method_10062() {
            return new class_2338(this.x, this.y, this.z);
        }
    }
}
