/*
 * Exposes one prefixed accessor that returns a LevelChunkSection, with no implementation here.
 */
package net.alreren.dynamicheight.vertical.ext;

import net.minecraft.world.level.chunk.LevelChunkSection;

public interface ChunkSectionSentinelExt {
    LevelChunkSection dynamicheight$getReadOnlyEmptySection();
}
