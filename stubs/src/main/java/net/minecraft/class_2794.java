// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/** Chunk generator: a flat terrain inside its generation band [min Y, min Y + depth). */
public class class_2794 {
    private final int minY;
    private final int genDepth;

    public class_2794(int minY, int genDepth) {
        this.minY = minY;
        this.genDepth = genDepth;
    }

    /** Lowest generated Y. */
    public int method_33730() {
        return this.minY;
    }

    /** Height of the generation band. */
    public int method_12104() {
        return this.genDepth;
    }

    /** Surface Y of the flat terrain: 63, or the band's top if that is lower. */
    public int surfaceY() {
        return Math.min(63, this.minY + this.genDepth - 1);
    }

    /**
     * Fills the chunk: bedrock at the band's bottom, stone, three dirt, grass at the surface Y (only where the
     * chunk's range reaches), then primes its heightmaps.
     */
    public void generate(class_2791 chunk) {
        int bottom = Math.max(this.minY, chunk.method_31607());
        int surface = Math.min(surfaceY(), chunk.method_31600() - 1);
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int y = bottom; y <= surface; y++) {
            Block block = y == this.minY ? class_2246.field_9987
                    : y == surface ? class_2246.field_10219
                    : y >= surface - 3 ? class_2246.field_10566
                    : class_2246.field_10340;
            class_2680 state = block.method_9564();
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    chunk.method_12010(pos.method_10103(chunk.method_12004().method_8326() + x, y,
                            chunk.method_12004().method_8328() + z), state, 0);
                }
            }
        }
        class_2902.method_16684(chunk, EnumSet.allOf(class_2902.class_2903.class));
    }

    /** Decoration: gathers the biomes of the chunk and its eight neighbours (the features they would place). */
    public Set<class_6880<class_1959>> method_12102(class_5281 level, class_2791 chunk) {
        Set<class_6880<class_1959>> biomes = new HashSet<>();
        class_1923 center = chunk.method_12004();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                method_39787(level, biomes, new class_1923(center.field_9181 + dx, center.field_9180 + dz));
            }
        }
        return biomes;
    }

    private static void method_39787(class_5281 level, Set<class_6880<class_1959>> biomes, class_1923 pos) {
        class_2791 chunk = level.method_8392(pos.field_9181, pos.field_9180);
        if (chunk == null) {
            return;
        }
        for (class_2826 section : chunk.method_12006()) {
            section.method_38294().method_39793(biomes::add);
        }
    }
}
