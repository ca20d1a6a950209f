/*
 * A mutable minY and exclusive maxY for one dimension, built either from the Create World
 * selection for a new world or from NBT, with the dimension type filling any gap. update
 * overwrites both bounds together from a snapshot.
 */
package net.alreren.dynamicheight.worldheight;

import net.minecraft.class_2487;
import net.minecraft.class_2874;
import net.alreren.dynamicheight.client.WorldHeightSettings;

/**
 * The height range kept for one dimension.
 */
public final class WorldHeightSavedData {
    private static final String KEY_MIN = "minY";
    private static final String KEY_MAX = "maxY";

    private int minY;
    private int maxY;

    public WorldHeightSavedData(int minY, int maxY) {
        this.minY = minY;
        this.maxY = maxY;
    }

    public int minY() {
        return this.minY;
    }

    public int maxY() {
        return this.maxY;
    }

    public int height() {
        return this.maxY - this.minY;
    }

    /**
     * Both bounds are copied together, so height() follows the snapshot's height.
     */
    public void update(WorldHeightData.Snapshot snapshot) {
        this.minY = snapshot.minY();
        this.maxY = snapshot.maxY();
    }

    /**
     * The range of a new world: the one typed on the Create World screen, else the dimension type's.
     */
    public static WorldHeightSavedData createFromDimension(class_2874 dimensionType) {
        // selectedRange() is null when no client set one, so the range then comes from the
        // dimension type.
        WorldHeightData.Snapshot selected = WorldHeightSettings.selectedRange();
        if (selected != null) {
            return new WorldHeightSavedData(selected.minY(), selected.maxY());
        }
        // The exclusive top is the type's minimum plus its height, for example -64 + 384 = 320.
        return new WorldHeightSavedData(dimensionType.comp_651(), dimensionType.comp_651() + dimensionType.comp_652());
    }

    public static WorldHeightSavedData load(class_2487 nbt, class_2874 dimensionType) {
        // Each key falls back on its own, so a tag with only minY keeps that value and takes the
        // type's top as maxY.
        int minY = nbt.getInt(KEY_MIN).orElse(dimensionType.comp_651());
        int maxY = nbt.getInt(KEY_MAX).orElse(dimensionType.comp_651() + dimensionType.comp_652());
        return new WorldHeightSavedData(minY, maxY);
    }
}
