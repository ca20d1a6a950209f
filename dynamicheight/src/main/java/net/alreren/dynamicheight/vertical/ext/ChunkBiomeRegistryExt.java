/*
 * Declares two prefixed getters, returning a class_11897 section factory and a default
 * class_6880<class_1959>.
 */
package net.alreren.dynamicheight.vertical.ext;

import net.minecraft.class_11897;
import net.minecraft.class_1959;
import net.minecraft.class_6880;

public interface ChunkBiomeRegistryExt {

    class_11897 dynamicheight$getSectionFactory();

    class_6880<class_1959> dynamicheight$getDefaultBiome();
}
