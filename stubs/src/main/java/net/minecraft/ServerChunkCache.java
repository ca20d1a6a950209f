// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;

/** The server level's chunk source: its generator and chunk map. */
public class ServerChunkCache {
    private final class_3218 level;
    private final class_2794 generator;
    public final class_3898 field_17254;

    public ServerChunkCache(class_3218 level, class_2794 generator, Path dimensionFolder) {
        this.level = level;
        this.generator = generator;
        this.field_17254 = new class_3898(level, generator, dimensionFolder);
    }

    public class_2794 method_12129() {
        return this.generator;
    }

    /** The loaded full chunk at chunk x, z, or null. */
    public class_2818 method_21730(int x, int z) {
        return this.field_17254.loadedChunk(x, z);
    }

    public class_3227 method_12130() {
        return this.field_17254.method_17212();
    }

    /** Per-tick work: random ticks of the loaded chunks, then the chunk map's work. */
    public void tick() {
        int randomTickSpeed = this.level.randomTickSpeed;
        for (class_2818 chunk : new ArrayList<>(this.field_17254.loadedChunks())) {
            // Only random ticks here; Minecraft's chunk ticking also spawns mobs.
            this.level.method_18203(chunk, randomTickSpeed);
        }
        this.field_17254.tick();
    }
}
