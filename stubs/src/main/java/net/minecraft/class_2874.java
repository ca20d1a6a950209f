// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Dimension type: the vertical range of a dimension (min Y, height, logical height). */
public final class class_2874 {
    /** Bits of a packed Y coordinate. */
    public static final int field_28133;
    /** Number of Y values a dimension may span. */
    public static final int field_28134;
    /** Highest block Y a dimension may reach. */
    public static final int field_28135;
    /** Lowest block Y a dimension may reach. */
    public static final int field_28136;
    /** A Y far above any dimension. */
    public static final int field_35478;
    /** A Y far below any dimension. */
    public static final int field_35479;

    static {
        field_28133 = Integer.parseInt("12");
        field_28134 = (1 << field_28133) - 32;
        field_28135 = (field_28134 >> 1) - 1;
        field_28136 = field_28135 - field_28134 + 1;
        field_35478 = field_28135 << 4;
        field_35479 = field_28136 << 4;
    }

    private final int minY;
    private final int height;
    private final int logicalHeight;

    public class_2874(int minY, int height, int logicalHeight) {
        this.minY = minY;
        this.height = height;
        this.logicalHeight = logicalHeight;
    }

    public int comp_651() {
        return this.minY;
    }

    public int comp_652() {
        return this.height;
    }

    public int comp_653() {
        return this.logicalHeight;
    }

    @Override
    public String toString() {
        return "DimensionType[minY=" + this.minY + ", height=" + this.height + ", logicalHeight=" + this.logicalHeight + "]";
    }
}
