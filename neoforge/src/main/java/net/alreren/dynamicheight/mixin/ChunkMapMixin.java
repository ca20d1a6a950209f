/*
 * Resends chunk packets to a player for a square of chunks around a centre, spread over several
 * calls by a cursor. While the packets are built, a vertical packet context records the section Y
 * they are centred on.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.alreren.dynamicheight.vertical.VerticalPacketContext;
import net.alreren.dynamicheight.vertical.ext.ChunkMapVerticalExt;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin implements ChunkMapVerticalExt {

    /**
     * Radius comes from the dynamicheight.resendHorizontalRadius system property, default 6,
     * clamped to 2..12.
     */
    private static final int RESEND_HORIZONTAL_RADIUS = Math.max(
        2,
        Math.min(12, Integer.getInteger("dynamicheight.resendHorizontalRadius", 6))
    );

    @Shadow ServerLevel level;

    @Shadow
    protected abstract ThreadedLevelLightEngine getLightEngine();

    @Shadow
    @Nullable
    protected abstract ChunkHolder getVisibleChunkIfPresent(long chunkPos);

    @Shadow
    abstract int getPlayerViewDistance(ServerPlayer player);

    @Override
    public int dynamicheight$resendVerticalWindow(ServerPlayer player, ChunkPos center, int packetCenterSectionY, int cursor, int maxPacketsThisTick) {
        int centerX = center.x;
        int centerZ = center.z;
        ThreadedLevelLightEngine lightEngine = this.getLightEngine();

        // Capped by the player's view distance; a radius of 6 gives a 13 by 13 square of 169
        // chunks.
        int radius = Math.min(this.getPlayerViewDistance(player), RESEND_HORIZONTAL_RADIUS);
        int side = radius * 2 + 1;
        int total = side * side;

        // -1 signals that the pass is finished, and is also returned for a cursor outside the
        // square.
        if (cursor < 0 || cursor >= total) {
            return -1;
        }

        int sentPackets = 0;
        int next = cursor;

        // The context stays set for the whole batch and is cleared in finally, so an exception
        // never leaves it on this thread.
        VerticalPacketContext.set(player, packetCenterSectionY);
        try {
            while (next < total && sentPackets < maxPacketsThisTick) {
                int i = next++;

                // The cursor walks the square row by row: with radius 2 and side 5, i = 7 gives dx
                // = 0 and dz = -1.
                int dx = i % side - radius;
                int dz = i / side - radius;
                int chunkX = centerX + dx;
                int chunkZ = centerZ + dz;

                LevelChunk chunk = this.level.getChunkSource().getChunkNow(chunkX, chunkZ);
                // Unloaded chunks are skipped without using up the per-call packet budget.
                if (chunk == null) {
                    continue;
                }

                player.connection.send(new ClientboundLevelChunkWithLightPacket(chunk, lightEngine, null, null));
                sentPackets++;
            }
        } finally {
            VerticalPacketContext.clear();
        }

        if (next >= total) {
            return -1;
        }
        // The returned cursor lets a later call resume the pass where this one stopped.
        return next;
    }
}
