/*
 * Declares one prefixed getter, dynamicheight$getReadOnlyEmptySection, returning a class_2826.
 */
package net.alreren.dynamicheight.vertical.ext;

import net.minecraft.class_2826;

public interface ChunkSectionSentinelExt {
    class_2826 dynamicheight$getReadOnlyEmptySection();
}
