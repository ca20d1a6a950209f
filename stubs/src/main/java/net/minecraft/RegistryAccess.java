// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registries a level sees: dimension types by id, and the biomes (a fixed list, the same order on server
 * and client, so a biome travels as its index). Also keeps the one section factory made from it.
 */
public final class RegistryAccess {
    public final Map<class_2960, class_2874> dimensionTypes = new LinkedHashMap<>();
    /**
     * A fixed five-biome list, unlike Minecraft, whose biome registry is loaded from data packs.
     */
    private final List<class_6880<class_1959>> biomes = List.of(
            biome("plains"), biome("desert"), biome("forest"), biome("ocean"), biome("the_void"));
    private final class_11897 sectionFactory = new class_11897(this);

    private static class_6880<class_1959> biome(String path) {
        return new class_6880<>(new class_1959(class_2960.method_60655("minecraft", path)));
    }

    public List<class_6880<class_1959>> biomes() {
        return this.biomes;
    }

    /** The biome a new section is filled with (plains). */
    public class_6880<class_1959> defaultBiome() {
        return this.biomes.get(0);
    }

    /** Index of a biome holder of this registry, or -1. */
    public int biomeId(class_6880<class_1959> biome) {
        return this.biomes.indexOf(biome);
    }

    /** The biome with that index; the default biome for an unknown index. */
    public class_6880<class_1959> biomeById(int id) {
        return id >= 0 && id < this.biomes.size() ? this.biomes.get(id) : defaultBiome();
    }

    class_11897 sectionFactory() {
        return this.sectionFactory;
    }
}
