/*
 * Makes class_2791.method_31607 and method_31605 return WorldHeightData.currentMinY() and
 * currentHeight() when called on a class_2818 whose level reports true from method_8608. Every
 * other chunk falls through to the original methods.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_1937;
import net.minecraft.class_2791;
import net.minecraft.class_2818;
import net.alreren.dynamicheight.worldheight.WorldHeightData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Override chunk height reporting on client to current dynamic world height values.
 */
@Mixin(class_2791.class)
public abstract class ClientChunkAccessHeightMixin {

	/**
	 * Cancelling with a return value skips the original method entirely.
	 */
	@Inject(method = "method_31607()I", at = @At("HEAD"), cancellable = true)
	private void dynamicheight$overrideMinBuildHeight(CallbackInfoReturnable<Integer> callbackInfo) {
		class_1937 level = dynamicheight$getClientLevel();
		if (level == null || !level.method_8608()) {
			return;
		}

		callbackInfo.setReturnValue(WorldHeightData.currentMinY());
	}

	@Inject(method = "method_31605()I", at = @At("HEAD"), cancellable = true)
	private void dynamicheight$overrideHeight(CallbackInfoReturnable<Integer> callbackInfo) {
		class_1937 level = dynamicheight$getClientLevel();
		if (level == null || !level.method_8608()) {
			return;
		}

		callbackInfo.setReturnValue(WorldHeightData.currentHeight());
	}

	/**
	 * Only class_2818 instances yield a level here; any other implementation gets null and keeps
	 * its original behavior.
	 */
	private class_1937 dynamicheight$getClientLevel() {
		if ((Object)this instanceof class_2818 levelChunk) {
			return levelChunk.method_12200();
		}
		return null;
	}
}
