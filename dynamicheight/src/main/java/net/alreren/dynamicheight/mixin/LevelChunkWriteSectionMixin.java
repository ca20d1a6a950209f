/*
 * Redirects the section lookup inside class_2818.method_12010 so that a write aimed at a null
 * slot, or at the shared read-only empty sentinel, first installs a freshly built section in the
 * chunk's own array. Indices outside the array go to the original method_38259 call unchanged.
 * Real sections are returned as they are.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.alreren.dynamicheight.util.ChunkSectionUtil;
import net.alreren.dynamicheight.vertical.ext.ChunkBiomeRegistryExt;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionSentinelExt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_2818.class)
public abstract class LevelChunkWriteSectionMixin {

    /**
     * Builds a section only when the chunk implements ChunkBiomeRegistryExt. Otherwise it returns
     * null, which the redirect passes back to the write.
     */
    @Unique
    private static class_2826 dynamicheight$createSection(class_2818 chunk) {
        return chunk instanceof ChunkBiomeRegistryExt ext
                ? ChunkSectionUtil.createSection(ext)
                : null;
    }

    @Redirect(
            method = "method_12010(Lnet/minecraft/class_2338;Lnet/minecraft/class_2680;I)Lnet/minecraft/class_2680;",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_2818;method_38259(I)Lnet/minecraft/class_2826;"
            )
    )
    private class_2826 dynamicheight$getOrCreateSectionForWrite(class_2818 chunk, int sectionY) {
        class_2826[] sections = chunk.method_12006();

        // Out-of-range indices keep the unmodified lookup, so its own handling of bad indices
        // applies.
        if (sectionY < 0 || sectionY >= sections.length) {
            return chunk.method_38259(sectionY);
        }

        class_2826 readOnlyEmpty = chunk instanceof ChunkSectionSentinelExt ext ? ext.dynamicheight$getReadOnlyEmptySection() : null;
        class_2826 section = sections[sectionY];

        // The identity check matters because the sentinel is shared and read-only. A write must
        // not land in it, so it is treated like an empty slot.
        if (section != null && section != readOnlyEmpty) {
            return section;
        }

        class_2826 created = dynamicheight$createSection(chunk);
        if (created == null) {
            return null;
        }
        // Storing the new section in place means later reads and writes at this index see the same
        // object instead of building another.
        sections[sectionY] = created;
        return created;
    }
}
