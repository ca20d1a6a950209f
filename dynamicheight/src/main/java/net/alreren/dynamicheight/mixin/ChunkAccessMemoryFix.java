/*
 * Reworks class_2791 so that its section array holds real sections only where needed and one
 * shared sentinel section everywhere else. During construction, the redirected allocation gives
 * slots inside the generation band new sections and gives the rest the sentinel. Two
 * end-of-constructor injections then record the section factory, the default biome and the band,
 * turn leftover nulls into the sentinel, and trim trailing sentinel slots. Later reads through
 * method_38259 and the biome lookup replace a null or sentinel slot with a freshly created section
 * on first access. Slots are compared with the sentinel by reference, so every fill must reuse
 * that one instance.
 */
package net.alreren.dynamicheight.mixin;

import java.util.Arrays;

import net.minecraft.class_11897;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2791;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2843;
import net.minecraft.class_3532;
import net.minecraft.class_4076;
import net.minecraft.class_5539;
import net.minecraft.class_5742;
import net.minecraft.class_6749;
import net.minecraft.class_6880;
import net.alreren.dynamicheight.debug.MixinDebug;
import net.alreren.dynamicheight.util.ChunkSectionUtil;
import net.alreren.dynamicheight.vertical.FixedHeightAccessor;
import net.alreren.dynamicheight.vertical.GenerationBounds;
import net.alreren.dynamicheight.vertical.ServerActiveVerticalWindowManager;
import net.alreren.dynamicheight.vertical.VerticalStreaming;
import net.alreren.dynamicheight.vertical.ext.ChunkBiomeRegistryExt;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionResizeExt;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionSentinelExt;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2791.class)
public abstract class ChunkAccessMemoryFix implements ChunkBiomeRegistryExt, ChunkSectionResizeExt,
        ChunkSectionSentinelExt {
    @Shadow
    @Mutable
    @Final
    protected class_2826[] field_34545;
    @Shadow
    @Final
    protected class_5539 field_34544;

    /**
     * Source for new sections and for the default biome (via comp_4789). While it is null no
     * section can be created, and lookups fall back to null or the default biome.
     */
    @Unique
    private class_11897 dynamicheight$sectionFactory;
    @Unique
    private class_6880<class_1959> dynamicheight$defaultBiome;
    /**
     * The sentinel. Any slot holding this exact instance is treated as unallocated.
     */
    @Unique
    private class_2826 dynamicheight$readOnlyEmptySection;
    /**
     * Generation band in blocks, copied from GenerationBounds at construction. Both fields stay
     * zero until then, and at zero the trim keeps a single section.
     */
    @Unique
    private int dynamicheight$generationMinY;
    @Unique
    private int dynamicheight$generationHeight;
    /**
     * Fixed height accessor built from the band. method_39460 returns it instead of the chunk's
     * own accessor.
     */
    private class_5539 dynamicheight$generationHeightAccessor;

    /**
     * Runs at the end of the constructor. It copies the factory, the default biome and the band
     * into fields, so later changes reported by heightAccessor do not move the band.
     */
    @Inject(
            method = "<init>(Lnet/minecraft/class_1923;Lnet/minecraft/class_2843;Lnet/minecraft/class_5539;Lnet/minecraft/class_11897;J[Lnet/minecraft/class_2826;Lnet/minecraft/class_6749;)V",
            at = @At("TAIL")
    )
    private void dynamicheight$initOptimizedSections(
            class_1923 pos,
            class_2843 upgradeData,
            class_5539 heightAccessor,
            class_11897 sectionStorage,
            long inhabitedTime,
            class_2826[] sections,
            class_6749 blendingData,
            CallbackInfo ci) {
        this.dynamicheight$sectionFactory = sectionStorage;
        this.dynamicheight$defaultBiome = sectionStorage != null ? sectionStorage.comp_4789() : null;

        GenerationBounds bounds = GenerationBounds.from(heightAccessor);
        this.dynamicheight$generationMinY = bounds.minY();
        this.dynamicheight$generationHeight = bounds.height();
        this.dynamicheight$generationHeightAccessor = new FixedHeightAccessor(
                this.dynamicheight$generationMinY,
                this.dynamicheight$generationHeight);
    }

    @Inject(
            method = "<init>(Lnet/minecraft/class_1923;Lnet/minecraft/class_2843;Lnet/minecraft/class_5539;Lnet/minecraft/class_11897;J[Lnet/minecraft/class_2826;Lnet/minecraft/class_6749;)V",
            at = @At("TAIL")
    )
    private void dynamicheight$ensureNoNullSections(
            class_1923 pos,
            class_2843 upgradeData,
            class_5539 heightAccessor,
            class_11897 sectionStorage,
            long inhabitedTime,
            class_2826[] sections,
            class_6749 blendingData,
            CallbackInfo ci) {

        if (this.field_34545 == null || this.field_34545.length == 0) {
            return;
        }

        // Fallback for when no factory was recorded yet. A null sectionStorage keeps whatever
        // default biome is already known.
        if (this.dynamicheight$sectionFactory == null) {
            this.dynamicheight$sectionFactory = sectionStorage;
            this.dynamicheight$defaultBiome = sectionStorage != null ? sectionStorage.comp_4789()
                    : this.dynamicheight$defaultBiome;
        }

        // Normally the allocation redirect has already made the sentinel. Reusing it keeps the
        // identity checks across the class consistent.
        if (this.dynamicheight$readOnlyEmptySection == null && this.dynamicheight$sectionFactory != null) {
            this.dynamicheight$readOnlyEmptySection = ChunkSectionUtil
                    .createSection(this.dynamicheight$sectionFactory);
        }

        // With no factory there is no sentinel, so null slots stay null and no trimming happens.
        if (this.dynamicheight$readOnlyEmptySection == null) {

            return;
        }

        for (int i = 0; i < this.field_34545.length; i++) {
            if (this.field_34545[i] == null) {
                this.field_34545[i] = this.dynamicheight$readOnlyEmptySection;
            }
        }

        // Trimming reads dynamicheight$generationHeight, which initOptimizedSections sets.
        this.dynamicheight$trimTrailingSentinelSections();
    }

    @Override
    public class_11897 dynamicheight$getSectionFactory() {
        return this.dynamicheight$sectionFactory;
    }

    @Override
    public class_6880<class_1959> dynamicheight$getDefaultBiome() {
        return this.dynamicheight$defaultBiome;
    }

    @Override
    public class_2826 dynamicheight$getReadOnlyEmptySection() {
        return this.dynamicheight$readOnlyEmptySection;
    }

    /**
     * Grows the array so that index becomes valid, never beyond method_32890 slots. Negative
     * indices and indices at or past that count are refused, and an index already inside the array
     * needs no work. While the length is under 16 it grows by 16; after that it grows by half its
     * length (at least 8), but always to at least index + 1. Examples: length 16, index 16, count
     * 64 gives a delta of 8 and a new length of 24. Length 0, index 20, count 24 gives min(24,
     * max(21, 17)) = 21. New slots get the sentinel, or stay null if none can be made.
     */
    @Override
    public boolean dynamicheight$ensureSectionCapacity(int index) {
        if (index < 0) {
            return false;
        }
        class_2791 chunk = (class_2791) (Object) this;
        int count = chunk.method_32890();
        if (count <= 0 || index >= count) {
            return false;
        }
        if (this.field_34545.length > index) {
            return true;
        }

        int grownLength = Math.max(this.field_34545.length, 1);
        while (grownLength <= index && grownLength < count) {
            int delta = grownLength < 16 ? 16 : Math.max(8, grownLength >> 1);
            grownLength = Math.min(count, Math.max(index + 1, grownLength + delta));
        }
        class_2826[] resized = new class_2826[grownLength];
        System.arraycopy(this.field_34545, 0, resized, 0, this.field_34545.length);

        if (this.dynamicheight$readOnlyEmptySection == null && this.dynamicheight$sectionFactory != null) {
            this.dynamicheight$readOnlyEmptySection = ChunkSectionUtil
                    .createSection(this.dynamicheight$sectionFactory);
        }
        if (this.dynamicheight$readOnlyEmptySection != null) {
            for (int i = this.field_34545.length; i < resized.length; i++) {
                resized[i] = this.dynamicheight$readOnlyEmptySection;
            }
        }
        this.field_34545 = resized;
        // Growth stops at count, which is above index, so this is true whenever a resize has
        // happened.
        return index < this.field_34545.length;
    }

    /**
     * Drops trailing slots that hold only null or the sentinel, but never cuts below the sections
     * the band needs: (height + 15) / 16, with a minimum of one. Example: a height of 128 needs 8
     * sections. A 24-slot array whose only real section above index 7 sits at index 12 is cut to
     * 13 slots. Any real section beyond the band is kept, along with everything below it.
     */
    @Unique
    private void dynamicheight$trimTrailingSentinelSections() {
        if (this.field_34545 == null || this.field_34545.length == 0) {
            return;
        }
        int requiredSections = Math.max(1, Math.floorDiv(this.dynamicheight$generationHeight + 15, 16));
        int lastRequiredIndex = requiredSections - 1;
        int lastUsed = lastRequiredIndex;
        class_2826 sentinel = this.dynamicheight$readOnlyEmptySection;
        for (int i = this.field_34545.length - 1; i > lastRequiredIndex; i--) {
            class_2826 section = this.field_34545[i];
            if (section == null || section == sentinel) {
                continue;
            }
            lastUsed = i;
            break;
        }
        int trimmedLength = Math.max(requiredSections, lastUsed + 1);
        if (trimmedLength >= this.field_34545.length) {
            return;
        }
        this.field_34545 = Arrays.copyOf(this.field_34545, trimmedLength);

    }

    /**
     * Decides whether method_38259 may grow the array for an out-of-range index. A chunk that is
     * not a class_2818, or has no level, or whose level reports method_8608 true, may always grow.
     * Otherwise the section Y from method_31604 must lie inside the level's
     * ServerActiveVerticalWindowManager bounds, with the lower bound inclusive and the upper bound
     * exclusive.
     */
    @Unique
    private boolean dynamicheight$shouldExpandSection(int index) {
        class_1937 level = null;
        class_2791 self = (class_2791) (Object) this;
        if (self instanceof class_2818 levelChunk) {
            level = levelChunk.method_12200();
        }
        if (level == null || level.method_8608()) {
            return true;
        }
        ServerActiveVerticalWindowManager.Bounds bounds = ServerActiveVerticalWindowManager.get(level);
        int sectionY = self.method_31604(index);
        return sectionY >= bounds.minSectionY() && sectionY < bounds.maxSectionYExclusive();
    }

    /**
     * Replaces the constructor's section allocation call. With WINDOWED_PACKETS off, null slots
     * simply receive new sections. Otherwise, slots inside the band from field_34544 keep their
     * section or get a new one. Slots outside the band get the sentinel unless they already hold a
     * section for which method_38292 is false. This runs before the end-of-constructor injections,
     * so the sentinel made here is the one they reuse.
     */
    @Redirect(
            method = "<init>(Lnet/minecraft/class_1923;Lnet/minecraft/class_2843;Lnet/minecraft/class_5539;Lnet/minecraft/class_11897;J[Lnet/minecraft/class_2826;Lnet/minecraft/class_6749;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2791;method_38256(Lnet/minecraft/class_11897;[Lnet/minecraft/class_2826;)V")
    )
    private void dynamicheight$disableVanillaSectionAllocation(
            class_11897 sectionStorage,
            class_2826[] sections) {
        if (!VerticalStreaming.WINDOWED_PACKETS) {
            MixinDebug.log("chunkaccess", "vanillaAllocationPath",
                    "sectionsLength=%d", sections.length);
            for (int i = 0; i < sections.length; i++) {
                if (sections[i] == null) {
                    sections[i] = ChunkSectionUtil.createSection(sectionStorage);
                }
            }
            return;
        }
        if (this.dynamicheight$sectionFactory == null) {
            this.dynamicheight$sectionFactory = sectionStorage;
            this.dynamicheight$defaultBiome = sectionStorage != null ? sectionStorage.comp_4789()
                    : this.dynamicheight$defaultBiome;
        }
        if (this.dynamicheight$readOnlyEmptySection == null) {
            this.dynamicheight$readOnlyEmptySection = ChunkSectionUtil.createSection(sectionStorage);
        }
        class_2826 sentinel = this.dynamicheight$readOnlyEmptySection;
        GenerationBounds bounds = GenerationBounds.from(this.field_34544);
        int minSectionY = class_4076.method_18675(bounds.minY());
        int maxSectionY = class_4076.method_18675(bounds.maxYExclusive() - 1) + 1;
        int chunkY = this.field_34544.method_32891();
        // Section Y counts up from method_32891 of field_34544, so slot i maps to that base plus
        // i.
        for (int i = 0; i < sections.length; i++) {
            int sectionY = chunkY + i;
            boolean inBand = sectionY >= minSectionY && sectionY < maxSectionY;
            // An empty section handed over outside the band (e.g. a proto chunk's shared empty one) becomes ours.
            if (sections[i] != null && (inBand || !sections[i].method_38292())) {
                continue;
            }
            sections[i] = inBand ? ChunkSectionUtil.createSection(sectionStorage) : sentinel;
        }
    }

    /**
     * Replaces the section getter. An out-of-range index returns null unless shouldExpand allows
     * growth and ensureSectionCapacity succeeds. A null or sentinel slot is replaced by a new
     * section stored in the array, so callers never receive the sentinel. Without a factory they
     * receive null instead.
     */
    @Overwrite
    public class_2826 method_38259(int index) {
        boolean shouldExpand = false;

        if (index < 0 || index >= this.field_34545.length) {
            shouldExpand = dynamicheight$shouldExpandSection(index);
            if (!(shouldExpand && dynamicheight$ensureSectionCapacity(index))) {
                MixinDebug.log("chunkaccess", "getSectionNull",
                        "index=%d sectionsLength=%d shouldExpand=%s",
                        index,
                        this.field_34545.length,
                        shouldExpand);
                return null;
            }
        }
        class_2826 section = this.field_34545[index];
        if (section == null || section == this.dynamicheight$readOnlyEmptySection) {
            if (this.dynamicheight$sectionFactory == null) {
                return null;
            }
            section = ChunkSectionUtil.createSection(this.dynamicheight$sectionFactory);
            this.field_34545[index] = section;
        }
        return section;
    }

    /**
     * Returns the highest array index whose section is non-null with method_38292 false, or -1 if
     * there is none, and skips the original method. The index refers to the array as it stands,
     * which may have been trimmed or grown.
     */
    @Inject(method = "method_12040()I", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$optimizedHighestFilled(CallbackInfoReturnable<Integer> cir) {
        for (int i = this.field_34545.length - 1; i >= 0; i--) {
            class_2826 section = this.field_34545[i];
            if (section != null && !section.method_38292()) {
                cir.setReturnValue(i);
                return;
            }
        }
        cir.setReturnValue(-1);
    }

    /**
     * The original lookup runs after this whenever it returns without setting a value. Before
     * choosing a section, y is passed through method_15340 with the chunk's quart bounds.
     */
    @Inject(method = "method_16359(III)Lnet/minecraft/class_6880;", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$getNoiseBiomeNullSafe(
            int x,
            int y,
            int z,
            CallbackInfoReturnable<class_6880<class_1959>> cir) {

        class_2791 self = (class_2791) (Object) this;

        // y is in quart (biome) coordinates
        int minQuartY = class_5742.method_33100(self.method_31607());
        int maxQuartY = minQuartY + class_5742.method_33100(self.method_31605()) - 1;
        int clampedY = class_3532.method_15340(y, minQuartY, maxQuartY);
        int sectionIndex = self.method_31602(class_5742.method_33101(clampedY));

        // An index outside the array is answered with the default biome when one is known;
        // otherwise the original method handles it.
        if (sectionIndex < 0 || sectionIndex >= this.field_34545.length) {
            if (this.dynamicheight$defaultBiome != null) {
                cir.setReturnValue(this.dynamicheight$defaultBiome);
            }
            return;
        }

        class_2826 section = this.field_34545[sectionIndex];
        // A null or sentinel slot outside the generation band, or in a chunk with no factory, gets
        // the default biome. Inside the band the slot is first replaced by a real stored section,
        // so the original lookup then reads that section.
        if (section == null || section == this.dynamicheight$readOnlyEmptySection) {
            int sectionY = self.method_31604(sectionIndex);
            int minSectionY = class_4076.method_18675(this.dynamicheight$generationMinY);
            int maxSectionYExclusive = class_4076.method_18675(
                    this.dynamicheight$generationMinY + this.dynamicheight$generationHeight - 1) + 1;

            if (sectionY < minSectionY
                    || sectionY >= maxSectionYExclusive
                    || this.dynamicheight$sectionFactory == null) {
                if (this.dynamicheight$defaultBiome != null) {
                    cir.setReturnValue(this.dynamicheight$defaultBiome);
                }
                return;
            }

            section = ChunkSectionUtil.createSection(this.dynamicheight$sectionFactory);
            this.field_34545[sectionIndex] = section;
        }

    }

    /**
     * Once construction has finished, method_39460 returns the fixed accessor. Before that the
     * field is null and the original method answers. ChunkGeneratorMixin uses this accessor to
     * size its section view.
     */
    @Inject(method = "method_39460()Lnet/minecraft/class_5539;", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$limitGenerationHeight(CallbackInfoReturnable<class_5539> cir) {
        if (this.dynamicheight$generationHeightAccessor != null) {
            cir.setReturnValue(this.dynamicheight$generationHeightAccessor);
        }
    }
}
