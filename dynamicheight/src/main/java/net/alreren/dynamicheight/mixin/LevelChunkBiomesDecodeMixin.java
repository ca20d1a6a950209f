/*
 * Takes over method_49525 of the chunk when its buffer starts with the magic bytes of the windowed
 * chunk encoder. It reads the header, validates and applies the announced height range, then reads
 * one section's data per slot into the matching chunk section. Slots that cannot be mapped are
 * read into throwaway sections so later slots stay aligned. Any other buffer is rewound and handed
 * to the original method; once the magic matches, the original never runs.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_2540;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2874;
import net.minecraft.class_5539;
import net.minecraft.class_638;
import net.alreren.dynamicheight.client.ClientWorldHeightRuntimeApplier;
import net.alreren.dynamicheight.debug.MixinDebug;
import net.alreren.dynamicheight.util.ChunkSectionUtil;
import net.alreren.dynamicheight.vertical.ext.ChunkBiomeRegistryExt;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionResizeExt;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionSentinelExt;
import net.alreren.dynamicheight.worldheight.WorldHeightData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2818.class)
public abstract class LevelChunkBiomesDecodeMixin {
    @Unique private static final byte MAGIC_0 = (byte) 'D';
    @Unique private static final byte MAGIC_1 = (byte) 'H';

    /**
     * Accepts the range only if it fits the limits set by DimensionTypeLimitMixin. Example: min
     * -64 and height 384 give top 319, valid. The long cast matters for large min values: min
     * 2147483647 with height 2 would wrap to a negative top in int and pass, while in long it is
     * 2147483648 and fails.
     */
    @Unique
    private static boolean dynamicheight$isValidRange(int minBuildHeight, int height) {
        return height > 0
                && height <= class_2874.field_28134
                && minBuildHeight >= class_2874.field_28136
                && (long) minBuildHeight + height - 1 <= class_2874.field_28135;
    }

    /**
     * Grows the array first when index lies beyond it but under field_28134 >> 4 and the chunk can
     * resize. The array is re-read only when growth reports success, since the chunk may then hold
     * a new array. Returns null for an index still out of bounds.
     */
    @Unique
    private static class_2826 dynamicheight$getOrCreateSectionForBiomes(class_2818 chunk, int index) {
        class_2826[] sections = chunk.method_12006();
        if (index >= sections.length && index < (class_2874.field_28134 >> 4)
                && chunk instanceof ChunkSectionResizeExt resizeExt) {
            if (resizeExt.dynamicheight$ensureSectionCapacity(index)) {
                sections = chunk.method_12006();
            }
        }

        if (index < 0 || index >= sections.length) {
            return null;
        }

        class_2826 emptySection = null;
        if (chunk instanceof ChunkSectionSentinelExt sentinelExt) {
            emptySection = sentinelExt.dynamicheight$getReadOnlyEmptySection();
        }

        class_2826 section = sections[index];
        if (section != null && section != emptySection) {
            return section;
        }

        // A null or read-only empty slot gets a newly created section stored in it, so biome data
        // is not read into the read-only empty section.
        if (!(chunk instanceof ChunkBiomeRegistryExt biomeExt)) {
            return null;
        }
        // Whatever is created is stored and returned; a null result sends the caller to the
        // temp-section path.
        sections[index] = ChunkSectionUtil.createSection(biomeExt);
        return sections[index];
    }

    /**
     * Builds a detached section used only to consume one slot's bytes; null when the chunk cannot
     * create sections.
     */
    @Unique
    private static class_2826 dynamicheight$createTempSection(class_2818 chunk) {
        if (chunk instanceof ChunkBiomeRegistryExt biomeExt) {
            return ChunkSectionUtil.createSection(biomeExt);
        }
        return null;
    }

    @Inject(method = "method_49525(Lnet/minecraft/class_2540;)V", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$decodeWindowedBiomes(class_2540 buf, CallbackInfo ci) {
        // The position is marked first so a short or foreign buffer can be rewound with
        // method_52933 before falling through to the original.
        buf.method_52932();
        if (!buf.isReadable(2)) {
            buf.method_52933();
            return;
        }

        byte b0 = buf.readByte();
        byte b1 = buf.readByte();
        if (b0 != MAGIC_0 || b1 != MAGIC_1) {
            buf.method_52933();
            return;
        }

        // Version byte, not checked.
        buf.readByte();
        int minBuildHeight = buf.readInt();
        int height = buf.readInt();
        // An invalid range cancels before any section is read, so the chunk's sections are left as
        // they were.
        if (!dynamicheight$isValidRange(minBuildHeight, height)) {
            ci.cancel();
            return;
        }
        // The top passed on is exclusive: min -64 and height 384 give 320. Both updates happen
        // before any section index is computed.
        WorldHeightData.applyServerRange(minBuildHeight, minBuildHeight + height);
        class_2818 chunk = (class_2818) (Object) this;
        if (chunk.method_12200() instanceof class_638 clientLevel) {
            ClientWorldHeightRuntimeApplier.apply(clientLevel, minBuildHeight, minBuildHeight + height);
        }

        int startSectionY = buf.readInt();
        int count = buf.method_10816();
        int outOfRange = 0;
        int tempReads = 0;
        MixinDebug.log(
                "decodeBiome", "windowHeader",
                "chunk=(%d,%d) packetMinY=%d packetHeight=%d start=%d count=%d",
                chunk.method_12004().field_9181, chunk.method_12004().field_9180,
                minBuildHeight, height, startSectionY, count
        );

        for (int i = 0; i < count; i++) {
            // Slot i holds section Y startSectionY + i; a negative index is treated as out of
            // range.
            int sectionIndex = ((class_5539) this).method_31603(startSectionY + i);
            if (sectionIndex < 0) {
                outOfRange++;
                // The temp section still reads its bytes so later slots start at the right offset;
                // if none can be made, reading stops mid-buffer and the call is cancelled.
                class_2826 tempSection = dynamicheight$createTempSection(chunk);
                if (tempSection == null) {
                    ci.cancel();
                    return;
                }
                tempSection.method_49526(buf);
                tempReads++;
                continue;
            }
            // A null here, from an index too large even after growth or a chunk that cannot create
            // sections, takes the same temp-read path.
            class_2826 section = dynamicheight$getOrCreateSectionForBiomes(chunk, sectionIndex);
            if (section == null) {
                outOfRange++;
                class_2826 tempSection = dynamicheight$createTempSection(chunk);
                if (tempSection == null) {
                    ci.cancel();
                    return;
                }
                tempSection.method_49526(buf);
                tempReads++;
                continue;
            }
            section.method_49526(buf);
        }
        MixinDebug.log(
                "decodeBiome", "windowApply",
                "chunk=(%d,%d) outOfRange=%d tempReads=%d",
                chunk.method_12004().field_9181, chunk.method_12004().field_9180, outOfRange, tempReads
        );
        // Cancelled after a full read so the original does not parse the same bytes again.
        ci.cancel();
    }
}
