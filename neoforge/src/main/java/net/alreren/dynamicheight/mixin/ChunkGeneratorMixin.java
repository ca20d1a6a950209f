/*
 * Narrows the sections array that chunk decoration iterates to the chunk's generation height
 * range, filling gaps with one empty section shared per biome registry. Chunks without the biome
 * registry extension pass through unchanged.
 */
package net.alreren.dynamicheight.mixin;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.alreren.dynamicheight.vertical.ext.ChunkBiomeRegistryExt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ChunkGenerator.class)
public abstract class ChunkGeneratorMixin {

    /**
     * One empty section per biome registry. Weak keys let an entry drop once its registry is
     * otherwise unreachable, and the synchronized wrapper serialises computeIfAbsent.
     */
    @Unique
    private static final Map<Registry<Biome>, LevelChunkSection> EMPTY_SECTIONS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per-thread scratch array reused across calls. The next call on the same thread overwrites
     * the returned array, so a caller must not keep it.
     */
    @Unique
    private static final ThreadLocal<LevelChunkSection[]> TL_SECTION_BUF = ThreadLocal.withInitial(() -> new LevelChunkSection[0]);

    // Limits the sections handed to decoration to the chunk's generation height range
    @Redirect(
        method = "method_39787",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/ChunkAccess;getSections()[Lnet/minecraft/world/level/chunk/LevelChunkSection;"
        )
    )
    private static LevelChunkSection[] dynamicheight$limitSectionsIteratedDuringDecoration(ChunkAccess chunkAccess) {
        if (!(chunkAccess instanceof ChunkBiomeRegistryExt ext)) {
            return chunkAccess.getSections();
        }

        LevelHeightAccessor accessor = chunkAccess.getHeightAccessorForGeneration();
        int minSectionY = SectionPos.blockToSectionCoord(accessor.getMinBuildHeight());
        // The range spans the accessor's first to last block. With min -64 and height 384, that is
        // sections -4 through 19, so maxSectionYExclusive is 20 and 24 sections are needed.
        int maxSectionYExclusive = SectionPos.blockToSectionCoord(accessor.getMinBuildHeight() + accessor.getHeight() - 1) + 1;
        int requiredSections = Math.max(0, maxSectionYExclusive - minSectionY);

        LevelChunkSection[] sections = chunkAccess.getSections();
        // When the length already matches, the chunk's own array is returned without copying.
        if (sections.length == requiredSections) {
            return sections;
        }

        LevelChunkSection[] buffer = TL_SECTION_BUF.get();
        if (buffer.length != requiredSections) {
            buffer = new LevelChunkSection[requiredSections];
            TL_SECTION_BUF.set(buffer);
        }

        LevelChunkSection empty = dynamicheight$getEmptySection(ext);
        for (int sectionY = minSectionY, outIndex = 0; sectionY < maxSectionYExclusive; sectionY++, outIndex++) {
            int sectionIndex = chunkAccess.getSectionIndexFromSectionY(sectionY);
            // getSection here is the overwritten version, so it may grow the chunk's array or
            // allocate a fresh section. Nulls and negative indices fall back to the shared empty
            // section.
            LevelChunkSection section = sectionIndex >= 0 ? chunkAccess.getSection(sectionIndex) : null;
            buffer[outIndex] = section != null ? section : empty;
        }
        return buffer;
    }

    @Unique
    private static LevelChunkSection dynamicheight$getEmptySection(ChunkBiomeRegistryExt ext) {
        Registry<Biome> biomeRegistry = ext.dynamicheight$getBiomeRegistry();
        // No empty section can be built without a registry, so decoration fails fast here.
        if (biomeRegistry == null) {
            throw new IllegalStateException("Biome registry missing on chunk during decoration");
        }

        return EMPTY_SECTIONS.computeIfAbsent(biomeRegistry, LevelChunkSection::new);
    }
}
