// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/**
 * Sky light sources of a chunk: per column, the lowest Y that sees the sky (stored relative to the min Y;
 * all columns start at the min Y).
 */
public class class_8528 {
    private final int field_44712;
    private final class_6490 field_44713;
    private final class_2338.class_2339 field_44714 = new class_2338.class_2339();
    private final class_2338.class_2339 field_44715 = new class_2338.class_2339();

    public class_8528(class_5539 level) {
        this.field_44712 = level.method_31607();
        this.field_44713 = new class_3508(Math.max(1, class_3532.method_15342(level.method_31605() + 1)), 256);
    }

    /** Recomputes every column from the chunk's sections. */
    public void method_51540(class_2791 chunk) {
        int top = chunk.method_12040();
        if (top == -1) {
            method_51534(this.field_44712);
            return;
        }
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int lowest = Math.max(findLowestSourceY(chunk, top, x, z), this.field_44712);
                method_51543(method_51545(x, z), lowest);
            }
        }
    }

    private int findLowestSourceY(class_2791 chunk, int topSectionIndex, int x, int z) {
        int topY = class_4076.method_18688(chunk.method_31604(topSectionIndex) + 1);
        class_2338.class_2339 pos = this.field_44714.method_10103(x, topY, z);
        class_2338.class_2339 below = this.field_44715.method_25505(pos, class_2350.field_11033);
        class_2680 above = class_2246.field_10124.method_9564();
        for (int i = topSectionIndex; i >= 0; i--) {
            class_2826 section = chunk.method_38259(i);
            if (section == null || section.method_38292()) {
                above = class_2246.field_10124.method_9564();
                pos.method_33098(class_4076.method_18688(chunk.method_31604(i)));
                below.method_33098(pos.method_10264() - 1);
                continue;
            }
            for (int y = 15; y >= 0; y--) {
                class_2680 current = section.method_12254(x, y, z);
                if (method_51539(above, current)) {
                    return pos.method_10264();
                }
                above = current;
                pos.method_10101(below);
                below.method_10098(class_2350.field_11033);
            }
        }
        return this.field_44712;
    }

    /** The lowest Y of column x, z (local 0..15) that sees the sky. */
    public int method_51546(int x, int z) {
        return this.field_44713.method_15211(method_51545(x, z)) + this.field_44712;
    }

    protected void method_51534(int y) {
        int relative = y - this.field_44712;
        for (int i = 0; i < 256; i++) {
            this.field_44713.method_15210(i, relative);
        }
    }

    protected void method_51543(int index, int y) {
        this.field_44713.method_15210(index, y - this.field_44712);
    }

    private static int method_51545(int x, int z) {
        return x + z * 16;
    }

    /** The edge between {@code above} and {@code current} stops sky light when {@code current} blocks light. */
    private static boolean method_51539(class_2680 above, class_2680 current) {
        // This stub ignores above, unlike Minecraft, which also blocks the edge when the two
        // states' occlusion shapes close the shared face.
        return current.method_26193() != 0;
    }
}
