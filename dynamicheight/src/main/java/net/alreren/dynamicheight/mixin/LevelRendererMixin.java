/*
 * Cancels and replaces three section-dirty entry points of class_761 when
 * VerticalStreaming.WINDOWED_PACKETS is on and field_4112 implements ViewAreaWindowExt. In that
 * case only section Y values inside that view area's inclusive window are marked. The
 * single-section hook forwards an in-window call straight to field_4112.method_16040 and drops any
 * other call. The neighbour and range hooks clip the Y span to the window and call method_8571
 * once per remaining section. With the flag off or the extension absent, each hook returns without
 * cancelling, so the original method runs.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_761;
import net.minecraft.class_769;
import net.alreren.dynamicheight.vertical.VerticalStreaming;
import net.alreren.dynamicheight.vertical.ext.ViewAreaWindowExt;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public abstract class LevelRendererMixin {

    /**
     * Nullable. A null value makes every hook fall through to the original code, because
     * getWindowExt then yields null.
     */
    @Shadow
    @Nullable
    private class_769 field_4112;

    @Shadow
    public abstract void method_8571(int x, int y, int z);
    
    @Inject(method = "method_3295(IIIZ)V", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$clampSectionDirty(int sectionX, int sectionY, int sectionZ, boolean reRenderOnMainThread, CallbackInfo ci) {
        if (!VerticalStreaming.WINDOWED_PACKETS) {
            return;
        }
        
        if (this.field_4112 == null) {
            return;
        }

        ViewAreaWindowExt windowed = dynamicheight$getWindowExt();
        if (windowed == null) {
            return;
        }

        // The bounds are inclusive here, unlike the half-open server-side window. With a window of
        // 0..15, sectionY -1 and 16 are dropped but 15 is accepted.
        if (sectionY < windowed.dynamicheight$getWindowMinSectionY() || sectionY > windowed.dynamicheight$getWindowMaxSectionY()) {
            ci.cancel();
            return;
        }

        // Forwarding directly and then cancelling stands in for the original body for in-window
        // sections.
        this.field_4112.method_16040(sectionX, sectionY, sectionZ, reRenderOnMainThread);
        
        ci.cancel();
    }
    
    @Unique
    @Nullable
    private ViewAreaWindowExt dynamicheight$getWindowExt() {
        return (this.field_4112 instanceof ViewAreaWindowExt windowExt) ? windowExt : null;
    }
    
    @Inject(method = "method_18145(III)V", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$clampSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ, CallbackInfo ci) {
        if (!VerticalStreaming.WINDOWED_PACKETS) {
            return;
        }
        
        ViewAreaWindowExt windowed = dynamicheight$getWindowExt();
        if (windowed == null) {
            return;
        }

        // Clips the three-high neighbour span to the window. For example, sectionY 0 with a window
        // of 0..15 gives y0 0 and y1 1, so the layer below is skipped.
        int y0 = Math.max(windowed.dynamicheight$getWindowMinSectionY(), sectionY - 1);
        int y1 = Math.min(windowed.dynamicheight$getWindowMaxSectionY(), sectionY + 1);

        // This happens when the section lies two or more outside the window. For example, sectionY
        // 20 with a maximum of 15 gives y0 19 > y1 15, so nothing is marked.
        if (y0 > y1) {
            ci.cancel();
            return;
        }

        // Marks up to 27 sections one at a time. X and Z are always three wide; only Y is clipped.
        for (int z = sectionZ - 1; z <= sectionZ + 1; z++) {
            for (int x = sectionX - 1; x <= sectionX + 1; x++) {
                for (int y = y0; y <= y1; y++) {
                    this.method_8571(x, y, z);
                }
            }
        }

        ci.cancel();
    }
    
    @Inject(method = "method_62219(IIIIII)V", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$clampSectionRangeDirty(
            int sectionXStart,
            int sectionYStart,
            int sectionZStart,
            int sectionXEnd,
            int sectionYEnd,
            int sectionZEnd,
            CallbackInfo ci
    ) {
        if (!VerticalStreaming.WINDOWED_PACKETS) {
            return;
        }
        
        ViewAreaWindowExt windowed = dynamicheight$getWindowExt();
        if (windowed == null) {
            return;
        }

        int minWindowY = windowed.dynamicheight$getWindowMinSectionY();
        int maxWindowY = windowed.dynamicheight$getWindowMaxSectionY();

        // Only Y is clamped. The X and Z ranges are used as given, inclusive at both ends.
        int startY = Math.max(sectionYStart, minWindowY);
        int endY = Math.min(sectionYEnd, maxWindowY);

        // An empty intersection, such as a range wholly above the window, marks nothing but still
        // cancels the original.
        if (startY > endY) {
            ci.cancel();
            return;
        }

        for (int z = sectionZStart; z <= sectionZEnd; z++) {
            for (int x = sectionXStart; x <= sectionXEnd; x++) {
                for (int y = startY; y <= endY; y++) {
                    this.method_8571(x, y, z);
                }
            }
        }

        ci.cancel();
    }
}
