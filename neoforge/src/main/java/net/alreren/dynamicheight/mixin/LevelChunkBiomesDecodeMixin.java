/*
 * Intercepts a chunk's biome replacement to decode the windowed biome payload. If the buffer
 * starts with the two marker bytes, it reads a version byte, start section Y and count, then one
 * biome container per section. Each container is stored into an existing or newly created section,
 * or decoded into a throwaway section so the reader stays aligned. Buffers without the marker are
 * rewound and handed to vanilla unchanged. The window is always cancelled after a windowed decode.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.alreren.dynamicheight.vertical.ext.ChunkBiomeRegistryExt;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionResizeExt;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionSentinelExt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelChunk.class)
public abstract class LevelChunkBiomesDecodeMixin {
    @Unique
    private static final byte MAGIC_0 = 'D';
    @Unique
    private static final byte MAGIC_1 = 'H';

    @Unique
    private static LevelChunkSection dynamicheight$getOrCreateSectionForBiomes(final LevelChunk chunk, final int sectionIndex) {
        LevelChunkSection[] sections = chunk.getSections();
        if (sectionIndex >= sections.length && chunk instanceof ChunkSectionResizeExt resize && resize.dynamicheight$ensureSectionCapacity(sectionIndex)) {
            sections = chunk.getSections();
        }

        if (sectionIndex < 0 || sectionIndex >= sections.length) {
            return null;
        }

        final LevelChunkSection readOnlyEmptySection = chunk instanceof ChunkSectionSentinelExt sentinelExt
                ? sentinelExt.dynamicheight$getReadOnlyEmptySection()
                : null;

        LevelChunkSection section = sections[sectionIndex];
        if (section == null || section == readOnlyEmptySection) {
            if (!(chunk instanceof ChunkBiomeRegistryExt biomeRegistryExt) || biomeRegistryExt.dynamicheight$getBiomeRegistry() == null) {
                return null;
            }
            section = new LevelChunkSection(biomeRegistryExt.dynamicheight$getBiomeRegistry());
            sections[sectionIndex] = section;
        }
        return section;
    }

    @Unique
    private static LevelChunkSection dynamicheight$createTempSection(final LevelChunk chunk) {
        if (!(chunk instanceof ChunkBiomeRegistryExt biomeRegistryExt) || biomeRegistryExt.dynamicheight$getBiomeRegistry() == null) {
            return null;
        }
        return new LevelChunkSection(biomeRegistryExt.dynamicheight$getBiomeRegistry());
    }

    @Inject(method = "replaceBiomes(Lnet/minecraft/network/FriendlyByteBuf;)V", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$decodeWindowedBiomes(final FriendlyByteBuf buf, final CallbackInfo ci) {
        // The mark lets a buffer without the marker be rewound fully before vanilla reads it.
        buf.markReaderIndex();
        // Fewer than two readable bytes cannot hold the marker, so vanilla decoding proceeds.
        if (!buf.isReadable(2)) {
            buf.resetReaderIndex();
            return;
        }

        final byte b0 = buf.readByte();
        final byte b1 = buf.readByte();
        if (b0 != MAGIC_0 || b1 != MAGIC_1) {
            buf.resetReaderIndex();
            return;
        }

        // Version byte
        buf.readByte();

        final int startSectionY = buf.readInt();
        // The start Y is a fixed int and the count a VarInt, matching the order the packing side
        // writes them.
        final int count = buf.readVarInt();

        for (int i = 0; i < count; i++) {
            final int sectionY = startSectionY + i;
            final int sectionIndex = ((LevelHeightAccessor) this).getSectionIndexFromSectionY(sectionY);
            // A negative index is below this chunk's range; its container is still read so later
            // sections stay aligned.
            if (sectionIndex < 0) {
                final LevelChunkSection tmp = dynamicheight$createTempSection((LevelChunk) (Object) this);
                if (tmp == null) {
                    // Without a biome registry the container cannot be consumed, so decoding stops
                    // and vanilla is skipped too.
                    ci.cancel();
                    return;
                }
                tmp.readBiomes(buf);
                continue;
            }

            LevelChunkSection section = dynamicheight$getOrCreateSectionForBiomes((LevelChunk) (Object) this, sectionIndex);
            if (section == null) {
                // If we cannot safely grow the sections array, fall back to decoding into a discarded section.
                // This prevents reader misalignment and leaves biomes unchanged for out-of-window sections.
                final LevelChunkSection tmp = dynamicheight$createTempSection((LevelChunk) (Object) this);
                if (tmp == null) {
                    ci.cancel();
                    return;
                }
                tmp.readBiomes(buf);
                continue;
            }
            section.readBiomes(buf);
        }

        // Cancels vanilla because the windowed payload has already been consumed.
        ci.cancel();
    }
}
