/*
 * Declares one abstract resend method that takes a player, chunk position, cursor and per-tick
 * limit and returns an int, plus two default methods.
 */
package net.alreren.dynamicheight.vertical.ext;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public interface ChunkMapVerticalExt {
    int dynamicheight$resendVerticalWindow(ServerPlayer player, ChunkPos pos, int packetCenterSectionY, int cursor, int maxPacketsThisTick);
    
    default void dynamicheight$cleanupOldChunks() {
        // Suggest GC for old chunk data
        System.gc();
    }
    
    /**
     * Returns a fixed string with no measured figures unless an implementer overrides it.
     */
    default String dynamicheight$getMemoryStats() {
        return "ChunkMap Active - Cleanup Triggered";
    }
}
