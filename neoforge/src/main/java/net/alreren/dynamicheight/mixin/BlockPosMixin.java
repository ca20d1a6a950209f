/*
 * Overwrites the bit layout BlockPos uses to pack coordinates into a long right after its static
 * initializer runs, so X and Z each get 24 bits and Y gets 64 - 24 - 24 = 16 bits.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Repacks BlockPos longs with 24 bits each for X and Z, giving the remaining bits to Y.
 */
@Mixin(BlockPos.class)
public class BlockPosMixin {

    @Shadow
    @Final
    @Mutable
    private static int PACKED_X_LENGTH;
    @Shadow
    @Final
    @Mutable
    private static int PACKED_Y_LENGTH;
    @Shadow
    @Final
    @Mutable
    private static int PACKED_Z_LENGTH;
    @Shadow
    @Final
    @Mutable
    private static long PACKED_X_MASK;
    @Shadow
    @Final
    @Mutable
    private static long PACKED_Y_MASK;
    @Shadow
    @Final
    @Mutable
    private static long PACKED_Z_MASK;
    @Shadow
    @Final @Mutable
    private static int Z_OFFSET;
    @Shadow
    @Final @Mutable
    private static int X_OFFSET;

    /**
     * Injecting at the TAIL of <clinit> lets the vanilla values be computed first and then
     * replaced. Masks follow from the lengths: 24 bits gives 0xFFFFFF and 16 bits gives 0xFFFF. Z
     * sits just above Y at bit 16, and X sits above Z at bit 16 + 24 = 40.
     */
    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void dynamicheight$expandPackedY(CallbackInfo ci) {
        PACKED_X_LENGTH = 24;
        PACKED_Z_LENGTH = 24;
        PACKED_Y_LENGTH = 64 - PACKED_X_LENGTH - PACKED_Z_LENGTH;
        PACKED_X_MASK = (1L << PACKED_X_LENGTH) - 1L;
        PACKED_Y_MASK = (1L << PACKED_Y_LENGTH) - 1L;
        PACKED_Z_MASK = (1L << PACKED_Z_LENGTH) - 1L;
        Z_OFFSET = PACKED_Y_LENGTH;
        X_OFFSET = PACKED_Y_LENGTH + PACKED_Z_LENGTH;
    }
}
