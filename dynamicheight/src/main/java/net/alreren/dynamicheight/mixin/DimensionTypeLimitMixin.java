/*
 * Overwrites the Y-range limits of class_2874 once its static initializer has finished, computing
 * each one from those before it, so the order of the assignments matters.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_2874;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2874.class)
public abstract class DimensionTypeLimitMixin {
    @Shadow @Final @Mutable
    public static int field_28133;

    @Shadow @Final @Mutable
    public static int field_28134;

    @Shadow @Final @Mutable
    public static int field_28135;

    @Shadow @Final @Mutable
    public static int field_28136;

    @Shadow @Final @Mutable
    public static int field_35478;

    @Shadow @Final @Mutable
    public static int field_35479;

    @Inject(method = "<clinit>()V", at = @At("TAIL"))
    private static void dynamicheight$expandDimensionTypeLimits(CallbackInfo ci) {
        // Widen the encoded Y range to 16 bits and derive the dependent limits from it.
        field_28133 = 16;
        // With 16 bits: field_28134 = 65536, field_28135 = 32767, field_28136 = -32768,
        // field_35478 = 524272 and field_35479 = -524288. The decode mixins validate packet ranges
        // against these and cap section growth at 65536 >> 4 = 4096.
        field_28134 = 1 << field_28133;
        field_28135 = (field_28134 >> 1) - 1;
        field_28136 = field_28135 - field_28134 + 1;
        field_35478 = field_28135 << 4;
        field_35479 = field_28136 << 4;
    }
}
