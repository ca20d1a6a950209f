/*
 * Redirects the getSection lookup inside LevelChunk.setBlockState. For an in-range slot that is
 * null or holds the read-only empty sentinel, a new section is built from the chunk's biome
 * registry and stored back into the chunk's array before the write proceeds. Out-of-range indices
 * fall through to the vanilla getSection call unchanged.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.alreren.dynamicheight.vertical.ext.ChunkBiomeRegistryExt;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionSentinelExt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Ensures that any setBlock() inside a (sentinel) empty section will materialize a real section.
 */
@Mixin(LevelChunk.class)
public abstract class LevelChunkWriteSectionMixin {

    /**
     * Returns null when the chunk lacks the biome registry extension or its registry is null.
     */
    @Unique
    private static LevelChunkSection dynamicheight$createSection(final LevelChunk chunk) {
        if (!(chunk instanceof ChunkBiomeRegistryExt ext)) return null;
        final Registry<Biome> biomes = ext.dynamicheight$getBiomeRegistry();
        return biomes != null ? new LevelChunkSection(biomes) : null;
    }

    @Redirect(
            method = "setBlockState(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/LevelChunk;getSection(I)Lnet/minecraft/world/level/chunk/LevelChunkSection;")
    )
    private LevelChunkSection dynamicheight$getOrCreateSectionForWrite(final LevelChunk chunk, final int sectionIndex) {
        final LevelChunkSection[] sections = chunk.getSections();
        if (sectionIndex >= 0 && sectionIndex < sections.length) {
            final LevelChunkSection sentinel = (chunk instanceof ChunkSectionSentinelExt ext) ? ext.dynamicheight$getReadOnlyEmptySection() : null;
            LevelChunkSection section = sections[sectionIndex];
            if (section == null || section == sentinel) {
                section = dynamicheight$createSection(chunk);
                // If no section can be built, null is handed back to setBlockState, and the
                // sentinel slot is left in place.
                if (section == null) return null;
                sections[sectionIndex] = section;
            }
            return section;
        }
        // Out-of-range indices keep vanilla's own getSection behaviour.
        return chunk.getSection(sectionIndex);
    }
}
