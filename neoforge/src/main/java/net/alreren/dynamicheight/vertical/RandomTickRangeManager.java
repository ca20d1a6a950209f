/*
 * Decides which section Y range gets random ticks per chunk, per dimension. baseBounds gives the
 * default band clamped to the level. recordPlacement widens a chunk's band around any block placed
 * above BASE_MAX_Y, and placementBounds later returns that band or null. Chunk bands are kept in
 * least-recently-recorded order and evicted past a capped count, and a dimension's maps are
 * dropped when its server level unloads.
 */
package net.alreren.dynamicheight.vertical;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class RandomTickRangeManager {
   public static final int BASE_MIN_Y = -64;
   public static final int BASE_MAX_Y = 385;
   /**
    * Half-height in blocks of the band recorded around a high placement.
    */
   private static final int PLACED_BAND_RADIUS = 100;
   private static final int MAX_ACTIVE_CHUNKS = readMaxActiveChunks();
   /**
    * Per-dimension map from packed ChunkPos long to that chunk's widened section band.
    */
   private static final ConcurrentHashMap<ResourceKey<Level>, Long2ObjectOpenHashMap<RandomTickRangeManager.Bounds>> PER_CHUNK_BOUNDS = new ConcurrentHashMap<>();
   /**
    * Per-dimension recency order of the same chunk keys; the first entry is the least recently
    * recorded and is evicted first.
    */
   private static final ConcurrentHashMap<ResourceKey<Level>, LongLinkedOpenHashSet> PER_CHUNK_LRU = new ConcurrentHashMap<>();

   private RandomTickRangeManager() {
   }

   /**
    * Must be called once so unloaded dimensions stop holding chunk bands.
    */
   public static void register() {
      NeoForge.EVENT_BUS.addListener(LevelEvent.Unload.class, event -> {
         if (event.getLevel() instanceof ServerLevel) {
            ServerLevel level = (ServerLevel)event.getLevel();
            PER_CHUNK_BOUNDS.remove(level.dimension());
            PER_CHUNK_LRU.remove(level.dimension());
         }
      });
   }

   /**
    * Blocks -64 to 384 map to sections -4 up to 25 exclusive, then both ends are clamped into the
    * level's section range.
    */
   public static RandomTickRangeManager.Bounds baseBounds(LevelHeightAccessor levelHeightAccessor) {
      int baseMinSection = SectionPos.blockToSectionCoord(BASE_MIN_Y);
      int baseMaxSection = SectionPos.blockToSectionCoord(384) + 1;
      int minSection = Mth.clamp(baseMinSection, levelHeightAccessor.getMinSection(), levelHeightAccessor.getMaxSection());
      int maxSection = Mth.clamp(baseMaxSection, levelHeightAccessor.getMinSection(), levelHeightAccessor.getMaxSection());
      // If the level lies wholly outside the base band, both ends clamp to the same edge and this
      // leaves an empty band rather than an inverted one.
      if (maxSection < minSection) {
         maxSection = minSection;
      }

      return new RandomTickRangeManager.Bounds(minSection, maxSection);
   }

   /**
    * Returns null both when the dimension has never recorded a placement and when this chunk has
    * no band or was evicted.
    */
   public static RandomTickRangeManager.Bounds placementBounds(ServerLevel level, ChunkPos chunkPos) {
      Long2ObjectOpenHashMap<RandomTickRangeManager.Bounds> perChunk = PER_CHUNK_BOUNDS.get(level.dimension());
      return perChunk == null ? null : perChunk.get(chunkPos.toLong());
   }

   public static void recordPlacement(ServerLevel level, BlockPos pos) {
      // Placements at or below BASE_MAX_Y need no record, as the base band is meant to cover them.
      if (pos.getY() > BASE_MAX_Y) {
         int minY = pos.getY() - PLACED_BAND_RADIUS;
         int maxY = pos.getY() + PLACED_BAND_RADIUS;
         int minSection = SectionPos.blockToSectionCoord(minY);
         // Example: Y 500 gives blocks 400..600, sections 25 up to 38 exclusive, before clamping
         // to the level.
         int maxSection = SectionPos.blockToSectionCoord(maxY) + 1;
         minSection = Mth.clamp(minSection, level.getMinSection(), level.getMaxSection());
         maxSection = Mth.clamp(maxSection, level.getMinSection(), level.getMaxSection());
         if (maxSection < minSection) {
            maxSection = minSection;
         }

         ResourceKey<Level> dimension = level.dimension();
         // Maps are created lazily on the first high placement in a dimension.
         Long2ObjectOpenHashMap<RandomTickRangeManager.Bounds> perChunk = PER_CHUNK_BOUNDS.computeIfAbsent(dimension, key -> new Long2ObjectOpenHashMap<>());
         LongLinkedOpenHashSet lru = PER_CHUNK_LRU.computeIfAbsent(dimension, key -> new LongLinkedOpenHashSet());
         long chunkKey = new ChunkPos(pos).toLong();
         RandomTickRangeManager.Bounds existing = perChunk.get(chunkKey);
         if (existing == null) {
            perChunk.put(chunkKey, new RandomTickRangeManager.Bounds(minSection, maxSection));
            lru.remove(chunkKey);
            lru.add(chunkKey);
         } else {
            // A second placement in the same chunk unions with the existing band, so the band only
            // ever grows until the chunk is evicted.
            int newMin = Math.min(existing.minSectionY, minSection);
            int newMax = Math.max(existing.maxSectionYExclusive, maxSection);
            perChunk.put(chunkKey, new RandomTickRangeManager.Bounds(newMin, newMax));
            // Removing then re-adding moves the key to the end of the linked set, marking it most
            // recently used.
            lru.remove(chunkKey);
            lru.add(chunkKey);
         }

         // Trims oldest chunks until the count is back within the cap; their bands are forgotten,
         // not merged elsewhere.
         while (lru.size() > MAX_ACTIVE_CHUNKS) {
            long oldest = lru.removeFirstLong();
            perChunk.remove(oldest);
         }
      }
   }

   private static int readMaxActiveChunks() {
      // Cap comes from a system property, default 256, and is forced to at least 1.
      return Math.max(1, Integer.getInteger("dynamicheight.randomTickChunkCap", 256));
   }

   /**
    * Half-open section range: minSectionY is included, maxSectionYExclusive is not.
    */
   public record Bounds(int minSectionY, int maxSectionYExclusive) {
      public boolean contains(int sectionY) {
         return sectionY >= this.minSectionY && sectionY < this.maxSectionYExclusive;
      }
   }
}
