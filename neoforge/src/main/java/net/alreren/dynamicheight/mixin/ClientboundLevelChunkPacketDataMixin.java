/*
 * Replaces a chunk packet's section payload with one covering only the sections in the vertical
 * streaming window. It runs after the vanilla constructor and only when VerticalPacketContext
 * gives a centre section Y. That centre widened by SECTION_RADIUS, clamped to the chunk's section
 * range, sets the window. The rebuilt buffer holds a marker, a version byte, the start Y and a
 * section count, followed by each full section in ascending Y. Sections missing from the chunk are
 * written from an empty fallback. When none can be produced, construction ends early and the
 * vanilla buffer remains.
 */
package net.alreren.dynamicheight.mixin;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.alreren.dynamicheight.vertical.VerticalPacketContext;
import net.alreren.dynamicheight.vertical.VerticalStreaming;
import net.alreren.dynamicheight.vertical.ext.ChunkBiomeRegistryExt;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionSentinelExt;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Windowed chunk packet packing for `ClientboundLevelChunkPacketData`.
 *
 * <p>We pack only the client streaming window (center section +/- {@link VerticalStreaming#SECTION_RADIUS})
 * behind a 3-byte magic prefix.</p>
 *
 * <p>Wire format (custom, not vanilla-compatible): <code>DH</code> + version byte +
 * <code>int startSectionY</code> + <code>VarInt sectionCount</code> + sections.</p>
 */
@Mixin(value = ClientboundLevelChunkPacketData.class)
public abstract class ClientboundLevelChunkPacketDataMixin {
    @Shadow @Final @Mutable private byte[] buffer;

    private static final byte MAGIC_0 = 'D';
    private static final byte MAGIC_1 = 'H';
    private static final byte VERSION = 1;

    /**
     * Fallback order is the chunk's read-only empty sentinel, then a new section from its biome
     * registry, then null.
     */
    private static LevelChunkSection dynamicheight$getFallbackEmptySection(final LevelChunk chunk) {
        if (chunk instanceof ChunkSectionSentinelExt sentinelExt) {
            final LevelChunkSection sentinel = sentinelExt.dynamicheight$getReadOnlyEmptySection();
            if (sentinel != null) {
                return sentinel;
            }
        }
        if (chunk instanceof ChunkBiomeRegistryExt biomeRegistryExt && biomeRegistryExt.dynamicheight$getBiomeRegistry() != null) {
            return new LevelChunkSection(biomeRegistryExt.dynamicheight$getBiomeRegistry());
        }
        return null;
    }

    @Inject(method = "<init>(Lnet/minecraft/world/level/chunk/LevelChunk;)V", at = @At("TAIL"))
    private void dynamicheight$windowedChunkData(final LevelChunk chunk, final CallbackInfo ci) {
        final Integer centerSectionY = VerticalPacketContext.centerSectionYOrNull();
        if (centerSectionY == null) {
            // Without a windowed packet context, keep the vanilla payload.
            return;
        }

        final int minSectionY = chunk.getMinSection();
        final int maxSectionExclusive = chunk.getMaxSection();
        final int maxSectionYInclusive = maxSectionExclusive - 1;

        // Window before clamping: SECTION_RADIUS sections below and above the centre, inclusive.
        int startSectionY = centerSectionY - VerticalStreaming.SECTION_RADIUS;
        int endSectionY = centerSectionY + VerticalStreaming.SECTION_RADIUS;

        if (startSectionY < minSectionY) {
            startSectionY = minSectionY;
        }
        if (endSectionY > maxSectionYInclusive) {
            endSectionY = maxSectionYInclusive;
        }
        // When the window lies wholly above the chunk, the end falls below the start after
        // clamping. It is pulled back to the start so the count is 1 rather than zero or negative.
        if (endSectionY < startSectionY) {
            endSectionY = startSectionY;
        }

        // Inclusive count. Example: start -4 and end 3 give 8 sections.
        final int count = endSectionY - startSectionY + 1;

        // Rebuild the packet buffer as a windowed chunk section payload.
        final FriendlyByteBuf header = new FriendlyByteBuf(Unpooled.buffer());
        header.writeByte(MAGIC_0);
        header.writeByte(MAGIC_1);
        header.writeByte(VERSION);
        header.writeInt(startSectionY);
        // The count is written before the sections so the reader knows how many to decode.
        header.writeVarInt(count);

        final LevelChunkSection[] sections = chunk.getSections();
        final LevelChunkSection fallbackEmptySection = dynamicheight$getFallbackEmptySection(chunk);
        for (int i = 0; i < count; i++) {
            final int sectionY = startSectionY + i;
            final int sectionIndex = chunk.getSectionIndexFromSectionY(sectionY);

            LevelChunkSection section = null;
            // An index outside the array is handled like a null section.
            if (sectionIndex >= 0 && sectionIndex < sections.length) {
                section = sections[sectionIndex];
            }
            if (section == null) {
                if (fallbackEmptySection == null) {
                    // If we cannot write a representative empty section, we must fall back to vanilla packing.
                    return;
                }
                section = fallbackEmptySection;
            }

            // Writes the whole section, both block states and biomes, in ascending section Y.
            section.write(header);
        }

        // Assigned last, so any early return keeps the vanilla bytes.
        this.buffer = ByteBufUtil.getBytes(header);
    }
}
