/*
 * Replaces two vanilla sky-light-source routines so they work with a vertical window of sections.
 * Writes of a column height grow the packed heightmap when a value needs more bits than it has.
 * The initial fill scans only the sections inside the server's active window. The fill gets the
 * window bounds, turns them into section indices, scans each of the 256 columns, and stores each
 * result through set. That store passes through the growth hook. The heightmap and both scratch
 * positions are shared fields that every column scan overwrites.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.BitStorage;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.alreren.dynamicheight.vertical.ServerActiveVerticalWindowManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkSkyLightSources.class)
public abstract class ChunkSkyLightSourcesMixin {
    @Shadow @Final private int minY;
    @Shadow @Final @Mutable private BitStorage heightmap;
    /**
     * Scratch positions reused by every column scan: the first is the upper block of the edge
     * being tested and the second the block directly below it.
     */
    @Shadow @Final private BlockPos.MutableBlockPos mutablePos1;
    @Shadow @Final private BlockPos.MutableBlockPos mutablePos2;

    @Shadow
    protected abstract void fill(int height);

    @Shadow
    protected abstract void set(int index, int height);

    @Shadow
    private static int index(final int x, final int z) {
        throw new AssertionError();
    }

    @Shadow
    private static boolean isEdgeOccluded(final BlockGetter blockGetter, final BlockPos pos, final BlockState state, final BlockPos belowPos, final BlockState belowState) {
        throw new AssertionError();
    }

    @Inject(method = "set", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$growSkyLightStorageIfNeeded(final int index, final int height, final CallbackInfo info) {
        int relativeHeight = height - this.minY;
        if (relativeHeight < 0) {
            relativeHeight = 0;
        }

        // At least one bit is kept. Example: minY -64 and height 320 give relative 384;
        // ceillog2(385) is 9, so 8-bit storage (maximum 255) is rebuilt as 9-bit.
        final int requiredBits = Math.max(1, Mth.ceillog2(relativeHeight + 1));
        if (requiredBits > this.heightmap.getBits()) {
            final BitStorage oldStorage = this.heightmap;
            // The new storage keeps the same entry count, and every old entry is copied before the
            // swap, so existing column heights survive the resize.
            final SimpleBitStorage newStorage = new SimpleBitStorage(requiredBits, oldStorage.getSize());
            for (int i = 0; i < oldStorage.getSize(); i++) {
                newStorage.set(i, oldStorage.get(i));
            }
            this.heightmap = newStorage;
        }

        this.heightmap.set(index, relativeHeight);
        info.cancel();
    }

    /**
     * Skylight initialization limited to the active vertical window band.
     *
     * <p>The scan starts at the highest filled section inside the window and walks down to the
     * lowest window section; if the window is empty or holds no filled sections, every column is
     * filled with {@code minY}.</p>
     */
    @Inject(method = "fillFrom(Lnet/minecraft/world/level/chunk/ChunkAccess;)V", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$fillFromWindowedBand(final ChunkAccess chunk, final CallbackInfo info) {
        // Each early exit fills every column with minY and cancels vanilla. The four cases are an
        // empty window, an inverted index range, a chunk with no filled section, and a highest
        // filled section below the window.
        final ServerActiveVerticalWindowManager.Bounds bounds = dynamicheight$boundsFor(chunk);
        if (bounds.count() <= 0) {
            this.fill(this.minY);
            info.cancel();
            return;
        }

        final int minSectionY = bounds.minSectionY();
        // The window's upper bound is exclusive, so one is subtracted to get the top section
        // inside it.
        final int maxSectionY = bounds.maxSectionYExclusive() - 1;

        final int minSectionIndexInWindow = chunk.getSectionIndexFromSectionY(minSectionY);
        final int maxSectionIndexInWindow = chunk.getSectionIndexFromSectionY(maxSectionY);
        if (maxSectionIndexInWindow < minSectionIndexInWindow) {
            this.fill(this.minY);
            info.cancel();
            return;
        }

        final int highestNonEmptySection = chunk.getHighestFilledSectionIndex();
        if (highestNonEmptySection == -1) {
            this.fill(this.minY);
            info.cancel();
            return;
        }

        // The scan begins at the lower of the window top and the highest filled section, because
        // sections above the highest filled one contain only air.
        final int startSectionIndex = Math.min(maxSectionIndexInWindow, highestNonEmptySection);
        if (startSectionIndex < minSectionIndexInWindow) {
            this.fill(this.minY);
            info.cancel();
            return;
        }

        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int sourceY = this.dynamicheight$findLowestSourceYBounded(chunk, startSectionIndex, minSectionIndexInWindow, x, z);
                // Keeps results no lower than minY so the relative value passed to the set hook is
                // never negative.
                sourceY = Math.max(sourceY, this.minY);
                this.set(index(x, z), sourceY);
            }
        }

        info.cancel();
    }

    @Unique
    private static ServerActiveVerticalWindowManager.Bounds dynamicheight$boundsFor(final ChunkAccess chunk) {
        return ServerActiveVerticalWindowManager.get(chunk.getHeightAccessorForGeneration());
    }

    /**
     * Scans column x,z downward within the given section range and returns the Y of the first
     * light-occluding edge, or {@code minY} if none is found.
     */
    @Unique
    private int dynamicheight$findLowestSourceYBounded(final ChunkAccess chunk, final int startSectionIndex, final int minSectionIndexInWindow, final int x, final int z) {
        // Converts the start section to the block Y just above its top. Example: section Y 3 gives
        // (3+1)*16 = 64, so the first edge tested is between Y 64 and Y 63.
        final int aboveTopSectionY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(startSectionIndex) + 1);

        final BlockPos.MutableBlockPos posMutable = this.mutablePos1.set(x, aboveTopSectionY, z);
        final BlockPos.MutableBlockPos pos2Mutable = this.mutablePos2.setWithOffset(posMutable, Direction.DOWN);

        // The block above the start is treated as air, so the first test compares air against the
        // top block of the start section.
        BlockState state = Blocks.AIR.defaultBlockState();
        for (int sectionIndex = startSectionIndex; sectionIndex >= minSectionIndexInWindow; sectionIndex--) {
            final LevelChunkSection section = chunk.getSection(sectionIndex);

            // An all-air section cannot hold an occluding edge. The positions jump to the section
            // bottom and the one below it, and the state resets to air for the next section's top
            // block.
            if (section.hasOnlyAir()) {
                state = Blocks.AIR.defaultBlockState();
                final int sectionBottomY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex));
                posMutable.setY(sectionBottomY);
                pos2Mutable.setY(sectionBottomY - 1);
                continue;
            }

            for (int localY = 15; localY >= 0; localY--) {
                final BlockState belowState = section.getBlockState(x, localY, z);
                if (isEdgeOccluded(chunk, posMutable, state, pos2Mutable, belowState)) {
                    // Returns the upper block Y of the first occluding edge found walking down.
                    return posMutable.getY();
                }

                state = belowState;
                posMutable.set(pos2Mutable);
                pos2Mutable.move(Direction.DOWN);
            }
        }

        // No occluding edge was found inside the window, so the column's source is minY.
        return this.minY;
    }
}
