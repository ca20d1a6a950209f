package net.alreren.dynamicheight.client;

import net.minecraft.class_2874;
import net.alreren.dynamicheight.worldheight.WorldHeightData;

/**
 * The height range typed on the Create World screen; a new world takes it.
 */
public final class WorldHeightSettings {
    public static final int DEFAULT_MIN_Y = -64;
    public static final int DEFAULT_MAX_Y = 320;

    /**
     * Null until initializeDefaults runs. Each setter reads the other bound from it, so it must be
     * set first. Each setter replaces the whole snapshot.
     */
    private static volatile WorldHeightData.Snapshot selected;

    private WorldHeightSettings() {
    }

    public static void initializeDefaults() {
        selected = new WorldHeightData.Snapshot(DEFAULT_MIN_Y, DEFAULT_MAX_Y);
    }

    /**
     * The range for a new world, or null when no client set one (a dedicated server).
     */
    public static WorldHeightData.Snapshot selectedRange() {
        return selected;
    }

    public static void setMinY(int minY) {
        selected = new WorldHeightData.Snapshot(clampMin(minY), selected.maxY());
    }

    public static void setMaxY(int maxY) {
        selected = new WorldHeightData.Snapshot(selected.minY(), clampMax(maxY));
    }

    /**
     * The cap of DEFAULT_MAX_Y - 16 = 304 keeps any clamped min below any clamped max, which is at
     * least 320. Rounding goes toward negative infinity: 37 becomes 32 and -70 becomes -80.
     */
    static int clampMin(int min) {
        if (min < class_2874.field_28136) min = class_2874.field_28136;
        if (min > DEFAULT_MAX_Y - 16) min = DEFAULT_MAX_Y - 16; // at least one section below the lowest max
        return min >> 4 << 4; // down to a section boundary
    }

    /**
     * Never below 320. Rounding up turns 321 into 336 and leaves 320 unchanged.
     */
    static int clampMax(int max) {
        if (max < DEFAULT_MAX_Y) max = DEFAULT_MAX_Y;
        if (max > class_2874.field_28135 + 1) max = class_2874.field_28135 + 1;
        return (max + 15) >> 4 << 4; // up to a section boundary
    }
}
