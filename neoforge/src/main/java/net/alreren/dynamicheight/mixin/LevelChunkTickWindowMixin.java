/*
 * Replaces the section array that ServerLevel.tickChunk iterates with a per-thread buffer holding
 * one entry per section Y of the server's active vertical window. Each entry is the chunk's real
 * section for that Y. An entry with no slot, or with a null slot, becomes the chunk's read-only
 * empty sentinel when the chunk provides one. The buffer is reused across calls on the same thread
 * and reallocated only when the window count changes, so each call overwrites the previous result.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.alreren.dynamicheight.vertical.ServerActiveVerticalWindowManager;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionSentinelExt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Keeps {@code ServerLevel.tickChunk(...)} safe when section slots may contain {@code null}
 * (e.g. pruned out-of-window placeholders). Also maps vanilla absolute section slots into active-window slots.
 */
@Mixin(ServerLevel.class)
public abstract class LevelChunkTickWindowMixin {

    @Unique private static final LevelChunkSection[] EMPTY = new LevelChunkSection[0];
    /**
     * The per-thread buffer lets several server threads tick chunks at the same time without
     * sharing one array.
     */
    @Unique private static final ThreadLocal<LevelChunkSection[]> TL_BUF = ThreadLocal.withInitial(() -> EMPTY);

    @Redirect(
            method = "tickChunk(Lnet/minecraft/world/level/chunk/LevelChunk;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/LevelChunk;getSections()[Lnet/minecraft/world/level/chunk/LevelChunkSection;")
    )
    private LevelChunkSection[] dynamicheight$nullSafeTickSections(final LevelChunk chunk) {
        final ServerActiveVerticalWindowManager.Bounds bounds = ServerActiveVerticalWindowManager.get((ServerLevel) (Object) this);
        final int count = bounds.count();
        // When the window is empty, the shared zero-length array is returned, so tickChunk
        // iterates no sections.
        if (count <= 0) return EMPTY;

        LevelChunkSection[] buf = TL_BUF.get();
        if (buf.length != count) {
            buf = new LevelChunkSection[count];
            TL_BUF.set(buf);
        }

        final LevelChunkSection sentinel =
                (chunk instanceof ChunkSectionSentinelExt ext) ? ext.dynamicheight$getReadOnlyEmptySection() : null;
        final LevelChunkSection[] sections = chunk.getSections();
        final int len = sections.length;

        final int min = bounds.minSectionY();
        final int maxEx = bounds.maxSectionYExclusive();
        int k = 0;
        // k advances in step with secY, so with minSectionY -2, buf[0] holds section Y -2, buf[1]
        // holds Y -1, and so on.
        for (int secY = min; secY < maxEx; secY++, k++) {
            final int idx = chunk.getSectionIndexFromSectionY(secY);
            LevelChunkSection s = (idx >= 0 && idx < len) ? sections[idx] : null;
            // Without a sentinel, a missing section stays null in the buffer.
            if (s == null && sentinel != null) s = sentinel;
            buf[k] = s;
        }
        return buf;
    }
}
