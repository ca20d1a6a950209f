// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.Arrays;

/**
 * Chunk section: 16x16x16 block states (index = (y * 16 + z) * 16 + x; no array while all air), their counts,
 * and the section's biome cells.
 * Network form: short non-air count, block states as a palette, biomes as a palette. A palette is a VarInt size,
 * that many VarInt ids, then (only if the size is above 1) one VarInt palette index per entry.
 */
public class class_2826 {
    private static final int SIZE = 4096;

    /** Non-air blocks. */
    private short field_12877;
    /** Randomly ticking blocks. */
    private short field_12882;
    /** Randomly ticking fluids. */
    private short field_12881;
    private class_2680[] states;
    private final BiomeContainer biomes;

    public class_2826(class_11897 factory) {
        this.biomes = new BiomeContainer(factory);
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    private static class_2680 air() {
        return class_2246.field_10124.method_9564();
    }

    public class_2680 method_12254(int x, int y, int z) {
        return this.states == null ? air() : this.states[index(x, y, z)];
    }

    public class_3610 method_12255(int x, int y, int z) {
        return method_12254(x, y, z).method_26227();
    }

    /** Sets a block state (local coordinates 0..15) and returns the previous one. */
    public class_2680 method_12256(int x, int y, int z, class_2680 state) {
        class_2680 previous = method_12254(x, y, z);
        if (previous == state) {
            return previous;
        }
        if (this.states == null) {
            this.states = new class_2680[SIZE];
            Arrays.fill(this.states, air());
        }
        this.states[index(x, y, z)] = state;
        count(previous, -1);
        count(state, 1);
        return previous;
    }

    private void count(class_2680 state, int delta) {
        if (!state.method_26215()) {
            this.field_12877 += delta;
        }
        if (state.method_26229()) {
            this.field_12882 += delta;
        }
        if (state.method_26227().method_15773()) {
            this.field_12881 += delta;
        }
    }

    /** Recounts non-air, ticking blocks and ticking fluids. */
    public void method_12253() {
        this.field_12877 = 0;
        this.field_12882 = 0;
        this.field_12881 = 0;
        if (this.states != null) {
            for (class_2680 state : this.states) {
                count(state, 1);
            }
        }
    }

    /** True when the section holds only air. */
    public boolean method_38292() {
        return this.field_12877 == 0;
    }

    /** True when the section has randomly ticking blocks or fluids. */
    public boolean method_12262() {
        return this.field_12882 > 0 || this.field_12881 > 0;
    }

    public BiomeContainer method_38294() {
        return this.biomes;
    }

    /** The biome of a cell (local quart coordinates 0..3). */
    public class_6880<class_1959> method_38293(int x, int y, int z) {
        return this.biomes.get(x, y, z);
    }

    public void method_12257(class_2540 buf) {
        buf.writeShort(this.field_12877);
        int[] ids = new int[this.states == null ? 1 : SIZE];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Block.method_9507(this.states == null ? air() : this.states[i]);
        }
        // This palette layout is the stub's own; Minecraft writes a bits-per-entry byte, its
        // palette and packed long data.
        writePalette(buf, ids);
        this.biomes.method_12325(buf);
    }

    public void method_12258(class_2540 buf) {
        buf.readShort();
        int[] ids = readPalette(buf, SIZE);
        this.states = new class_2680[SIZE];
        for (int i = 0; i < SIZE; i++) {
            this.states[i] = Block.method_9531(ids[i]);
        }
        method_12253();
        if (this.field_12877 == 0) {
            this.states = null;
        }
        this.biomes.method_12326(buf);
    }

    /** Reads only the biomes (biome packet). */
    public void method_49526(class_2540 buf) {
        this.biomes.method_12326(buf);
    }

    /** Writes ids as a palette (a single id stands for every entry). */
    static void writePalette(class_2540 buf, int[] ids) {
        int[] palette = Arrays.stream(ids).distinct().toArray();
        buf.method_10804(palette.length);
        for (int id : palette) {
            buf.method_10804(id);
        }
        if (palette.length > 1) {
            for (int id : ids) {
                int slot = 0;
                while (palette[slot] != id) {
                    slot++;
                }
                buf.method_10804(slot);
            }
        }
    }

    static int[] readPalette(class_2540 buf, int count) {
        int size = buf.method_10816();
        if (size < 1 || size > count) {
            throw new IllegalStateException("Bad palette size " + size);
        }
        int[] palette = new int[size];
        for (int i = 0; i < size; i++) {
            palette[i] = buf.method_10816();
        }
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = size == 1 ? palette[0] : palette[buf.method_10816()];
        }
        return ids;
    }
}
