/*
 * Makes method_12262 answer false early when field_12877 is zero, or when field_12882 and
 * field_12881 are both zero; in every other case the original method decides.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_2826;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2826.class)
public abstract class LevelChunkSectionMixin {
    @Shadow
    private short field_12877;

    @Shadow
    private short field_12882;

    @Shadow
    private short field_12881;

    @Inject(method = "method_12262()Z", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$disableRandomTickIfNoTickables(CallbackInfoReturnable<Boolean> cir) {
        if (field_12877 == 0) {
            cir.setReturnValue(false);
            return;
        }

        // Both counters must be zero here; one non-zero value is enough to let the original run.
        if (field_12882 == 0 && field_12881 == 0) {
            cir.setReturnValue(false);
        }
    }
}
