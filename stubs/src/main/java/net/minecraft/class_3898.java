// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Chunk map: the loaded chunks of a level (loaded from the dimension's region folder or generated, a few per tick),
 * saving them, and which chunks each player sees (chunks within view distance are sent as they become ready,
 * chunks that leave it are forgotten).
 */
public class class_3898 {
    class_3218 field_17214;
    private final class_2794 generator;
    private final class_3227 lightEngine;
    private final class_3204 distanceManager = new class_3204();
    private final Path regionFolder;
    private final Long2ObjectLinkedOpenHashMap<class_2818> loaded = new Long2ObjectLinkedOpenHashMap<>();
    private final LongLinkedOpenHashSet toLoad = new LongLinkedOpenHashSet();
    private final Map<class_3222, Tracking> tracking = new IdentityHashMap<>();
    private int serverViewDistance = 10;
    private int chunkLoadsPerTick = 32;

    public class_3898(class_3218 level, class_2794 generator, Path dimensionFolder) {
        this.field_17214 = level;
        this.generator = generator;
        this.lightEngine = new class_3227(level);
        this.regionFolder = dimensionFolder.resolve("region");
    }

    protected class_3227 method_17212() {
        return this.lightEngine;
    }

    /** A player's view distance: what its client asked for, within 2 and the server's view distance. */
    int method_52350(class_3222 player) {
        return class_3532.method_15340(player.requestedViewDistance, 2, this.serverViewDistance);
    }

    /** The chunk's saved compound; empty if it was never saved. */
    public CompletableFuture<Optional<class_2487>> method_23696(class_1923 pos) {
        try {
            // The saved chunk is read on the calling thread, so the future returned is already
            // complete or failed; the game reads chunks through a background IO worker instead.
            return CompletableFuture.completedFuture(Optional.ofNullable(readSaved(pos)));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    public class_3204 distanceManager() {
        return this.distanceManager;
    }

    public void setViewDistance(int viewDistance) {
        this.serverViewDistance = class_3532.method_15340(viewDistance, 2, 32);
        for (Tracking t : this.tracking.values()) {
            t.center = null;
        }
    }

    public void setChunkLoadsPerTick(int chunkLoadsPerTick) {
        this.chunkLoadsPerTick = Math.max(1, chunkLoadsPerTick);
    }

    /** The loaded chunk at x, z, or null. */
    public class_2818 loadedChunk(int x, int z) {
        return this.loaded.get(class_1923.method_8331(x, z));
    }

    public Collection<class_2818> loadedChunks() {
        return this.loaded.values();
    }

    /** The chunk at x, z, loaded (or generated) now if it is not loaded yet. */
    public class_2818 loadChunk(int x, int z) {
        class_2818 chunk = loadedChunk(x, z);
        // A missing chunk is read or generated right here, on the calling thread, in one step; the
        // game loads and generates chunks asynchronously, through tickets and generation stages.
        return chunk != null ? chunk : load(x, z);
    }

    /** Per-tick work: follow the players, load requested chunks, send ready chunks, run the light engine. */
    public void tick() {
        List<class_3222> players = this.field_17214.method_18456();
        this.tracking.keySet().removeIf(player -> !players.contains(player) && untrack(player));
        for (class_3222 player : players) {
            Tracking t = this.tracking.computeIfAbsent(player, p -> new Tracking());
            class_4076 section = class_4076.method_18676(class_4076.method_18675(player.method_31477()),
                    class_4076.method_18675(player.method_31478()), class_4076.method_18675(player.method_31479()));
            if (!section.equals(t.section)) {
                if (t.section != null) {
                    this.distanceManager.method_14051(t.section, player);
                }
                this.distanceManager.method_14048(section, player);
                t.section = section;
            }
            class_1923 center = player.method_31476();
            int radius = method_52350(player);
            if (!center.equals(t.center) || radius != t.radius) {
                updateView(player, t, center, radius);
            }
        }

        for (int budget = this.chunkLoadsPerTick; budget > 0 && !this.toLoad.isEmpty(); budget--) {
            class_1923 pos = new class_1923(this.toLoad.removeFirstLong());
            if (loadedChunk(pos.field_9181, pos.field_9180) == null) {
                load(pos.field_9181, pos.field_9180);
            }
        }

        for (Map.Entry<class_3222, Tracking> entry : this.tracking.entrySet()) {
            class_3222 player = entry.getKey();
            Tracking t = entry.getValue();
            for (LongIterator it = t.waiting.iterator(); it.hasNext(); ) {
                long key = it.nextLong();
                class_2818 chunk = this.loaded.get(key);
                if (chunk != null && player.field_13987 != null) {
                    // Every waiting chunk that is loaded goes out in the same tick; the game's
                    // chunk sender batches chunks and limits how many it sends to each player.
                    class_8608.method_52388(player.field_13987, this.field_17214, chunk);
                    t.sent.add(key);
                    it.remove();
                }
            }
        }

        this.lightEngine.runUpdates();
    }

    /** A player left the level: it no longer counts in the distance manager. */
    public void removePlayer(class_3222 player) {
        Tracking t = this.tracking.remove(player);
        if (t != null) {
            untrack(player, t);
        }
    }

    /** Saves every loaded chunk to the region folder. */
    public void saveAll() {
        for (class_2818 chunk : this.loaded.values()) {
            save(chunk);
        }
    }

    /** Saves and drops every loaded chunk. */
    public void close() {
        saveAll();
        for (class_2818 chunk : this.loaded.values()) {
            this.lightEngine.onChunkUnloaded(chunk);
        }
        this.loaded.clear();
        this.toLoad.clear();
    }

    public void save(class_2818 chunk) {
        Path file = chunkFile(chunk.method_12004());
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                class_2507.method_10634(class_2852.copyOf(chunk).write(), out);
            }
        } catch (IOException e) {
            // A failed write throws here and ends the save loop; the game logs a chunk that fails
            // to save and carries on.
            throw new UncheckedIOException("Could not save chunk " + chunk.method_12004(), e);
        }
    }

    private boolean untrack(class_3222 player) {
        untrack(player, this.tracking.get(player));
        return true;
    }

    private void untrack(class_3222 player, Tracking t) {
        if (t.section != null) {
            this.distanceManager.method_14051(t.section, player);
            t.section = null;
        }
    }

    /** Chunks within {@code radius} of {@code center} are wanted (nearest first); the others are forgotten. */
    private void updateView(class_3222 player, Tracking t, class_1923 center, int radius) {
        LongOpenHashSet wanted = new LongOpenHashSet();
        LongLinkedOpenHashSet ordered = new LongLinkedOpenHashSet();
        for (int ring = 0; ring <= radius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
                        long key = class_1923.method_8331(center.field_9181 + dx, center.field_9180 + dz);
                        wanted.add(key);
                        ordered.add(key);
                    }
                }
            }
        }
        for (LongIterator it = t.sent.iterator(); it.hasNext(); ) {
            long key = it.nextLong();
            if (!wanted.contains(key)) {
                it.remove();
                if (player.field_13987 != null) {
                    player.field_13987.method_14364(new class_2666(new class_1923(key)));
                }
            }
        }
        t.waiting.removeIf((long key) -> !wanted.contains(key));
        for (LongIterator it = ordered.iterator(); it.hasNext(); ) {
            long key = it.nextLong();
            if (!t.sent.contains(key) && t.waiting.add(key) && !this.loaded.containsKey(key)) {
                this.toLoad.add(key);
            }
        }
        t.center = center;
        t.radius = radius;
    }

    /** Loads the chunk from its saved compound, or generates it. */
    private class_2818 load(int x, int z) {
        class_1923 pos = new class_1923(x, z);
        class_3218 level = this.field_17214;
        class_11897 factory = class_11897.method_74159(level.method_30349());
        class_2818 chunk = null;
        class_2487 saved;
        try {
            saved = readSaved(pos);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read chunk " + pos, e);
        }
        if (saved != null) {
            class_2852 data = class_2852.method_61794(level, factory, saved);
            if (data != null) {
                chunk = new class_2818(level, pos, class_2843.field_12950, 0L, data.sectionArray(level), null);
                class_2902.method_16684(chunk, EnumSet.allOf(class_2902.class_2903.class));
            }
        }
        if (chunk == null) {
            class_2839 proto = new class_2839(pos, class_2843.field_12950, level, factory, null);
            this.generator.generate(proto);
            this.generator.method_12102((cx, cz) -> cx == x && cz == z ? proto : loadedChunk(cx, cz), proto);
            chunk = new class_2818(level, proto);
        }
        chunk.method_51522();
        this.loaded.put(pos.method_8324(), chunk);
        this.lightEngine.onChunkLoaded(chunk);
        return chunk;
    }

    private class_2487 readSaved(class_1923 pos) throws IOException {
        Path file = chunkFile(pos);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file))) {
            return class_2507.method_10629(in, class_2505.method_53898());
        }
    }

    private Path chunkFile(class_1923 pos) {
        // Each chunk gets its own file, c.<x>.<z>.nbt, in the region folder; the game packs many
        // chunks into shared region files instead.
        return this.regionFolder.resolve("c." + pos.field_9181 + "." + pos.field_9180 + ".nbt");
    }

    /** What a player sees: its section, view centre and radius, chunks sent and chunks waiting to be sent. */
    private static final class Tracking {
        private class_4076 section;
        private class_1923 center;
        private int radius;
        private final LongOpenHashSet sent = new LongOpenHashSet();
        private final LongLinkedOpenHashSet waiting = new LongLinkedOpenHashSet();
    }
}
