// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Section storage factory: what a new section is filled with (air, the default biome) and the biome registry. */
public final class class_11897 {
    private final RegistryAccess registries;

    class_11897(RegistryAccess registries) {
        this.registries = registries;
    }

    /** The factory of these registries (one per RegistryAccess). */
    public static class_11897 method_74159(RegistryAccess registries) {
        return registries.sectionFactory();
    }

    /** The default biome. */
    public class_6880<class_1959> comp_4789() {
        return this.registries.defaultBiome();
    }

    public RegistryAccess registries() {
        return this.registries;
    }
}
