/*
 * Takes over method_12224 of the chunk for payloads that start with the windowed encoder's magic
 * bytes. After validating and applying the announced height range, it calls method_38289 on the
 * chunk and reads one section per slot, into the chunk's own sections (growing the array or
 * creating sections as needed) or into throwaway ones. It then applies the heightmaps, calls
 * method_51522 and hands the consumer a block-entity callback. Payloads without the magic are
 * rewound and left to the original. Once the magic matches, every exit cancels the original, so a
 * rejected header leaves the chunk untouched.
 */
package net.alreren.dynamicheight.mixin;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_11352;
import net.minecraft.class_1937;
import net.minecraft.class_2540;
import net.minecraft.class_2586;
import net.minecraft.class_2791;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2874;
import net.minecraft.class_2902;
import net.minecraft.class_5539;
import net.minecraft.class_638;
import net.minecraft.class_6603;
import net.minecraft.class_8942;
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
public abstract class LevelChunkPacketDecodeMixin {
    @Unique private static final byte MAGIC_0 = (byte) 'D';
    @Unique private static final byte MAGIC_1 = (byte) 'H';

    /**
     * Casts the mixin instance to the chunk it is applied to; every call on the chunk below goes
     * through it.
     */
    @Unique private class_2818 dynamicheight$self() {
        return (class_2818) (Object) this;
    }

    /**
     * Same check as in the biome decoder: height in 1..field_28134 and both ends within
     * [field_28136, field_28135]. The top is computed in long so a large min cannot wrap to a
     * small number.
     */
    @Unique
    private static boolean dynamicheight$isValidRange(int minBuildHeight, int height) {
        return height > 0
                && height <= class_2874.field_28134
                && minBuildHeight >= class_2874.field_28136
                && (long) minBuildHeight + height - 1 <= class_2874.field_28135;
    }

    /**
     * Unlike the biome decoder's helper, a null created section is not stored: the slot keeps its
     * previous content and null is returned.
     */
    @Unique
    private static class_2826 dynamicheight$getOrCreateSectionForPacket(class_2818 chunk, int index) {
        class_2826[] sections = chunk.method_12006();
        // After DimensionTypeLimitMixin this cap is 65536 >> 4 = 4096 sections.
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
        // A null slot or the read-only empty section is replaced by a new section stored in the
        // slot, so incoming block data never lands in the read-only empty section.
        if (section == null || section == emptySection) {
            if (!(chunk instanceof ChunkBiomeRegistryExt biomeExt)) {
                return null;
            }
            section = ChunkSectionUtil.createSection(biomeExt);
            if (section != null) {
                sections[index] = section;
            } else {
                return null;
            }
        }

        return section;
    }

    /**
     * Detached section that only consumes one slot's bytes; null when the chunk cannot create
     * sections.
     */
    @Unique
    private static class_2826 dynamicheight$createTempSection(class_2818 chunk) {
        if (chunk instanceof ChunkBiomeRegistryExt biomeExt) {
            return ChunkSectionUtil.createSection(biomeExt);
        }
        return null;
    }

    @Inject(method = "method_12224(Lnet/minecraft/class_2540;Ljava/util/Map;Ljava/util/function/Consumer;)V", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$decodeWindowedChunkPacketData(
            class_2540 buffer,
            Map<class_2902.class_2903, long[]> heightmaps,
            Consumer<class_6603.class_6605> consumer,
            CallbackInfo ci
    ) {
        buffer.method_52932();
        if (!buffer.isReadable(2)) {
            buffer.method_52933();
            return;
        }

        byte b0 = buffer.readByte();
        byte b1 = buffer.readByte();
        if (b0 != MAGIC_0 || b1 != MAGIC_1) {
            buffer.method_52933();
            return;
        }

        // A payload holding nothing after the magic is cancelled rather than handed to the
        // original, leaving the chunk untouched.
        if (!buffer.isReadable()) {
            ci.cancel();
            return;
        }

        // Version byte, not checked.
        buffer.readByte();
        int minBuildHeight = buffer.readInt();
        int height = buffer.readInt();
        if (!dynamicheight$isValidRange(minBuildHeight, height)) {
            ci.cancel();
            return;
        }
        // Applied with an exclusive top (min -64 and height 384 give 320), before method_38289 and
        // before any section index is computed.
        WorldHeightData.applyServerRange(minBuildHeight, minBuildHeight + height);
        if (dynamicheight$self().method_12200() instanceof class_638 clientLevel) {
            ClientWorldHeightRuntimeApplier.apply(clientLevel, minBuildHeight, minBuildHeight + height);
        }

        int startSectionY = buffer.readInt();
        int count = buffer.method_10816();
        int outOfRange = 0;
        int tempReads = 0;
        MixinDebug.log(
                "decodeChunk", "windowHeader",
                "chunk=(%d,%d) packetMinY=%d packetHeight=%d start=%d count=%d",
                dynamicheight$self().method_12004().field_9181, dynamicheight$self().method_12004().field_9180,
                minBuildHeight, height, startSectionY, count
        );

        // Called once per accepted payload, after the header checks and before any section is
        // read.
        dynamicheight$self().method_38289();

        for (int i = 0; i < count; i++) {
            int sectionIndex = ((class_5539) this).method_31603(startSectionY + i);
            class_2826 section;
            // Negative indexes and slots the helper cannot serve both fall to a temp section, so
            // their bytes are still consumed and later slots stay aligned.
            if (sectionIndex < 0) {
                outOfRange++;
                section = dynamicheight$createTempSection(dynamicheight$self());
            } else {
                section = dynamicheight$getOrCreateSectionForPacket(dynamicheight$self(), sectionIndex);
                if (section == null) {
                    outOfRange++;
                    section = dynamicheight$createTempSection(dynamicheight$self());
                }
            }

            // Reached only when no temp section could be made. The remaining bytes stay unread,
            // and heightmaps and block entities are skipped.
            if (section == null) {
                ci.cancel();
                return;
            }
            // The array is fetched again because the helper may have replaced it while growing; a
            // slot counts as a temp read whenever the section used is not the one now stored at
            // its index.
            if (sectionIndex < 0 || sectionIndex >= dynamicheight$self().method_12006().length || section != dynamicheight$self().method_12006()[sectionIndex]) {
                tempReads++;
            }
            section.method_12258(buffer);
        }

        // Heightmaps are applied only after every section has been read, each entry passed to
        // method_12037 as type and data.
        heightmaps.forEach(((class_2791) (Object) this)::method_12037);
        ((class_2791) (Object) this).method_51522();
        // Looks up the block entity at pos with method_12201 and field_12860. Data is loaded only
        // when the entity exists, the compound is non-null, the entity's method_11017 equals the
        // announced type and the entity has a level, whose registry access builds the input for
        // method_58690.
        consumer.accept((pos, type, compound) -> {
            class_2586 blockEntity = dynamicheight$self().method_12201(pos, class_2818.class_2819.field_12860);
            if (blockEntity != null && compound != null && blockEntity.method_11017() == type) {
                class_1937 level = blockEntity.method_10997();
                if (level == null) {
                    return;
                }
                blockEntity.method_58690(class_11352.method_71417(class_8942.field_60348, level.method_30349(), compound));
            }
        });
        MixinDebug.log(
                "decodeChunk", "windowApply",
                "chunk=(%d,%d) outOfRange=%d tempReads=%d",
                dynamicheight$self().method_12004().field_9181, dynamicheight$self().method_12004().field_9180, outOfRange, tempReads
        );
        // Cancelled after a complete read so the original does not parse the payload again in its
        // own layout.
        ci.cancel();
    }
}
