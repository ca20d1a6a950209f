package net.alreren.dynamicheight.util;

import net.minecraft.RegistryAccess;
import net.minecraft.class_2874;
import net.minecraft.class_6880;
import net.alreren.dynamicheight.mixin.DimensionTypeAccessor;

public final class DimensionTypeUtil {

    private DimensionTypeUtil() {}

    /**
     * A copy of the dimension type with the given range (maxY exclusive).
     */
    public static class_2874 copyWithHeight(class_2874 dimensionType, int minY, int maxY) {
        // Only comp_651, comp_652 and comp_653 are passed to the constructor; the range fields are
        // written afterwards through the accessor.
        class_2874 copy = new class_2874(dimensionType.comp_651(), dimensionType.comp_652(), dimensionType.comp_653());
        DimensionTypeAccessor accessor = (DimensionTypeAccessor) (Object) copy;
        accessor.dynamicheight$setMinY(minY);
        accessor.dynamicheight$setHeight(maxY - minY);
        // Height and logical height both get the full span. For example, minY -64 and maxY 320
        // give 384.
        accessor.dynamicheight$setLogicalHeight(maxY - minY);
        return copy;
    }

    /**
     * Makes the holder, and the registry entry it stands for, give the updated type.
     */
    public static void bindUpdatedDimensionType(RegistryAccess registries, class_6880<class_2874> holder, class_2874 updated) {
        // The old value must be read before bindValue, or the registry scan below would look for
        // the new value.
        class_2874 previous = holder.comp_349();
        holder.bindValue(updated);
        // Entries are matched by identity, so only entries holding that exact instance are
        // swapped; an equal but distinct instance is left as it is.
        registries.dimensionTypes.replaceAll((id, type) -> type == previous ? updated : type);
    }
}
