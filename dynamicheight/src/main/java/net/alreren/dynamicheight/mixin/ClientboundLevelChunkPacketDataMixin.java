/*
 * Replaces the section payload of a freshly built chunk packet with a vertically windowed one.
 * After the original constructor has filled field_34864, the TAIL hook rewrites it as a header
 * followed by only the sections within SECTION_RADIUS of the center section Y taken from
 * VerticalPacketContext. The decode mixins recognize this payload by its two leading magic bytes.
 * When the window lies high up, the chunk is near the center chunk and every windowed section is a
 * placeholder, sections read back from the chunk's stored data are substituted. The center values
 * are read during construction, so they must be set before the packet is built; without them the
 * original bytes stay.
 */
package net.alreren.dynamicheight.mixin;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_11897;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2852;
import net.minecraft.class_3218;
import net.minecraft.class_4076;
import net.minecraft.class_6603;
import net.alreren.dynamicheight.debug.MixinDebug;
import net.alreren.dynamicheight.util.ChunkSectionUtil;
import net.alreren.dynamicheight.vertical.RandomTickRangeManager;
import net.alreren.dynamicheight.vertical.VerticalPacketContext;
import net.alreren.dynamicheight.vertical.VerticalStreaming;
import net.alreren.dynamicheight.vertical.ext.ChunkBiomeRegistryExt;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionSentinelExt;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_6603.class)
public abstract class ClientboundLevelChunkPacketDataMixin {
    @Shadow @Final @Mutable
    private byte[] field_34864;

    /**
     * The decode mixins compare the first two payload bytes against this same pair to tell the
     * windowed format from the original one.
     */
    private static final byte MAGIC_0 = (byte) 'D';
    private static final byte MAGIC_1 = (byte) 'H';
    private static final byte VERSION = 2;
    /**
     * Read once at class load from a system property, default 2; negative values clamp to 0, which
     * turns the disk fallback off. The radius is in chunks and is checked separately on X and Z,
     * so 2 covers a 5 by 5 square around the center chunk.
     */
    private static final int DISK_FALLBACK_RADIUS = Math.max(0, Integer.getInteger("dynamicheight.encodeDiskFallbackRadius", 2));

    /**
     * Picks what is written in place of a null section: the chunk's read-only empty section when
     * it offers a non-null one, else a newly created section, else null, which makes the encoder
     * abort and keep the original payload.
     */
    private static class_2826 dynamicheight$getFallbackEmptySection(class_2818 chunk) {
        if (chunk instanceof ChunkSectionSentinelExt ext) {
            class_2826 section = ext.dynamicheight$getReadOnlyEmptySection();
            if (section != null) {
                return section;
            }
        }

        if (chunk instanceof ChunkBiomeRegistryExt ext) {
            return ChunkSectionUtil.createSection(ext);
        }

        return null;
    }

    /**
     * The sentinel test is by reference, so only that exact object counts; any other section
     * counts only when it is null or reports method_38292 true.
     */
    private static boolean dynamicheight$isPlaceholder(class_2826 section, class_2826 emptySection) {
        return section == null || section == emptySection || section.method_38292();
    }

    /**
     * Every check is a cheap early exit taken before any disk access, and the result is true only
     * when all of them pass.
     */
    private static boolean dynamicheight$shouldTryDiskFallback(
            class_2818 chunk, int centerY, int startY, int endY, class_2826 emptySection
    ) {
        if (DISK_FALLBACK_RADIUS <= 0) {
            return false;
        }

        // Only a class_3218 level gives access to the stored data that
        // dynamicheight$loadDiskSections reads.
        if (!(chunk.method_12200() instanceof class_3218)) {
            return false;
        }

        // Only consider the disk when the window center lies above the section holding block Y 385.
        if (centerY <= class_4076.method_18675(RandomTickRangeManager.BASE_MAX_Y)) {
            return false;
        }

        Integer centerChunkX = VerticalPacketContext.centerChunkXOrNull();
        Integer centerChunkZ = VerticalPacketContext.centerChunkZOrNull();
        if (centerChunkX == null || centerChunkZ == null) {
            return false;
        }

        // Example with radius 2 and center chunk (10,5): chunk (12,3) differs by 2 and 2 and
        // passes, chunk (13,5) differs by 3 on X and is rejected.
        if (Math.abs(chunk.method_12004().field_9181 - centerChunkX) > DISK_FALLBACK_RADIUS) {
            return false;
        }
        if (Math.abs(chunk.method_12004().field_9180 - centerChunkZ) > DISK_FALLBACK_RADIUS) {
            return false;
        }

        // A single real section in the window keeps the disk untouched; indexes outside the array
        // count as placeholders.
        class_2826[] sections = chunk.method_12006();
        for (int sectionY = startY; sectionY <= endY; sectionY++) {
            int index = chunk.method_31603(sectionY);
            class_2826 section = index >= 0 && index < sections.length ? sections[index] : null;
            if (!dynamicheight$isPlaceholder(section, emptySection)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the stored sections whose Y lies in [startY, endY], keyed by section Y, or null when
     * there is no stored tag, parsing yields null, nothing qualifies or anything throws.
     */
    private static Map<Integer, class_2826> dynamicheight$loadDiskSections(class_2818 chunk, int startY, int endY) {
        if (!(chunk.method_12200() instanceof class_3218 level)) {
            return null;
        }

        try {
            // join() waits for the stored tag, so the encoding thread blocks on this read.
            Optional<class_2487> tagOpt = level.method_14178().field_17254.method_23696(chunk.method_12004()).join();
            if (tagOpt.isEmpty()) {
                return null;
            }

            class_2852 parsed = class_2852.method_61794(
                    level,
                    class_11897.method_74159(level.method_30349()),
                    tagOpt.get()
            );
            if (parsed == null) {
                return null;
            }

            Map<Integer, class_2826> loaded = new HashMap<>();
            // Sections outside the window, null ones and ones reporting method_38292 true are
            // dropped, so the map only holds substitutes worth writing.
            for (class_2852.class_9898 section : parsed.comp_2959()) {
                int sectionY = section.comp_2963();
                if (sectionY < startY || sectionY > endY) {
                    continue;
                }

                class_2826 levelSection = section.comp_2964();
                if (levelSection != null && !levelSection.method_38292()) {
                    loaded.put(sectionY, levelSection);
                }
            }

            if (!loaded.isEmpty()) {
                MixinDebug.log(
                        "encodeChunk", "diskFallback",
                        "chunk=(%d,%d) loadedSections=%d window=[%d,%d]",
                        chunk.method_12004().field_9181, chunk.method_12004().field_9180, loaded.size(), startY, endY
                );
            }

            // An empty map becomes null so the caller needs only one null check.
            return loaded.isEmpty() ? null : loaded;
        } catch (Exception e) {
            MixinDebug.log(
                    "encodeChunk", "diskFallbackFailed",
                    "chunk=(%d,%d) error=%s",
                    chunk.method_12004().field_9181, chunk.method_12004().field_9180, e.getClass().getSimpleName()
            );
            return null;
        }
    }

    /**
     * Runs after the original constructor, so field_34864 already holds the original payload;
     * every early return leaves it untouched and only a complete encode replaces it.
     */
    @Inject(method = "<init>(Lnet/minecraft/class_2818;)V", at = @At("TAIL"))
    private void dynamicheight$windowedChunkData(class_2818 chunk, CallbackInfo ci) {
        if (!VerticalStreaming.WINDOWED_PACKETS) {
            return;
        }

        Integer centerSectionY = VerticalPacketContext.centerSectionYOrNull();
        if (centerSectionY == null) {
            MixinDebug.log(
                    "encodeChunk", "skipNoContext",
                    "chunk=(%d,%d) minY=%d height=%d",
                    chunk.method_12004().field_9181, chunk.method_12004().field_9180, chunk.method_31607(), chunk.method_31605()
            );
            return;
        }

        int chunkMinSection = chunk.method_32891();
        int chunkMaxSection = chunk.method_31597();
        int radius = VerticalStreaming.SECTION_RADIUS;
        // Clamps the window to the chunk's section range. Example with radius 4 and sections
        // -4..19: center 10 gives 6..14, nine sections; center 40 gives start 36 and end 19, so
        // end is raised to 36 and one section is written, which lies outside the array and gets
        // the fallback.
        int startSectionY = Math.max(chunkMinSection, centerSectionY - radius);
        int endSectionY = Math.min(chunkMaxSection, centerSectionY + radius);
        if (endSectionY < startSectionY) {
            endSectionY = startSectionY;
        }

        int sectionCount = endSectionY - startSectionY + 1;

        // Header: magic, version, chunk min Y, chunk height, first section Y, section count.
        class_2540 customBuf = new class_2540(Unpooled.buffer());
        customBuf.method_52997(MAGIC_0);
        customBuf.method_52997(MAGIC_1);
        customBuf.method_52997(VERSION);
        customBuf.method_53002(chunk.method_31607());
        customBuf.method_53002(chunk.method_31605());
        customBuf.method_53002(startSectionY);
        // The three bytes and three ints are read back with readByte and readInt, and the
        // method_10804 count with method_10816, so any change here must be mirrored in both decode
        // mixins.
        customBuf.method_10804(sectionCount);

        class_2826[] sections = chunk.method_12006();
        // The same object serves to recognize placeholders and to fill gaps.
        class_2826 fallbackEmptySection = dynamicheight$getFallbackEmptySection(chunk);
        boolean tryDiskFallback = dynamicheight$shouldTryDiskFallback(
                chunk,
                centerSectionY,
                startSectionY,
                endSectionY,
                fallbackEmptySection
        );
        Map<Integer, class_2826> diskFallbackSections =
                tryDiskFallback ? dynamicheight$loadDiskSections(chunk, startSectionY, endSectionY) : null;
        int diskFallbackHits = 0;
        for (int i = 0; i < sectionCount; i++) {
            int sectionY = startSectionY + i;
            // Indexes outside the section array, as in the clamped window above, yield null and
            // are filled below.
            int sectionIndex = chunk.method_31603(sectionY);
            class_2826 section = sectionIndex >= 0 && sectionIndex < sections.length
                    ? sections[sectionIndex]
                    : null;

            // Only placeholder slots are replaced, and only when the stored data had a section at
            // that Y.
            if (dynamicheight$isPlaceholder(section, fallbackEmptySection) && diskFallbackSections != null) {
                class_2826 diskSection = diskFallbackSections.get(sectionY);
                if (diskSection != null) {
                    section = diskSection;
                    diskFallbackHits++;
                }
            }

            if (section == null) {
                if (fallbackEmptySection == null) {
                    MixinDebug.log(
                            "encodeChunk", "abortNoFallback",
                            "chunk=(%d,%d) sectionY=%d count=%d",
                            chunk.method_12004().field_9181, chunk.method_12004().field_9180, sectionY, sectionCount
                    );
                    // Returning before the assignment below leaves the original payload in place
                    // and discards the partly filled customBuf.
                    return;
                }
                // Non-null placeholders without a disk substitute are written as they are; only a
                // missing section is swapped for the fallback.
                section = fallbackEmptySection;
            }

            // Sections are appended in ascending Y with no per-section length, so a decoder must
            // consume exactly one section per slot to stay aligned.
            section.method_12257(customBuf);
        }

        // Copies the buffer's readable bytes into a new array that becomes the packet's payload.
        this.field_34864 = ByteBufUtil.getBytes(customBuf);
        MixinDebug.log(
                "encodeChunk", "encodeWindow",
                "chunk=(%d,%d) center=%d start=%d end=%d count=%d",
                chunk.method_12004().field_9181, chunk.method_12004().field_9180, centerSectionY, startSectionY, endSectionY, sectionCount
        );
        if (diskFallbackHits > 0) {
            MixinDebug.log(
                    "encodeChunk", "diskFallbackHits",
                    "chunk=(%d,%d) hits=%d window=[%d,%d]",
                    chunk.method_12004().field_9181, chunk.method_12004().field_9180, diskFallbackHits, startSectionY, endSectionY
            );
        }
    }
}
