/*
 * Restricts client-side chunk handling to the vertical streaming window around the local player.
 * The window is centred on the player's section (block Y 0 when there is no player), snapped by
 * VerticalStreaming, widened by SECTION_RADIUS on each side, and clamped to the level's section
 * range. The same window limits light-section registration when a chunk is enabled and the section
 * range dirtied when biomes change. A separate counter, reset whenever the client starts waiting
 * for a new level, re-centres the renderer's view area after chunk packets, at most once per game
 * tick and until the count runs out.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.alreren.dynamicheight.vertical.VerticalStreaming;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {
    @Shadow private ClientLevel level;

    @Unique
    private static final int dynamicheight$JOIN_SYNC_TICKS = 12;
    @Unique
    private int dynamicheight$joinSyncRemaining = dynamicheight$JOIN_SYNC_TICKS;
    /**
     * Long.MIN_VALUE makes the first chunk packet's game time never match, so the first packet
     * always triggers a re-centre.
     */
    @Unique
    private long dynamicheight$lastJoinSyncTick = Long.MIN_VALUE;
    /**
     * Replaces {@code enableChunkLight} so that only the sections inside the vertical streaming window
     * around the player (clamped to the level's height range) are registered with the light engine
     * and marked dirty.
     */
    @Inject(method = "enableChunkLight", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$enableChunkLightWindow(final LevelChunk chunk, final int chunkX, final int chunkZ, final CallbackInfo ci) {
        final LevelLightEngine lightEngine = this.level.getChunkSource().getLightEngine();
        final ChunkPos chunkPos = chunk.getPos();

        final Minecraft mc = Minecraft.getInstance();
        final int centerBlockY = mc.player != null ? mc.player.getBlockY() : 0;
        final int centerSectionY = VerticalStreaming.snappedCenterSectionY(SectionPos.blockToSectionCoord(centerBlockY));
        int minSection = centerSectionY - VerticalStreaming.SECTION_RADIUS;
        int maxSection = centerSectionY + VerticalStreaming.SECTION_RADIUS;
        final int clientMinSection = this.level.getMinSection();
        // getMaxSection is exclusive, so one is subtracted to keep the inclusive loop inside the
        // level.
        final int clientMaxSection = this.level.getMaxSection() - 1;
        if (minSection < clientMinSection) {
            minSection = clientMinSection;
        }
        if (maxSection > clientMaxSection) {
            maxSection = clientMaxSection;
        }
        for (int y = minSection; y <= maxSection; y++) {
            final int sectionIndex = this.level.getSectionIndexFromSectionY(y);
            // Section Ys that map to a negative index are skipped.
            if (sectionIndex < 0) {
                continue;
            }
            final LevelChunkSection section = chunk.getSection(sectionIndex);

            // Only send updates if the chunk section exists
            if (section != null) {
                final boolean isEmpty = section.hasOnlyAir();
                // Tells the light engine whether each windowed section is all air, then marks it
                // and its neighbours for re-render.
                lightEngine.updateSectionStatus(SectionPos.of(chunkPos, y), isEmpty);
                this.level.setSectionDirtyWithNeighbors(chunkX, y, chunkZ);
            }
        }

        // Cancels vanilla so its full-height section loop does not run.
        ci.cancel();
    }

    @Inject(method = "startWaitingForNewLevel", at = @At("HEAD"))
    private void dynamicheight$resetJoinSyncState(final LocalPlayer player, final ClientLevel newLevel,
                                                  final ReceivingLevelScreen.Reason reason, final CallbackInfo ci) {
        // Restores the full re-centre budget and clears the last-tick marker, so the sync runs
        // again for every new level.
        this.dynamicheight$joinSyncRemaining = dynamicheight$JOIN_SYNC_TICKS;
        this.dynamicheight$lastJoinSyncTick = Long.MIN_VALUE;
    }

    /**
     * For a limited number of game ticks after joining a level, re-centres the client view area on the
     * player after each chunk-with-light packet, at most once per game tick.
     */
    @Inject(method = "handleLevelChunkWithLight", at = @At("TAIL"))
    private void dynamicheight$syncViewWindowAfterChunk(final ClientboundLevelChunkWithLightPacket packet, final CallbackInfo ci) {
        if (this.dynamicheight$joinSyncRemaining <= 0 || this.level == null) {
            return;
        }

        final long levelTick = this.level.getGameTime();
        // When several chunk packets arrive in the same game tick, only the first re-centres the
        // view.
        if (levelTick == this.dynamicheight$lastJoinSyncTick) {
            return;
        }
        this.dynamicheight$lastJoinSyncTick = levelTick;

        final Minecraft mc = Minecraft.getInstance();
        // Skips while the client, renderer or player is absent, or when the player is in a
        // different level from this listener's.
        if (mc == null || mc.levelRenderer == null || mc.player == null || mc.player.level() != this.level) {
            return;
        }

        final ViewArea viewArea = ((LevelRendererAccessor) mc.levelRenderer).dynamicheight$getViewArea();
        if (viewArea == null) {
            return;
        }

        viewArea.repositionCamera(mc.player.getX(), mc.player.getZ());
        // Spends one unit of the budget only after a reposition has actually been done.
        this.dynamicheight$joinSyncRemaining--;
    }

    @Redirect(
            method = "handleChunksBiomes",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getMinSection()I")
    )
    private int dynamicheight$minSectionForBiomeDirtying(final ClientLevel clientLevel) {
        return this.dynamicheight$windowMinSection();
    }

    @Redirect(
            method = "handleChunksBiomes",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getMaxSection()I")
    )
    private int dynamicheight$maxSectionForBiomeDirtying(final ClientLevel clientLevel) {
        return this.dynamicheight$windowMaxSectionExclusive();
    }

    private int dynamicheight$windowMinSection() {
        final Minecraft mc = Minecraft.getInstance();
        final int centerBlockY = mc.player != null ? mc.player.getBlockY() : 0;
        final int centerSectionY = VerticalStreaming.snappedCenterSectionY(SectionPos.blockToSectionCoord(centerBlockY));
        // Lowest window section, never below the level's minimum section.
        return Math.max(this.level.getMinSection(), centerSectionY - VerticalStreaming.SECTION_RADIUS);
    }

    private int dynamicheight$windowMaxSectionExclusive() {
        final Minecraft mc = Minecraft.getInstance();
        final int centerBlockY = mc.player != null ? mc.player.getBlockY() : 0;
        final int centerSectionY = VerticalStreaming.snappedCenterSectionY(SectionPos.blockToSectionCoord(centerBlockY));
        // Adds one so the bound is exclusive, as getMaxSection is, and never above the level's
        // exclusive maximum.
        return Math.min(this.level.getMaxSection(), centerSectionY + VerticalStreaming.SECTION_RADIUS + 1);
    }
}
