/*
 * Supplies a fixed minimum build Y and height through the LevelHeightAccessor interface, without
 * needing a real level.
 */
package net.alreren.dynamicheight.vertical;

import net.minecraft.world.level.LevelHeightAccessor;

public record FixedHeightAccessor(int minBuildHeight, int height) implements LevelHeightAccessor {
   @Override
   public int getMinBuildHeight() {
      return this.minBuildHeight;
   }

   @Override
   public int getHeight() {
      return this.height;
   }
}
