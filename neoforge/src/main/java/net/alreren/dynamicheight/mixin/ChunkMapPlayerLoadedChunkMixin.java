/*
 * Wraps each chunk send so the packet context carries the player's snapped vertical section centre
 * while the packet is built, then clears it when sending returns.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.chunk.LevelChunk;
import net.alreren.dynamicheight.vertical.VerticalPacketContext;
import net.alreren.dynamicheight.vertical.VerticalStreaming;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerChunkSender.class)
public abstract class ChunkMapPlayerLoadedChunkMixin {

    @Inject(method = "sendChunk", at = @At("HEAD"))
    private static void dynamicheight$setPacketContext(ServerGamePacketListenerImpl listener, ServerLevel level, LevelChunk chunk, CallbackInfo ci) {
        // Without a player, no context is set; the RETURN inject still clears it.
        if (listener.player == null) return;

        // Block Y becomes a section Y (blockY >> 4), which VerticalStreaming snaps before it is
        // stored.
        int playerSectionY = SectionPos.blockToSectionCoord(listener.player.getBlockY());
        int verticalCenter = VerticalStreaming.snappedCenterSectionY(playerSectionY);
        VerticalPacketContext.set(listener.player, verticalCenter);
    }

    @Inject(method = "sendChunk", at = @At("RETURN"))
    private static void dynamicheight$clearPacketContext(ServerGamePacketListenerImpl listener, ServerLevel level, LevelChunk chunk, CallbackInfo ci) {
        // Clearing on return keeps this player's centre from carrying over into later sends on the
        // same thread.
        VerticalPacketContext.clear();
    }
}
