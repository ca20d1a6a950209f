/*
 * Takes over two steps of class_8528's skylight-source computation, and both hooks cancel the
 * original method. The first hook lets method_51543 store heights wider than the packed array's
 * current bit width. It copies the array into a wider class_3508 before writing the value relative
 * to field_44712. The second replaces method_51540 with a scan limited to the section band from
 * ServerActiveVerticalWindowManager. It walks each of the 16×16 columns downward, and passes
 * field_44712 to method_51534 when there is nothing to scan.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_3218;
import net.minecraft.class_3508;
import net.minecraft.class_3532;
import net.minecraft.class_4076;
import net.minecraft.class_6490;
import net.minecraft.class_8528;
import net.alreren.dynamicheight.vertical.ServerActiveVerticalWindowManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skylight-source computation for vertically windowed chunks.
 */
@Mixin(class_8528.class)
public abstract class ChunkSkyLightSourcesMixin {
	@Shadow @Final
	private int field_44712;

	@Shadow @Final @Mutable
	private class_6490 field_44713;

	@Shadow @Final private class_2338.class_2339 field_44714;

	@Shadow @Final private class_2338.class_2339 field_44715;

	@Shadow
	protected abstract void method_51534(int value);

	@Shadow
	protected abstract void method_51543(int index, int value);

	@Shadow
	private static int method_51545(int x, int z) { throw new AssertionError(); }

	@Shadow
	private static boolean method_51539(class_2680 top, class_2680 current) { throw new AssertionError(); }

	@Inject(method = "method_51543(II)V", at = @At("HEAD"), cancellable = true)
	private void dynamicheight$growSkyLightStorageIfNeeded(int lightIndex, int sourceY, CallbackInfo ci) {
		// Stored as an offset above field_44712; a negative offset is stored as 0.
		int relativeY = sourceY - this.field_44712;
		if (relativeY < 0) {
			// sourceY should never go below minY; clamp defensively.
			relativeY = 0;
		}

		// When the needed width exceeds method_34896, each entry is copied into a new class_3508
		// of the same length, so earlier values survive the widening.
		int requiredBits = Math.max(1, class_3532.method_15342(relativeY + 1));
		if (requiredBits > this.field_44713.method_34896()) {
			class_6490 oldArray = this.field_44713;
			class_3508 newArray = new class_3508(requiredBits, oldArray.method_15215());

			for (int i = 0; i < oldArray.method_15215(); i++) {
				newArray.method_15210(i, oldArray.method_15211(i));
			}

			this.field_44713 = newArray;
		}

		this.field_44713.method_15210(lightIndex, relativeY);
		// Cancelling means the value is written only here, into the possibly widened array.
		ci.cancel();
	}

	@Inject(method = "method_51540(Lnet/minecraft/class_2791;)V", at = @At("HEAD"), cancellable = true)
	private void dynamicheight$fillFromWindowedBand(class_2791 chunk, CallbackInfo ci) {
		ServerActiveVerticalWindowManager.Bounds bounds = dynamicheight$boundsFor(chunk);
		if (bounds.count() <= 0) {
			this.method_51534(this.field_44712);
			ci.cancel();
			return;
		}

		// The bounds' maximum is exclusive, so the last section in the band is
		// maxSectionYExclusive - 1.
		int startSectionInclusive = bounds.minSectionY();
		int endSectionInclusiveY = bounds.maxSectionYExclusive() - 1;
		int startIndex = chunk.method_31603(startSectionInclusive);
		int endIndex = chunk.method_31603(endSectionInclusiveY);

		// An inverted section range has nothing to scan.
		if (endIndex < startIndex) {
			this.method_51534(this.field_44712);
			ci.cancel();
			return;
		}

		// A topIndex of -1 from method_12040 is treated as nothing to scan.
		int topIndex = chunk.method_12040();
		if (topIndex == -1) {
			this.method_51534(this.field_44712);
			ci.cancel();
			return;
		}

		// Scanning starts at the lower of the band's top index and topIndex; e.g. band indices 4
		// to 9 with topIndex 6 scan 6 down to 4.
		int scanStartIndex = Math.min(endIndex, topIndex);

		// If the window is entirely above the topmost non-empty section, we can
		// short-circuit to the minimum source level for all columns.
		if (scanStartIndex < startIndex) {
			this.method_51534(this.field_44712);
			ci.cancel();
			return;
		}

		for (int z = 0; z < 16; z++) {
			for (int x = 0; x < 16; x++) {
				int lowestY = this.dynamicheight$findLowestSourceYBounded(chunk, scanStartIndex, startIndex, x, z);
				// Results below field_44712 are raised to it before storage.
				int sourceY = Math.max(lowestY, this.field_44712);
				this.method_51543(method_51545(x, z), sourceY);
			}
		}

		ci.cancel();
	}

	@Unique
	private static ServerActiveVerticalWindowManager.Bounds dynamicheight$boundsFor(class_2791 chunk) {
		if (chunk instanceof class_2818 worldChunk) {
			class_1937 world = worldChunk.method_12200();
			if (world instanceof class_3218 serverLevel) {
				return ServerActiveVerticalWindowManager.get(serverLevel);
			}
			return ServerActiveVerticalWindowManager.get(chunk);
		}
		return ServerActiveVerticalWindowManager.get(chunk);
	}

	@Unique
	private int dynamicheight$findLowestSourceYBounded(class_2791 chunk, int topSectionIndex, int minSectionIndexInclusive, int localX, int localZ) {
		// Starts at the Y method_18688 gives for one section above topSectionIndex, with belowPos
		// one block lower; both reuse the shadowed mutable positions, so no position is allocated
		// per column.
		int worldTopBlockY = class_4076.method_18688(chunk.method_31604(topSectionIndex) + 1);
		class_2338.class_2339 mutableBlockPos = this.field_44714.method_10103(localX, worldTopBlockY, localZ);
		class_2338.class_2339 belowPos = this.field_44715.method_25505(mutableBlockPos, class_2350.field_11033);
		class_2680 topState = class_2246.field_10124.method_9564();

		for (int i = topSectionIndex; i >= minSectionIndexInclusive; i--) {
			class_2826 levelChunkSection = chunk.method_12006()[i]; // a read: method_38259 would allocate
			// Sections for which method_38292 is true are skipped without reading blocks; topState
			// resets and both positions jump to the Y method_18688 gives for section i.
			if (levelChunkSection.method_38292()) {
				topState = class_2246.field_10124.method_9564();
				mutableBlockPos.method_33098(class_4076.method_18688(chunk.method_31604(i)));
				belowPos.method_33098(mutableBlockPos.method_10264() - 1);
				continue;
			}

			// Walks local Y from 15 down to 0; the first true from method_51539 returns the Y just
			// above the current block.
			for (int j = 15; j >= 0; j--) {
				class_2680 currentState = levelChunkSection.method_12254(localX, j, localZ);
				if (method_51539(topState, currentState)) {
					return mutableBlockPos.method_10264();
				}

				topState = currentState;
				mutableBlockPos.method_10101(belowPos);
				belowPos.method_10098(class_2350.field_11033);
			}
		}

		// With no match anywhere in the band, field_44712 is returned.
		return this.field_44712;
	}
}
