/*
 * Works out the vertical range used for terrain generation. For a server level it asks that
 * level's chunk generator for its minimum Y and generation depth; any other accessor falls back to
 * its own build height.
 */
package net.alreren.dynamicheight.vertical;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record GenerationBounds(int minY, int height) {
   public static GenerationBounds from(LevelHeightAccessor levelHeightAccessor) {
      if (levelHeightAccessor instanceof ServerLevel) {
         ServerLevel level = (ServerLevel)levelHeightAccessor;
         ChunkGenerator generator = level.getChunkSource().getGenerator();
         return new GenerationBounds(generator.getMinY(), generator.getGenDepth());
      } else {
         return new GenerationBounds(levelHeightAccessor.getMinBuildHeight(), levelHeightAccessor.getHeight());
      }
   }

   /**
    * One past the top Y, e.g. minY -64 with height 384 gives 320.
    */
   public int maxYExclusive() {
      return this.minY + this.height;
   }
}
