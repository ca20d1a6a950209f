/*
 * Exposes a biome Registry through one prefixed accessor, with no implementation here.
 */
package net.alreren.dynamicheight.vertical.ext;

import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;

public interface ChunkBiomeRegistryExt {
    Registry<Biome> dynamicheight$getBiomeRegistry();
}
