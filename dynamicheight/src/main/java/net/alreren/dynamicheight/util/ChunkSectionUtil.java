/*
 * Builds a class_2826 from a class_11897, or from the factory a ChunkBiomeRegistryExt supplies,
 * and returns null instead whenever its input is null.
 */
package net.alreren.dynamicheight.util;

import net.minecraft.class_11897;
import net.minecraft.class_2826;
import net.alreren.dynamicheight.vertical.ext.ChunkBiomeRegistryExt;

public final class ChunkSectionUtil {

    private ChunkSectionUtil() {}

    public static class_2826 createSection(class_11897 sectionFactory) {
        return sectionFactory != null ? new class_2826(sectionFactory) : null;
    }

    /**
     * This delegates to the factory overload, so a registry whose factory is null also yields
     * null.
     */
    public static class_2826 createSection(ChunkBiomeRegistryExt chunkBiomes) {
        return chunkBiomes != null ? createSection(chunkBiomes.dynamicheight$getSectionFactory()) : null;
    }
}
