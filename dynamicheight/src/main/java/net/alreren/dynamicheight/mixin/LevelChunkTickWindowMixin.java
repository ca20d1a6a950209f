/*
 * Replaces the section array that class_3218.method_18203 reads from a chunk with a per-thread
 * array whose slots outside the level's active vertical window are masked. The window comes from
 * ServerActiveVerticalWindowManager for this level. Masked slots, and slots the chunk itself left
 * null, get the chunk's read-only empty section when it exposes one, otherwise null. When the
 * window is empty, the redirect returns a zero-length array, so the caller gets no sections at
 * all.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_3218;
import net.alreren.dynamicheight.vertical.ServerActiveVerticalWindowManager;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionSentinelExt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_3218.class)
public abstract class LevelChunkTickWindowMixin {

    /**
     * Shared zero-length result. It is also the starting value of each thread's buffer, so the
     * first call for a chunk with sections allocates an array of the right size.
     */
    @Unique
    private static final class_2826[] EMPTY = new class_2826[0];

    /**
     * One reusable output array per thread. It is overwritten on every call and replaced only when
     * a chunk's section count differs from the last one. A returned array must therefore not be
     * kept across calls.
     */
    @Unique
    private static final ThreadLocal<class_2826[]> TL_BUF =
            ThreadLocal.withInitial(() -> EMPTY);

    @Redirect(
            method = "method_18203(Lnet/minecraft/class_2818;I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_2818;method_12006()[Lnet/minecraft/class_2826;"
            )
    )
    private class_2826[] dynamicheight$nullSafeTickSections(class_2818 chunk) {
        ServerActiveVerticalWindowManager.Bounds bounds =
                ServerActiveVerticalWindowManager.get((class_3218) (Object) this);

        int count = bounds.count();
        // An empty window skips the scan entirely and hands the caller zero sections.
        if (count <= 0) {
            return EMPTY;
        }

        // Looked up once per call. Chunks without the extension leave masked slots as plain null.
        class_2826 readOnlyEmpty = chunk instanceof ChunkSectionSentinelExt ext ? ext.dynamicheight$getReadOnlyEmptySection() : null;
        class_2826[] sections = chunk.method_12006();
        int length = sections.length;

        // Same indices as the chunk's array (the caller turns an index into a section Y); empty outside the window.
        class_2826[] out = TL_BUF.get();
        // Reuse avoids an allocation per call. For example, chunks of 24 sections keep sharing one
        // 24-slot array, and a chunk with another length replaces it.
        if (out.length != length) {
            out = new class_2826[length];
            TL_BUF.set(out);
        }

        int minSectionY = bounds.minSectionY();
        int maxSectionYExclusive = bounds.maxSectionYExclusive();

        for (int index = 0; index < length; index++) {
            // The index is converted through the chunk so that the slot can be compared against
            // the window, which is expressed in section Y.
            int sectionY = chunk.method_31604(index);
            // The window is half-open. With minSectionY -4 and maxSectionYExclusive 4, section Y
            // -4 through 3 are kept and Y 4 is masked.
            class_2826 section = sectionY >= minSectionY && sectionY < maxSectionYExclusive ? sections[index] : null;
            // Substituting the sentinel keeps nulls out of the result whenever the chunk provides
            // one, for masked slots and for empty in-window slots alike.
            if (section == null && readOnlyEmpty != null) {
                section = readOnlyEmpty;
            }
            out[index] = section;
        }

        return out;
    }
}
