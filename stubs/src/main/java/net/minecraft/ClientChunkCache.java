// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.Map;
import java.util.function.Consumer;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import org.jetbrains.annotations.Nullable;

/** Client chunk cache: the chunks received from the server, and the client's light engine. */
public class ClientChunkCache {
    private final class_638 level;
    private final Long2ObjectMap<class_2818> chunks = new Long2ObjectOpenHashMap<>();
    private final class_3568 lightEngine = new class_3568();
    private class_2818 emptyChunk;

    public ClientChunkCache(class_638 level) {
        this.level = level;
    }

    public class_3568 method_12130() {
        return this.lightEngine;
    }

    @Nullable
    public class_2818 getChunk(int chunkX, int chunkZ) {
        return this.chunks.get(class_1923.method_8331(chunkX, chunkZ));
    }

    public class_2818 getChunkOrEmpty(int chunkX, int chunkZ) {
        class_2818 chunk = this.getChunk(chunkX, chunkZ);
        if (chunk == null) {
            if (this.emptyChunk == null) {
                this.emptyChunk = new class_2818(this.level, new class_1923(0, 0));
            }
            chunk = this.emptyChunk;
        }
        return chunk;
    }

    public int loadedChunkCount() {
        return this.chunks.size();
    }

    /** Reads a chunk packet's data into the chunk at (x, z), created if new. */
    public class_2818 method_16020(int chunkX, int chunkZ, class_2540 buf, Map<class_2902.class_2903, long[]> heightmaps,
                                   Consumer<class_6603.class_6605> blockEntities) {
        long key = class_1923.method_8331(chunkX, chunkZ);
        class_2818 chunk = this.chunks.get(key);
        if (chunk == null) {
            chunk = new class_2818(this.level, new class_1923(chunkX, chunkZ));
            this.chunks.put(key, chunk);
        }
        chunk.method_12224(buf, heightmaps, blockEntities);
        return chunk;
    }

    /** Reads a biome packet's data into a loaded chunk. */
    public void method_49524(int chunkX, int chunkZ, class_2540 buf) {
        class_2818 chunk = this.getChunk(chunkX, chunkZ);
        if (chunk != null) {
            chunk.method_49525(buf);
        }
    }

    public void method_20317(class_1923 pos) {
        this.chunks.remove(pos.method_8324());
    }
}
