/*
 * Lets section slots outside a chunk's generation range share one read-only empty section, and
 * creates real sections only when they are needed. During construction, the redirect of
 * replaceMissingSections fills null slots. The TAIL injects then record the biome registry and a
 * fixed generation height accessor. getSection, getNoiseBiome and ensureSectionCapacity replace
 * the shared instance with a fresh section, recognised by identity, or grow the sections array on
 * demand. On client-side level chunks, the min build height and height come from the current
 * WorldHeightData snapshot.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.alreren.dynamicheight.vertical.FixedHeightAccessor;
import net.alreren.dynamicheight.vertical.GenerationBounds;
import net.alreren.dynamicheight.vertical.ServerActiveVerticalWindowManager;
import net.alreren.dynamicheight.vertical.ext.ChunkBiomeRegistryExt;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionResizeExt;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionSentinelExt;
import net.alreren.dynamicheight.worldheight.WorldHeightData;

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

@Mixin(ChunkAccess.class)
public abstract class ChunkAccessMemoryFix implements ChunkBiomeRegistryExt, ChunkSectionResizeExt, ChunkSectionSentinelExt {

    /**
     * Single empty section shared by slots outside the generation range, created lazily from the
     * biome registry. getSection replaces it before returning, so writes land in a fresh section
     * instead of every aliased slot.
     */
    @Unique
    private LevelChunkSection dynamicheight$readOnlyEmptySection;
    /**
     * Biome registry taken during construction and needed to build any new section; while it is
     * null, getSection returns null for empty slots.
     */
    @Unique
    private Registry<Biome> dynamicheight$biomeRegistry;

    /**
     * Made mutable so ensureSectionCapacity can swap in a longer array.
     */
    @Shadow
    @Mutable
    @Final
    protected LevelChunkSection[] sections;

    // Vertical bounds used for generation
    @Unique private int dynamicheight$generationMinY;
    @Unique private int dynamicheight$generationHeight;
    /**
     * Accessor pinned to the generation bounds, returned by getHeightAccessorForGeneration in
     * place of the chunk's own.
     */
    @Unique private LevelHeightAccessor dynamicheight$generationHeightAccessor;

    /**
     * Runs after the constructor body, so the generation bounds are computed once from the
     * constructor's accessor and then stay fixed for this chunk.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void dynamicheight$initOptimizedSections(ChunkPos chunkPos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor,
            Registry<Biome> biomeRegistry, long inhabitedTime, LevelChunkSection[] levelChunkSections, BlendingData blendingData, CallbackInfo ci) {

        this.dynamicheight$biomeRegistry = biomeRegistry;
        var bounds = GenerationBounds.from(heightAccessor);
        this.dynamicheight$generationMinY = bounds.minY();
        this.dynamicheight$generationHeight = bounds.height();
        this.dynamicheight$generationHeightAccessor = new FixedHeightAccessor(this.dynamicheight$generationMinY, this.dynamicheight$generationHeight);
    }

    // Defensive safety-net
    @Inject(
        method = "<init>",
        at = @At("TAIL")
    )
    private void dynamicheight$ensureNoNullSections(
        ChunkPos chunkPos,
        UpgradeData upgradeData,
        LevelHeightAccessor heightAccessor,
        Registry<Biome> biomeRegistry,
        long inhabitedTime,
        LevelChunkSection[] levelChunkSections,
        BlendingData blendingData,
        CallbackInfo ci
    ) {
        // Safety: handle null array
        if (this.sections == null || this.sections.length == 0) {
            // With an empty array there is nothing to fill, so the registry and shared section are
            // not set up here.
            return;
        }

        // Initialize fields if not set yet (defensive)
        if (this.dynamicheight$biomeRegistry == null) {
            this.dynamicheight$biomeRegistry = biomeRegistry;
        }

        // The shared section is normally built already by the replaceMissingSections redirect;
        // this creates it only if that did not happen and a registry is known.
        if (this.dynamicheight$readOnlyEmptySection == null && this.dynamicheight$biomeRegistry != null) {
            this.dynamicheight$readOnlyEmptySection = new LevelChunkSection(this.dynamicheight$biomeRegistry);
        }

        // Safety: without a shared empty section there is nothing to fill with
        if (this.dynamicheight$readOnlyEmptySection == null) {
            return;
        }

        // Replace any remaining null sections with the shared empty section
        for (int i = 0; i < this.sections.length; i++) {
            // Slots still null after construction point at the shared section, which getSection
            // and getNoiseBiome replace on demand.
            if (this.sections[i] == null) {
                this.sections[i] = this.dynamicheight$readOnlyEmptySection;
            }
        }
    }

    @Override
    public Registry<Biome> dynamicheight$getBiomeRegistry() {
        return this.dynamicheight$biomeRegistry;
    }

    @Override
    public LevelChunkSection dynamicheight$getReadOnlyEmptySection() {
        return this.dynamicheight$readOnlyEmptySection;
    }

    /**
     * Grows the sections array so sectionIndex becomes addressable, bounded by getSectionsCount. A
     * negative or too-large index gives false, and an array that is already long enough gives true
     * unchanged. Otherwise the array becomes sectionIndex + 1 long. For example, length 4 with
     * index 10 yields length 11: old entries are copied, and slots 4 to 10 get the shared empty
     * section, or stay null if no registry is known.
     */
    @Override
    public boolean dynamicheight$ensureSectionCapacity(int sectionIndex) {
        if (sectionIndex < 0) {
            return false;
        }

        ChunkAccess self = (ChunkAccess) (Object) this;
        int sectionCount = self.getSectionsCount();
        if (sectionCount <= 0 || sectionIndex >= sectionCount) {
            return false;
        }

        if (this.sections.length > sectionIndex) {
            return true;
        }

        LevelChunkSection[] resized = new LevelChunkSection[Math.min(sectionCount, sectionIndex + 1)];
        System.arraycopy(this.sections, 0, resized, 0, this.sections.length);

        if (this.dynamicheight$readOnlyEmptySection == null && this.dynamicheight$biomeRegistry != null) {
            this.dynamicheight$readOnlyEmptySection = new LevelChunkSection(this.dynamicheight$biomeRegistry);
        }

        if (this.dynamicheight$readOnlyEmptySection != null) {
            for (int i = this.sections.length; i < resized.length; i++) {
                resized[i] = this.dynamicheight$readOnlyEmptySection;
            }
        }

        this.sections = resized;
        return sectionIndex < this.sections.length;
    }

    /**
     * Decides whether getSection may grow the array for an index. Client-side levels and chunks
     * that are not a LevelChunk always allow it. On the server, the section Y must fall inside the
     * window from ServerActiveVerticalWindowManager, with the lower bound inclusive and the upper
     * bound exclusive.
     */
    @Unique
    private boolean dynamicheight$shouldExpandSection(int sectionIndex) {
        ChunkAccess self = (ChunkAccess) (Object) this;
        Level level = (self instanceof LevelChunk levelChunk) ? levelChunk.getLevel() : null;
        if (level == null || level.isClientSide()) {
            return true;
        }

        var bounds = ServerActiveVerticalWindowManager.get(level);
        int sectionY = self.getSectionYFromSectionIndex(sectionIndex);
        return sectionY >= bounds.minSectionY() && sectionY < bounds.maxSectionYExclusive();
    }

    /**
     * Replaces vanilla's filling of missing sections: null slots inside the generation range get
     * their own section, and the rest point at the shared empty one. Non-null slots passed in are
     * kept.
     */
    @Redirect(
        method = "<init>",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/ChunkAccess;replaceMissingSections(Lnet/minecraft/core/Registry;[Lnet/minecraft/world/level/chunk/LevelChunkSection;)V"
        )
    )
    private void dynamicheight$disableVanillaSectionAllocation(Registry<Biome> biomeRegistry, LevelChunkSection[] levelChunkSections,
            ChunkPos chunkPos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor, Registry<Biome> registry, long inhabitedTime,
            LevelChunkSection[] constructorSections, BlendingData blendingData) {
        // Capture registry if not already set
        if (this.dynamicheight$biomeRegistry == null) {
            this.dynamicheight$biomeRegistry = biomeRegistry;
        }

        if (this.dynamicheight$readOnlyEmptySection == null) {
            this.dynamicheight$readOnlyEmptySection = new LevelChunkSection(biomeRegistry);
        }

        LevelChunkSection sharedEmpty = this.dynamicheight$readOnlyEmptySection;
        ChunkAccess self = (ChunkAccess) (Object) this;
        // Runs inside the constructor, before the TAIL inject sets the generation fields
        var bounds = GenerationBounds.from(heightAccessor);
        // Block bounds become section bounds by dividing by 16. For example, minY -64 and height
        // 384 give sections -4 up to, but not including, 20.
        int minSectionY = bounds.minY() / 16;
        int maxSectionYExclusive = minSectionY + (bounds.height() / 16);

        for (int i = 0; i < levelChunkSections.length; i++) {
            if (levelChunkSections[i] == null) {
                int sectionY = self.getSectionYFromSectionIndex(i);
                if (sectionY >= minSectionY && sectionY < maxSectionYExclusive) {
                    levelChunkSections[i] = new LevelChunkSection(biomeRegistry);
                } else {
                    levelChunkSections[i] = sharedEmpty;
                }
            }
        }
    }

    /**
     * Returns a writable section, growing the array for indices inside the active vertical window.
     * Null entries and the shared read-only empty section are replaced by a fresh section.
     */
    @Overwrite
    public LevelChunkSection getSection(int sectionIndex) {
        // An out-of-range index is served only if the window allows growth and the array can grow.
        // A negative index always ends in null, because ensureSectionCapacity rejects it.
        if (sectionIndex < 0 || sectionIndex >= this.sections.length) {
            if (!this.dynamicheight$shouldExpandSection(sectionIndex) || !this.dynamicheight$ensureSectionCapacity(sectionIndex)) {
                return null;
            }
        }

        LevelChunkSection section = this.sections[sectionIndex];
        // The new section is stored in the slot, so later calls return that same instance.
        if (section == null || section == this.dynamicheight$readOnlyEmptySection) {
            if (this.dynamicheight$biomeRegistry == null) return null;

            LevelChunkSection replacement = new LevelChunkSection(this.dynamicheight$biomeRegistry);
            this.sections[sectionIndex] = replacement;
            return replacement;
        }
        return section;
    }

    /**
     * Only client-side level chunks report the snapshot's min Y; server chunks and chunks without
     * a level fall through to vanilla.
     */
    @Inject(method = "getMinBuildHeight()I", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$overrideMinBuildHeight(CallbackInfoReturnable<Integer> cir) {
        ChunkAccess self = (ChunkAccess) (Object) this;
        Level level = (self instanceof LevelChunk levelChunk) ? levelChunk.getLevel() : null;
        if (level == null || !level.isClientSide()) {
            return;
        }
        cir.setReturnValue(WorldHeightData.currentSnapshot().minY());
    }

    /**
     * Same client-only rule as the min build height override, applied here to the total height.
     */
    @Inject(method = "getHeight()I", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$overrideHeight(CallbackInfoReturnable<Integer> cir) {
        ChunkAccess self = (ChunkAccess) (Object) this;
        Level level = (self instanceof LevelChunk levelChunk) ? levelChunk.getLevel() : null;
        if (level == null || !level.isClientSide()) {
            return;
        }
        cir.setReturnValue(WorldHeightData.currentSnapshot().height());
    }

    @Inject(method = "getHighestFilledSectionIndex()I", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$optimizedHighestFilled(CallbackInfoReturnable<Integer> cir) {
        // Scans from the top, skipping null slots, and returns the first section holding non-air
        // blocks. If every section is air, or the array is empty, the result is -1. The vanilla
        // method never runs.
        for (int i = this.sections.length - 1; i >= 0; i--) {
            LevelChunkSection section = this.sections[i];
            if (section == null) {
                continue;
            }

            if (!section.hasOnlyAir()) {
                cir.setReturnValue(i);
                return;
            }
        }
        cir.setReturnValue(-1);
    }

    @Inject(method = "getNoiseBiome(III)Lnet/minecraft/core/Holder;", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$getNoiseBiomeNullSafe(
        int quartX,
        int quartY,
        int quartZ,
        CallbackInfoReturnable<Holder<Biome>> cir
    ) {
        ChunkAccess self = (ChunkAccess) (Object) this;

        // Y is clamped into the chunk's quart range before lookup. With min build height -64 and
        // height 384, quarts run from -16 to -16 + 96 - 1 = 79.
        int minQuartY = QuartPos.fromBlock(self.getMinBuildHeight());
        int maxQuartY = minQuartY + QuartPos.fromBlock(self.getHeight()) - 1;
        int clampedQuartY = Mth.clamp(quartY, minQuartY, maxQuartY);
        int sectionIndex = self.getSectionIndex(QuartPos.toBlock(clampedQuartY));

        // An index outside the array answers plains when a registry exists; without a registry,
        // vanilla runs.
        if (sectionIndex < 0 || sectionIndex >= this.sections.length) {
            if (this.dynamicheight$biomeRegistry != null) {
                cir.setReturnValue(this.dynamicheight$biomeRegistry.getHolderOrThrow(Biomes.PLAINS));
            }
            return;
        }

        LevelChunkSection section = this.sections[sectionIndex];
        // An empty or shared slot inside the generation range gets a real section so vanilla can
        // read biomes from it; outside the range, plains is returned without allocating.
        if (section == null || section == this.dynamicheight$readOnlyEmptySection) {
            int sectionY = self.getSectionYFromSectionIndex(sectionIndex);
            int minSectionY = this.dynamicheight$generationMinY / 16;
            int maxSectionYExclusive = minSectionY + (this.dynamicheight$generationHeight / 16);

            if (sectionY >= minSectionY && sectionY < maxSectionYExclusive && this.dynamicheight$biomeRegistry != null) {
                this.sections[sectionIndex] = new LevelChunkSection(this.dynamicheight$biomeRegistry);
            } else if (this.dynamicheight$biomeRegistry != null) {
                cir.setReturnValue(this.dynamicheight$biomeRegistry.getHolderOrThrow(Biomes.PLAINS));
            }
        }
    }

    @Inject(method = "getHeightAccessorForGeneration()Lnet/minecraft/world/level/LevelHeightAccessor;", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$limitGenerationHeight(CallbackInfoReturnable<LevelHeightAccessor> cir) {
        // Before the constructor's TAIL inject has run, this field is null and vanilla's accessor
        // is used.
        if (this.dynamicheight$generationHeightAccessor != null) {
            cir.setReturnValue(this.dynamicheight$generationHeightAccessor);
        }
    }
}
