/*
 * Keeps section ranges per dimension: a cached base range, plus per-chunk ranges that widen around
 * recorded placements above BASE_MAX_Y. An LRU order caps how many chunks keep such ranges. All
 * state lives in static maps keyed by method_27983, and register() must be called for world
 * unloads to clear them.
 */
package net.alreren.dynamicheight.vertical;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_4076;
import net.minecraft.class_5321;
import net.minecraft.class_5539;

public final class RandomTickRangeManager {
    public static final int BASE_MIN_Y = -64;
    /**
     * recordPlacement ignores placements at or below this Y, and computeBaseBounds treats it as
     * the exclusive top of the base range.
     */
    public static final int BASE_MAX_Y = 385;

    /**
     * This is the half-height in blocks of the band kept around each placement, so a block at Y
     * 500 marks Y 400 to 600.
     */
    private static final int PLACED_BAND_RADIUS = 100;
    /**
     * This is the most chunks per dimension that keep placement bounds, read once when the class
     * loads.
     */
    private static final int MAX_ACTIVE_CHUNKS = readMaxActiveChunks();

    private static final ConcurrentHashMap<class_5321<class_1937>, Bounds> BASE_BOUNDS =
        new ConcurrentHashMap<>();
    /**
     * For each dimension, placement bounds are keyed by the chunk position's long from
     * method_8324.
     */
    private static final ConcurrentHashMap<class_5321<class_1937>, Long2ObjectOpenHashMap<Bounds>> PER_CHUNK_BOUNDS =
        new ConcurrentHashMap<>();
    /**
     * For each dimension, this holds the same chunk keys ordered oldest use first, and that order
     * drives eviction.
     */
    private static final ConcurrentHashMap<class_5321<class_1937>, LongLinkedOpenHashSet> PER_CHUNK_LRU =
        new ConcurrentHashMap<>();

    private RandomTickRangeManager() {}

    /**
     * method_31597 is used as an inclusive top section, so one is added to make the bound
     * exclusive.
     */
    private static int maxSectionExclusive(class_5539 world) {
        return world.method_31597() + 1;
    }

    public static void register() {
        // This drops the dimension from all three maps, so a reloaded world recomputes its base
        // bounds and starts with no placement history.
        ServerWorldEvents.UNLOAD.register((server, world) -> {
            if (world instanceof class_3218 serverWorld) {
                BASE_BOUNDS.remove(serverWorld.method_27983());
                PER_CHUNK_BOUNDS.remove(serverWorld.method_27983());
                PER_CHUNK_LRU.remove(serverWorld.method_27983());
            }
        });
    }

    /**
     * Server worlds compute their base range once per dimension and reuse it until unload, while
     * other class_5539 instances recompute it on every call.
     */
    public static Bounds baseBounds(class_5539 world) {
        if (world instanceof class_3218 serverWorld) {
            return BASE_BOUNDS.computeIfAbsent(serverWorld.method_27983(), key -> computeBaseBounds(world));
        }
        return computeBaseBounds(world);
    }

    /**
     * This returns null when the dimension has no placements yet or the chunk has none or was
     * evicted.
     */
    public static Bounds placementBounds(class_3218 world, class_1923 chunkPos) {
        Long2ObjectOpenHashMap<Bounds> chunkBounds = PER_CHUNK_BOUNDS.get(world.method_27983());
        if (chunkBounds == null) return null;
        return chunkBounds.get(chunkPos.method_8324());
    }

    public static void recordPlacement(class_3218 world, class_2338 pos) {
        // Only placements above BASE_MAX_Y are tracked.
        if (pos.method_10264() <= BASE_MAX_Y) return;

        // For a placement at Y 400 the band is 300 to 500; after conversion to sections, one is
        // added to the top to make it exclusive.
        int minY = pos.method_10264() - PLACED_BAND_RADIUS;
        int maxY = pos.method_10264() + PLACED_BAND_RADIUS;

        int minSectionY = class_4076.method_18675(minY);
        int maxSectionY = class_4076.method_18675(maxY) + 1;

        // Both ends are limited to the world's sections, and if the top ends up under the bottom,
        // the range collapses to empty with min equal to max.
        int minSectionClamped = class_3532.method_15340(minSectionY, world.method_32891(), world.method_31597());
        int maxSectionClamped = class_3532.method_15340(maxSectionY, world.method_32891(), maxSectionExclusive(world));
        if (maxSectionClamped < minSectionClamped) {
            maxSectionClamped = minSectionClamped;
        }

        class_5321<class_1937> dimensionKey = world.method_27983();
        Long2ObjectOpenHashMap<Bounds> chunkBounds = PER_CHUNK_BOUNDS.computeIfAbsent(dimensionKey, key -> new Long2ObjectOpenHashMap<>());
        LongLinkedOpenHashSet lru = PER_CHUNK_LRU.computeIfAbsent(dimensionKey, key -> new LongLinkedOpenHashSet());

        long chunkKey = new class_1923(pos).method_8324();
        // A chunk's range only widens: a new band merges by min and max, so placements at 400 and
        // 800 in one chunk give one range covering both bands and the gap between them.
        Bounds existing = chunkBounds.get(chunkKey);
        if (existing == null) {
            chunkBounds.put(chunkKey, new Bounds(minSectionClamped, maxSectionClamped));
            // Removing before adding moves the key to the tail as most recent, because adding a
            // key already present would leave it where it was.
            lru.remove(chunkKey);
            lru.add(chunkKey);
        } else {
            int newMin = Math.min(existing.minSectionY(), minSectionClamped);
            int newMax = Math.max(existing.maxSectionYExclusive(), maxSectionClamped);
            chunkBounds.put(chunkKey, new Bounds(newMin, newMax));
            lru.remove(chunkKey);
            lru.add(chunkKey);
        }

        // The least recently placed chunks are evicted from the head, so with the default cap of
        // 256 the 257th distinct chunk pushes out the oldest.
        while (lru.size() > MAX_ACTIVE_CHUNKS) {
            long evictKey = lru.removeFirstLong();
            chunkBounds.remove(evictKey);
        }
    }

    private static int readMaxActiveChunks() {
        // This defaults to 256 when the property is absent or not a number, and any value below 1
        // becomes 1.
        int value = Integer.getInteger("dynamicheight.randomTickChunkCap", 256);
        return Math.max(1, value);
    }

    private static Bounds computeBaseBounds(class_5539 world) {
        // The base range runs from BASE_MIN_Y to BASE_MAX_Y exclusive, so the last block is
        // BASE_MAX_Y - 1 and its section plus one is the exclusive top.
        int minSectionY = class_4076.method_18675(BASE_MIN_Y);
        int maxSectionY = class_4076.method_18675(BASE_MAX_Y - 1) + 1;

        int minSectionClamped = class_3532.method_15340(minSectionY, world.method_32891(), world.method_31597());
        int maxSectionClamped = class_3532.method_15340(maxSectionY, world.method_32891(), maxSectionExclusive(world));
        if (maxSectionClamped < minSectionClamped) {
            maxSectionClamped = minSectionClamped;
        }

        return new Bounds(minSectionClamped, maxSectionClamped);
    }

    /**
     * This is a half-open section range, so equal ends contain nothing and
     * contains(maxSectionYExclusive) is false.
     */
    public record Bounds(int minSectionY, int maxSectionYExclusive) {
        public boolean contains(int sectionY) {
            return sectionY >= this.minSectionY && sectionY < this.maxSectionYExclusive;
        }
    }
}
