// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.Set;

/** Heightmap of a chunk: per column, one above the highest block the type counts (stored relative to the min Y). */
public final class class_2902 {
    private final class_2791 chunk;
    private final class_2903 type;
    private final class_3508 data;

    public class_2902(class_2791 chunk, class_2903 type) {
        this.chunk = chunk;
        this.type = type;
        this.data = new class_3508(Math.max(1, class_3532.method_15342(chunk.method_31605() + 1)), 256);
    }

    /** Fills the heightmaps of these types by scanning each column down from the highest non-empty section. */
    public static void method_16684(class_2791 chunk, Set<class_2903> types) {
        int top = chunk.method_12040();
        int startY = top < 0 ? chunk.method_31607() - 1 : class_4076.method_18688(chunk.method_31604(top)) + 15;
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (class_2903 type : types) {
            class_2902 heightmap = chunk.method_12032(type);
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int height = chunk.method_31607();
                    for (int y = startY; y >= chunk.method_31607(); y--) {
                        if (type.test(chunk.method_8320(pos.method_10103(x, y, z)))) {
                            height = y + 1;
                            break;
                        }
                    }
                    heightmap.setHeight(x, z, height);
                }
            }
        }
    }

    /** Updates column x, z (local) after {@code state} was placed at Y {@code y}; true if the height changed. */
    public boolean method_12597(int x, int y, int z, class_2680 state) {
        int first = method_12603(x, z);
        if (y <= first - 2) {
            return false;
        }
        if (this.type.test(state)) {
            if (y >= first) {
                setHeight(x, z, y + 1);
                return true;
            }
        } else if (first - 1 == y) {
            class_2338.class_2339 pos = new class_2338.class_2339();
            for (int below = y - 1; below >= this.chunk.method_31607(); below--) {
                if (this.type.test(this.chunk.method_8320(pos.method_10103(x, below, z)))) {
                    setHeight(x, z, below + 1);
                    return true;
                }
            }
            setHeight(x, z, this.chunk.method_31607());
            return true;
        }
        return false;
    }

    /** One above the highest counted block of column x, z (local 0..15). */
    public int method_12603(int x, int z) {
        return this.data.method_15211(x + z * 16) + this.chunk.method_31607();
    }

    private void setHeight(int x, int z, int height) {
        this.data.method_15210(x + z * 16, height - this.chunk.method_31607());
    }

    /** Takes raw data (from a packet); data of another size is ignored and the heightmap is recomputed. */
    public void method_12602(class_2791 chunk, class_2903 type, long[] raw) {
        long[] own = this.data.method_15212();
        if (own.length == raw.length) {
            System.arraycopy(raw, 0, own, 0, raw.length);
        } else {
            method_16684(chunk, Set.of(type));
        }
    }

    public long[] method_12598() {
        return this.data.method_15212();
    }

    /** Heightmap types; both count every block that is not air (all such blocks are solid or fluid here). */
    public enum class_2903 {
        field_13202,
        field_13197;

        /**
         * Every type counts any non-air block here, while each Minecraft heightmap type has its
         * own test, such as motion-blocking blocks.
         */
        boolean test(class_2680 state) {
            return !state.method_26215();
        }
    }
}
