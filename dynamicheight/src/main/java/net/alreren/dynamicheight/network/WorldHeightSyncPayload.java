/*
 * Carries minY and maxY bounds, with no dimension, as a network payload under the
 * dynamicheight:sync type; write encodes the two values and read decodes them in the same order.
 */
package net.alreren.dynamicheight.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record WorldHeightSyncPayload(int minY, int maxY) implements class_8710 {
    public static final class_9154<WorldHeightSyncPayload> TYPE = new class_9154<>(class_2960.method_60655("dynamicheight", "sync"));
    public static final class_9139<class_2540, WorldHeightSyncPayload> CODEC = class_9139.method_56437(WorldHeightSyncPayload::write, WorldHeightSyncPayload::read);

    private static void write(class_2540 buf, WorldHeightSyncPayload payload) {
        buf.method_53002(payload.minY());
        buf.method_53002(payload.maxY());
    }

    /**
     * Must read minY before maxY to match write, or the bounds come back swapped.
     */
    private static WorldHeightSyncPayload read(class_2540 buf) {
        int minY = buf.readInt();
        int maxY = buf.readInt();
        return new WorldHeightSyncPayload(minY, maxY);
    }

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
