package net.alreren.dynamicheight.mixin;

import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.alreren.dynamicheight.vertical.ext.ChunkBiomeRegistryExt;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionSentinelExt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * ProtoChunk write path with on-demand section creation.
 *
 * <ol>
 *   <li>Redirects {@code getSection(int)} inside {@code setBlockState} so that, for
 *       indices within the sections array, a missing or read-only sentinel section is
 *       replaced by a newly created one. Other indices fall back to {@code getSection}.</li>
 *   <li>Uses {@link ChunkBiomeRegistryExt} to obtain the biome registry for new sections.</li>
 * </ol>
 */
@Mixin(ProtoChunk.class)
public abstract class ProtoChunkWriteSectionMixin {

    /**
     * Returns null when the chunk lacks the biome-registry extension or the registry is not yet
     * set.
     */
    @Unique
    private static LevelChunkSection dynamicheight$createSection(ProtoChunk chunk) {
        if (chunk instanceof ChunkBiomeRegistryExt biomeExt) {
            Registry<Biome> registry = biomeExt.dynamicheight$getBiomeRegistry();
            return registry != null ? new LevelChunkSection(registry) : null;
        }
        return null;
    }

    @Redirect(
            method = "setBlockState(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/ProtoChunk;getSection(I)Lnet/minecraft/world/level/chunk/LevelChunkSection;")
    )
    private LevelChunkSection dynamicheight$getOrCreateSectionForWrite(ProtoChunk chunk, int sectionIndex) {
        LevelChunkSection[] sections = chunk.getSections();
        // Out-of-range indices go to the original getSection unchanged, so only in-range slots are
        // ever created here.
        if (sectionIndex < 0 || sectionIndex >= sections.length) {
            return chunk.getSection(sectionIndex);
        }

        // Without the sentinel extension this is null, so only a null slot counts as absent.
        LevelChunkSection readOnlyEmptySection = chunk instanceof ChunkSectionSentinelExt sentinelExt
                ? sentinelExt.dynamicheight$getReadOnlyEmptySection()
                : null;
        LevelChunkSection section = sections[sectionIndex];

        // Reuse a real mutable section. Only the read-only sentinel must be treated as absent.
        if (section != null && section != readOnlyEmptySection) {
            return section;
        }

        section = dynamicheight$createSection(chunk);
        // No section could be built; the slot stays as it was and setBlockState receives null.
        if (section == null) {
            return null;
        }

        // Stored back so the next write at this index reuses it through the check above instead of
        // creating another.
        sections[sectionIndex] = section;
        return section;
    }
}
