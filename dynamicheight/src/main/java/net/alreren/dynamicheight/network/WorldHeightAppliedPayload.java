/*
 * Carries a dimension identifier with minY and maxY bounds as a network payload under the
 * dynamicheight:applied type; the codec pairs write with read, and the two must handle the three
 * fields in the same order.
 */
package net.alreren.dynamicheight.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record WorldHeightAppliedPayload(class_2960 dimension, int minY, int maxY) implements class_8710 {
    public static final class_9154<WorldHeightAppliedPayload> TYPE = new class_9154<>(class_2960.method_60655("dynamicheight", "applied"));
    public static final class_9139<class_2540, WorldHeightAppliedPayload> CODEC = class_9139.method_56437(WorldHeightAppliedPayload::write, WorldHeightAppliedPayload::read);

    private static void write(class_2540 buf, WorldHeightAppliedPayload payload) {
        buf.method_10812(payload.dimension());
        buf.method_53002(payload.minY());
        buf.method_53002(payload.maxY());
    }

    /**
     * Reads the fields in the order write emits them (dimension, then minY, then maxY); reordering
     * either side breaks decoding.
     */
    private static WorldHeightAppliedPayload read(class_2540 buf) {
        class_2960 dimension = buf.method_10810();
        int minY = buf.readInt();
        int maxY = buf.readInt();
        return new WorldHeightAppliedPayload(dimension, minY, maxY);
    }

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
