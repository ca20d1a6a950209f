/*
 * During method_39787, hands the caller a section array covering exactly the chunk's generation
 * band instead of the chunk's stored array. The band comes from method_39460, which
 * ChunkAccessMemoryFix answers with its fixed accessor. Sections are fetched through method_38259,
 * so sentinel slots are turned into real sections. Sections that still come back null are replaced
 * by one shared section per factory.
 */
package net.alreren.dynamicheight.mixin;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_11897;
import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_2826;
import net.minecraft.class_4076;
import net.minecraft.class_5539;
import net.alreren.dynamicheight.util.ChunkSectionUtil;
import net.alreren.dynamicheight.vertical.ext.ChunkBiomeRegistryExt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_2794.class)
public abstract class ChunkGeneratorMixin {
    /**
     * Weak keys let an entry be dropped once its factory is no longer reachable. The synchronized
     * wrapper allows access from several threads.
     */
    @Unique
    private static final Map<class_11897, class_2826> EMPTY_SECTIONS = Collections
            .synchronizedMap(new WeakHashMap<>());
    /**
     * Reusable result buffer, one per thread. The array returned by the redirect is overwritten by
     * the next call on the same thread, so callers must not keep it.
     */
    @Unique
    private static final ThreadLocal<class_2826[]> TL_SECTION_BUF = ThreadLocal.withInitial(() -> new class_2826[0]);

    @Redirect(method = "method_39787(Lnet/minecraft/class_5281;Ljava/util/Set;Lnet/minecraft/class_1923;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2791;method_12006()[Lnet/minecraft/class_2826;"))
    private static class_2826[] dynamicheight$limitSectionsIteratedDuringDecoration(class_2791 chunk) {
        if (!(chunk instanceof ChunkBiomeRegistryExt ext)) {
            return chunk.method_12006();
        }

        class_5539 heightAccessor = chunk.method_39460();
        int minSectionY = class_4076.method_18675(heightAccessor.method_31607());
        int maxSectionYExclusive = class_4076.method_18675(heightAccessor.method_31607() + heightAccessor.method_31605() - 1) + 1;
        int sectionCount = Math.max(0, maxSectionYExclusive - minSectionY);

        class_2826[] current = chunk.method_12006();
        // A stored array of exactly sectionCount slots is returned unchanged, with no copying.
        if (current.length == sectionCount) {
            return current;
        }

        class_2826[] buffer = TL_SECTION_BUF.get();
        if (buffer.length != sectionCount) {
            buffer = new class_2826[sectionCount];
            TL_SECTION_BUF.set(buffer);
        }

        class_2826 empty = dynamicheight$getEmptySection(ext);
        for (int i = 0, y = minSectionY; y < maxSectionYExclusive; y++, i++) {
            int raw = chunk.method_31603(y);
            class_2826 section = raw >= 0 ? chunk.method_38259(raw) : null;
            buffer[i] = section != null ? section : empty;
        }
        return buffer;
    }

    @Unique
    private static class_2826 dynamicheight$getEmptySection(ChunkBiomeRegistryExt biomeRegistryExt) {
        class_11897 storage = biomeRegistryExt.dynamicheight$getSectionFactory();
        if (storage == null) {
            // With no factory no shared section can be created, so the call fails immediately.
            throw new IllegalStateException("Biome registry missing on chunk during decoration");
        }
        return EMPTY_SECTIONS.computeIfAbsent(storage, ChunkSectionUtil::createSection);
    }

}
