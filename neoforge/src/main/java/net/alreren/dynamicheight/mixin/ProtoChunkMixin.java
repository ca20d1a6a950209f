/*
 * Replaces ProtoChunk's block and fluid lookups with a direct read of the chunk section, setting
 * the result before the original method body runs. Both injectors check in the same order: Y
 * outside build height, then a negative section index, then a null or all-air section, and only
 * then read the section. Each casts the mixin instance to LevelHeightAccessor and ProtoChunk,
 * which holds because the mixin is applied to ProtoChunk.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Short-circuits getBlockState/getFluidState on ProtoChunk.
 *
 * <p>Reads directly from {@link LevelChunkSection#getBlockState} and
 * {@link LevelChunkSection#getFluidState}, returning air / empty fluid when the
 * section index is negative or the section is missing or contains only air.
 */
@Mixin(ProtoChunk.class)
public abstract class ProtoChunkMixin {

    /**
     * HEAD injection in which every path sets a return value, so the original getBlockState body
     * is skipped for all positions.
     */
    @Inject(method = "getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$getBlockStateSafe(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        int y = pos.getY();
        LevelHeightAccessor self = (LevelHeightAccessor) this;

        // Out-of-range Y yields VOID_AIR, while in-range but empty sections below yield plain AIR,
        // so callers can still tell the two cases apart.
        if (self.isOutsideBuildHeight(y)) {
            cir.setReturnValue(Blocks.VOID_AIR.defaultBlockState());
            return;
        }

        // Read the section directly and treat missing sections as air.
        int sectionIndex = self.getSectionIndex(y);
        // Stops a negative index from reaching getSection; such a position is reported as ordinary
        // air.
        if (sectionIndex < 0) {
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
            return;
        }

        LevelChunkSection section = ((ProtoChunk) (Object) this).getSection(sectionIndex);
        // A slot in the sections array may hold null. An all-air section is answered without
        // reading its contents.
        if (section == null || section.hasOnlyAir()) {
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
            return;
        }

        // Masking with 15 gives the local 0..15 coordinate inside the 16-block section and also
        // works for negatives, e.g. x = -1 gives 15 and y = 37 gives 5.
        cir.setReturnValue(section.getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15));
    }

    /**
     * Mirrors the block-state injector but returns fluid states; the original getFluidState body
     * never runs.
     */
    @Inject(method = "getFluidState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/material/FluidState;", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$getFluidStateSafe(BlockPos pos, CallbackInfoReturnable<FluidState> cir) {
        int y = pos.getY();
        LevelHeightAccessor self = (LevelHeightAccessor) this;

        // Fluids have no void variant, so every rejected case returns the same empty fluid state.
        if (self.isOutsideBuildHeight(y)) {
            cir.setReturnValue(Fluids.EMPTY.defaultFluidState());
            return;
        }

        int sectionIndex = self.getSectionIndex(y);
        if (sectionIndex < 0) {
            cir.setReturnValue(Fluids.EMPTY.defaultFluidState());
            return;
        }

        LevelChunkSection section = ((ProtoChunk) (Object) this).getSection(sectionIndex);
        if (section == null || section.hasOnlyAir()) {
            cir.setReturnValue(Fluids.EMPTY.defaultFluidState());
            return;
        }

        cir.setReturnValue(section.getFluidState(pos.getX() & 15, y & 15, pos.getZ() & 15));
    }
}
