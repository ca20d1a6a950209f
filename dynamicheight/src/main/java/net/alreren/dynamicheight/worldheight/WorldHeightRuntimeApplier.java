/*
 * Normalizes the saved range, rebinds the world's dimension type holder to a height-adjusted copy
 * when comp_651 or comp_652 differ from the data, and then broadcasts the data in every case.
 */
package net.alreren.dynamicheight.worldheight;

import net.minecraft.class_2874;
import net.minecraft.class_3218;
import net.minecraft.class_6880;
import net.alreren.dynamicheight.network.WorldHeightNetwork;
import net.alreren.dynamicheight.util.DimensionTypeUtil;

final class WorldHeightRuntimeApplier {
    private WorldHeightRuntimeApplier() {
    }

    /**
     * Applies saved world height to the level's dimension type holder and broadcasts it.
     */
    static void apply(class_3218 world, WorldHeightSavedData data) {
        // Runs first so that the comparison and the broadcast both see the replaced range; it
        // changes the passed data through update.
        normalizeBrokenDefault(data);

        class_6880<class_2874> dimensionTypeRef = world.method_40134();
        class_2874 dimensionType = dimensionTypeRef.comp_349();

        // When both values already match, no copy is made and only the broadcast happens.
        if (dimensionType.comp_651() != data.minY() || dimensionType.comp_652() != data.height()) {
            class_2874 updatedDimensionType = DimensionTypeUtil.copyWithHeight(dimensionType, data.minY(), data.maxY());
            DimensionTypeUtil.bindUpdatedDimensionType(world.method_30349(), dimensionTypeRef, updatedDimensionType);
        }

        WorldHeightNetwork.broadcast(world, data);
    }

    /**
     * Replaces a vanilla-like range (minY -64, maxY up to 384) with the extended
     * range -64..32767.
     */
    private static void normalizeBrokenDefault(WorldHeightSavedData data) {
        // minY -64 with maxY 320 becomes -64..32767, while minY -64 with maxY 400, or minY -60, is
        // left unchanged.
        if (data.minY() == -64 && data.maxY() <= 384) {
            data.update(new WorldHeightData.Snapshot(-64, 32767));
        }
    }
}
