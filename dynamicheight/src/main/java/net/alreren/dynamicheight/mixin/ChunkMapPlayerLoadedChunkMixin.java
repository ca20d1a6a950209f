/*
 * Brackets each class_8608.method_52388 call. On entry it puts a center in VerticalPacketContext,
 * derived from the receiving player's position. On return it clears that context, so packets built
 * during the call see that player's center. Both hooks do nothing unless
 * VerticalStreaming.WINDOWED_PACKETS is set.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3244;
import net.minecraft.class_4076;
import net.minecraft.class_8608;
import net.alreren.dynamicheight.vertical.VerticalPacketContext;
import net.alreren.dynamicheight.vertical.VerticalStreaming;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_8608.class)
public abstract class ChunkMapPlayerLoadedChunkMixin {

    /**
     * Sets the windowed packet context, centred on the receiving player, while a chunk is being sent.
     */
    @Inject(method = "method_52388(Lnet/minecraft/class_3244;Lnet/minecraft/class_3218;Lnet/minecraft/class_2818;)V", at = @At("HEAD"))
    private static void dynamicheight$setPacketContext(class_3244 listener, class_3218 world, class_2818 chunk, CallbackInfo ci) {
        if (!VerticalStreaming.WINDOWED_PACKETS) return;
        // A listener without a player gets no context; the RETURN hook still runs its clear.
        if (listener.field_14140 == null) return;

        int minSectionY = world.method_32891();
        int maxSectionYInclusive = world.method_31597();
        // Chunk stream center follows the player's section position.
        int centerSectionY = class_4076.method_18675(listener.field_14140.method_31478());
        // Snapped and kept within the world's range from method_32891 to method_31597 inclusive.
        centerSectionY = VerticalStreaming.snappedCenterSectionYClamped(centerSectionY, minSectionY, maxSectionYInclusive);

        // The same method_18675 conversion used for Y is applied to X and Z to get the center
        // chunk.
        int centerChunkX = class_4076.method_18675(listener.field_14140.method_31477());
        int centerChunkZ = class_4076.method_18675(listener.field_14140.method_31479());

        VerticalPacketContext.set(centerSectionY, centerChunkX, centerChunkZ);
    }

    @Inject(method = "method_52388(Lnet/minecraft/class_3244;Lnet/minecraft/class_3218;Lnet/minecraft/class_2818;)V", at = @At("RETURN"))
    private static void dynamicheight$clearPacketContext(class_3244 listener, class_3218 world, class_2818 chunk, CallbackInfo ci) {
        if (!VerticalStreaming.WINDOWED_PACKETS) return;
        VerticalPacketContext.clear();
    }
}
