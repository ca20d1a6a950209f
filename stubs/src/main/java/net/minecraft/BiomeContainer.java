// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.Arrays;
import java.util.function.Consumer;

/** The 4x4x4 biome cells of a section (index = (y * 4 + z) * 4 + x). */
public final class BiomeContainer {
    private final class_11897 factory;
    private final class_6880<?>[] cells = new class_6880<?>[64];

    public BiomeContainer(class_11897 factory) {
        this.factory = factory;
        Arrays.fill(this.cells, factory.comp_4789());
    }

    private static int index(int x, int y, int z) {
        return (y << 4) | (z << 2) | x;
    }

    /** The biome of a cell (local quart coordinates 0..3). */
    @SuppressWarnings("unchecked")
    public class_6880<class_1959> get(int x, int y, int z) {
        return (class_6880<class_1959>) this.cells[index(x, y, z)];
    }

    public void set(int x, int y, int z, class_6880<class_1959> biome) {
        this.cells[index(x, y, z)] = biome;
    }

    /** Hands every distinct biome to {@code out}. */
    @SuppressWarnings("unchecked")
    public void method_39793(Consumer<class_6880<class_1959>> out) {
        Arrays.stream(this.cells).distinct().forEach(biome -> out.accept((class_6880<class_1959>) biome));
    }

    /** Writes the cells as registry indices (see class_2826's palette format). */
    @SuppressWarnings("unchecked")
    public void method_12325(class_2540 buf) {
        RegistryAccess registries = this.factory.registries();
        int[] ids = new int[this.cells.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Math.max(0, registries.biomeId((class_6880<class_1959>) this.cells[i]));
        }
        class_2826.writePalette(buf, ids);
    }

    public void method_12326(class_2540 buf) {
        RegistryAccess registries = this.factory.registries();
        int[] ids = class_2826.readPalette(buf, this.cells.length);
        for (int i = 0; i < ids.length; i++) {
            this.cells[i] = registries.biomeById(ids[i]);
        }
    }
}
