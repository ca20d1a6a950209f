// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

/**
 * A chunk: its position, its height accessor and one section per section Y of that range
 * (index = section Y - min section Y), plus heightmaps and sky light sources.
 */
public abstract class class_2791 implements class_5539 {
    protected final class_1923 field_34538;
    protected final class_2843 field_34537;
    protected final class_5539 field_34544;
    protected final class_2826[] field_34545;
    protected final class_8528 field_44708;
    protected final Map<class_2902.class_2903, class_2902> field_34541 = new EnumMap<>(class_2902.class_2903.class);
    protected final class_6749 field_34540;
    private long inhabitedTime;

    public class_2791(class_1923 pos, class_2843 upgradeData, class_5539 heightAccessor, class_11897 sectionFactory,
            long inhabitedTime, class_2826[] sections, class_6749 blendingData) {
        this.field_34538 = pos;
        this.field_34537 = upgradeData;
        this.field_34544 = heightAccessor;
        this.field_34545 = new class_2826[heightAccessor.method_32890()];
        this.inhabitedTime = inhabitedTime;
        this.field_34540 = blendingData;
        this.field_44708 = new class_8528(heightAccessor);
        if (sections != null) {
            // The real host copies only an array of exactly the same length; this copies the common part.
            System.arraycopy(sections, 0, this.field_34545, 0, Math.min(sections.length, this.field_34545.length));
        }
        method_38256(sectionFactory, this.field_34545);
    }

    /** Puts a new empty section into every null slot. */
    private static void method_38256(class_11897 sectionFactory, class_2826[] sections) {
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] == null) {
                sections[i] = new class_2826(sectionFactory);
            }
        }
    }

    public class_1923 method_12004() {
        return this.field_34538;
    }

    public class_2826[] method_12006() {
        return this.field_34545;
    }

    public class_2826 method_38259(int index) {
        return this.field_34545[index];
    }

    @Override
    public int method_31607() {
        return this.field_34544.method_31607();
    }

    @Override
    public int method_31605() {
        return this.field_34544.method_31605();
    }

    /** The height accessor world generation works in (the chunk itself). */
    public class_5539 method_39460() {
        return this;
    }

    /** Index of the highest section holding something other than air, or -1. */
    public int method_12040() {
        for (int i = this.field_34545.length - 1; i >= 0; i--) {
            if (!this.field_34545[i].method_38292()) {
                return i;
            }
        }
        return -1;
    }

    /** Biome at quart coordinates (x, z wrap inside the chunk; y is clamped to the chunk's range). */
    public class_6880<class_1959> method_16359(int x, int y, int z) {
        int minQuartY = class_5742.method_33100(method_31607());
        int maxQuartY = minQuartY + class_5742.method_33100(method_31605()) - 1;
        int clampedY = class_3532.method_15340(y, minQuartY, maxQuartY);
        int index = method_31602(class_5742.method_33101(clampedY));
        return this.field_34545[index].method_38293(x & 3, clampedY & 3, z & 3);
    }

    public abstract class_2680 method_8320(class_2338 pos);

    public abstract class_3610 method_8316(class_2338 pos);

    /** Sets a block; returns the previous state, or null when nothing changed. */
    public abstract class_2680 method_12010(class_2338 pos, class_2680 state, int flags);

    public class_2902 method_12032(class_2902.class_2903 type) {
        return this.field_34541.computeIfAbsent(type, t -> new class_2902(this, t));
    }

    public void method_12037(class_2902.class_2903 type, long[] data) {
        method_12032(type).method_12602(this, type, data);
    }

    public Map<class_2902.class_2903, class_2902> heightmaps() {
        return this.field_34541;
    }

    /** Recomputes the sky light sources from the sections. */
    public void method_51522() {
        this.field_44708.method_51540(this);
    }

    public class_8528 method_51523() {
        return this.field_44708;
    }

    public long method_12033() {
        return this.inhabitedTime;
    }
}
