/*
 * Swaps a client world's dimension type for a copy with a new minimum Y and height, binds that
 * copy in place of the old one, and calls method_3279 on the client's field_1769 when the world is
 * the client's current one.
 */
package net.alreren.dynamicheight.client;

import net.minecraft.class_2874;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.alreren.dynamicheight.util.DimensionTypeUtil;

public final class ClientWorldHeightRuntimeApplier {

    private ClientWorldHeightRuntimeApplier() {
    }

    public static boolean apply(class_638 world, int minY, int maxY) {
        class_6880<class_2874> holder = world.method_40134();
        class_2874 current = holder.comp_349();
        // The swap is skipped and false returned when comp_651 equals minY and comp_652 equals
        // maxY - minY. For example, minY -64 and maxY 320 match a stored height of 384.
        if (current.comp_651() == minY && current.comp_652() == (maxY - minY)) {
            return false;
        }

        class_2874 updated = DimensionTypeUtil.copyWithHeight(current, minY, maxY);
        DimensionTypeUtil.bindUpdatedDimensionType(world.method_30349(), holder, updated);
        class_310 client = class_310.method_1551();
        // Only the world that the client holds in field_1687 triggers method_3279, and only while
        // field_1769 is non-null.
        if (client.field_1687 == world && client.field_1769 != null) {
            client.field_1769.method_3279();
        }
        return true;
    }
}
