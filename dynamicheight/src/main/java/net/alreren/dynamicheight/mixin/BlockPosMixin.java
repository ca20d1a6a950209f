/*
 * Re-sets the static bit widths, masks and shift offsets of class_2338 once its static initializer
 * has finished, splitting 64 bits into two 24-bit parts and one 16-bit part.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2338.class)
public class BlockPosMixin {

    @Final
    @Mutable
    @Shadow
    private static int field_54978;

    @Final
    @Mutable
    @Shadow
    private static int field_10975;

    @Final
    @Mutable
    @Shadow
    private static long field_10976;

    @Final
    @Mutable
    @Shadow
    private static long field_10974;

    @Final
    @Mutable
    @Shadow
    private static long field_10973;

    @Final
    @Mutable
    @Shadow
    private static int field_10983;

    @Final
    @Mutable
    @Shadow
    private static int field_10981;

    /**
     * Worked values: field_10975 = 64 - 48 = 16. The masks are 2^24 - 1 for field_10976 and
     * field_10973 and 2^16 - 1 for field_10974. The shifts are field_10983 = 16 and field_10981 =
     * 16 + 24 = 40. The widths are assigned first because the masks and shifts are computed from
     * them.
     */
    @Inject(method = "<clinit>()V", at = @At("TAIL"))
    private static void dynamicheight$expandPackedY(CallbackInfo ci) {
        final int horizontalBits = 24;

        field_54978 = horizontalBits;
        field_10975 = 64 - horizontalBits * 2;

        field_10976 = (1L << field_54978) - 1L;
        field_10974 = (1L << field_10975) - 1L;
        field_10973 = (1L << field_54978) - 1L;

        field_10983 = field_10975;
        field_10981 = field_10975 + field_54978;

    }

}
