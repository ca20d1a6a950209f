/*
 * Guards method_14051 at its head: the player set for the position's chunk key is looked up in
 * field_17453, and when there is no entry the call is cancelled before the original body runs;
 * otherwise the original runs unchanged.
 */
package net.alreren.dynamicheight.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import net.minecraft.class_3204;
import net.minecraft.class_3222;
import net.minecraft.class_4076;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3204.class)
public abstract class DistanceManagerMixin {
    @Shadow
    @Final
    private Long2ObjectMap<ObjectSet<class_3222>> field_17453;

    @Inject(method = "method_14051(Lnet/minecraft/class_4076;Lnet/minecraft/class_3222;)V", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$guardRemovePlayer(class_4076 pos, class_3222 player, CallbackInfo ci) {
        // The long key from method_8324 indexes the Long2ObjectMap directly. An entry holding an
        // empty set is not null and does not cancel.
        long chunkKey = pos.method_18692().method_8324();
        ObjectSet<class_3222> players = field_17453.get(chunkKey);

        // Skip the removal when no players are tracked for this chunk.
        if (players == null) {
            ci.cancel();
        }
    }
}
