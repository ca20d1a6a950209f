package net.alreren.dynamicheight.mixin;

import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Optimization for out-of-window / empty sections.
 * <p>
 * Force "not randomly ticking" when a section is completely empty or holds no ticking
 * blocks or fluids.
 */
@Mixin(LevelChunkSection.class)
public abstract class LevelChunkSectionMixin {

    @Shadow private short nonEmptyBlockCount;
    @Shadow private short tickingBlockCount;
    @Shadow private short tickingFluidCount;

    /**
     * This only ever forces false. A section with any ticking block or fluid falls through to
     * vanilla's own check.
     */
    @Inject(method = "isRandomlyTicking()Z", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$disableRandomTickIfNoTickables(final CallbackInfoReturnable<Boolean> cir) {
        if (this.nonEmptyBlockCount == 0) {
            cir.setReturnValue(false);
        } else if (this.tickingBlockCount == 0 && this.tickingFluidCount == 0) {
            cir.setReturnValue(false);
        }
    }
}
