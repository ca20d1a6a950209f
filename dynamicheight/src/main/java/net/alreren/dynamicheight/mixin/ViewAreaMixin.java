/*
 * Makes the section grid's vertical axis cover a sliding window of section Y values around the
 * viewer instead of the whole level height. baseSectionY says which world section Y sits in grid
 * row 0, and windowMin/MaxSectionY bound the Y values that lookups accept. Only syncWindowToCamera
 * moves these fields after construction. Once isRangeReady holds, each hooked lookup checks
 * horizontal distance, then the active window, then the grid row. It tries at most one camera
 * resync per game tick before it answers null or false or drops the call. X and Z wrap modulo the
 * grid width and depth, so array slots are reused as the camera moves.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4076;
import net.minecraft.class_746;
import net.minecraft.class_761;
import net.minecraft.class_769;
import net.minecraft.class_846;
import net.alreren.dynamicheight.debug.MixinDebug;
import net.alreren.dynamicheight.vertical.VerticalStreaming;
import net.alreren.dynamicheight.vertical.ext.ViewAreaWindowExt;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_769.class)
public abstract class ViewAreaMixin implements ViewAreaWindowExt {
    @Shadow @Final protected class_761 field_4146;
    @Shadow @Final protected class_1937 field_4151;
    /**
     * Horizontal radius in sections around field_53952, used as a square's half-width by
     * isWithinHorizontalView and by the slot layout in syncWindowToCamera.
     */
    @Shadow private int field_45629;
    /**
     * Camera section the grid is laid out around; it is null until the first sync, and while null
     * every horizontal check passes.
     */
    @Shadow private class_4076 field_53952;

    /**
     * Grid dimensions as the code uses them: field_4148 columns along X, field_4149 rows along Y,
     * field_4147 along Z, all flattened into field_4150 by getSectionIndex.
     */
    @Shadow protected int field_4148;
    @Shadow protected int field_4149;
    @Shadow protected int field_4147;
    @Shadow public class_846.class_851[] field_4150;

    @Unique
    private int dynamicheight$baseSectionY;
    @Unique
    private int dynamicheight$windowMinSectionY;
    @Unique
    private int dynamicheight$windowMaxSectionY;
    @Unique
    private long dynamicheight$lastEmergencySyncTick = Long.MIN_VALUE;
    @Unique
    private long dynamicheight$lastRangeNotReadyLogTick = Long.MIN_VALUE;
    @Unique
    private int dynamicheight$centerSectionY = Integer.MIN_VALUE;

    @Unique
    private int dynamicheight$getSectionIndex(final int x, final int y, final int z) {
        return (z * this.field_4149 + y) * this.field_4148 + x;
    }

    @Unique
    private boolean dynamicheight$isRangeReady() {
        final int minLevelY = this.field_4151.method_32891();
        final int maxLevelY = this.field_4151.method_31597();
        final int levelYSpan = maxLevelY - minLevelY + 1;

        if (levelYSpan >= this.field_4149) {
            return true;
        }

        long gameTick = Long.MIN_VALUE;
        if (this.field_4151 != null) {
            gameTick = this.field_4151.method_75260();
        }

        // Log at most once per tick while the level range is too small for the grid
        if (gameTick != this.dynamicheight$lastRangeNotReadyLogTick) {
            this.dynamicheight$lastRangeNotReadyLogTick = gameTick;
            MixinDebug.log(
                "viewarea",
                "rangeNotReady",
                "span=%d required=%d level=[%d,%d]",
                levelYSpan,
                this.field_4149,
                minLevelY,
                maxLevelY
            );
        }

        return false;
    }

    @Unique
    private boolean dynamicheight$isWithinHorizontalView(final int x, final int z) {
        if (this.field_53952 == null) {
            return true;
        }

        final int minX = this.field_53952.method_18674() - this.field_45629;
        final int maxX = this.field_53952.method_18674() + this.field_45629;
        if (x < minX || x > maxX) {
            return false;
        }

        final int minZ = this.field_53952.method_18687() - this.field_45629;
        final int maxZ = this.field_53952.method_18687() + this.field_45629;
        return z >= minZ && z <= maxZ;
    }

    @Unique
    private int dynamicheight$clampSectionY(final int sectionY) {
        return class_3532.method_15340(sectionY, this.field_4151.method_32891(), this.field_4151.method_31597());
    }

    @Unique
    private boolean dynamicheight$isWithinActiveWindow(final int sectionY) {
        return sectionY >= this.dynamicheight$windowMinSectionY
            && sectionY <= this.dynamicheight$windowMaxSectionY;
    }

    @Unique
    private boolean dynamicheight$syncWindowToCurrentCamera() {
        final class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1773 == null || minecraft.field_1773.method_19418() == null) {
            return false;
        }

        final class_243 cameraPosition = minecraft.field_1773.method_19418().method_71156();
        if (cameraPosition == null) {
            return false;
        }

        this.dynamicheight$syncWindowToCamera(
            class_4076.method_18676(
                class_4076.method_42615(cameraPosition.field_1352),
                this.dynamicheight$clampSectionY(class_4076.method_42615(cameraPosition.field_1351)),
                class_4076.method_42615(cameraPosition.field_1350)));
        return true;
    }

    @Unique
    private boolean dynamicheight$tryEmergencySync() {
        long gameTick = Long.MIN_VALUE;
        if (this.field_4151 != null) {
            gameTick = this.field_4151.method_75260();
        }

        // At most one emergency resync per tick
        if (gameTick == this.dynamicheight$lastEmergencySyncTick) {
            return false;
        }

        this.dynamicheight$lastEmergencySyncTick = gameTick;
        return this.dynamicheight$syncWindowToCurrentCamera();
    }

    @Unique
    private void dynamicheight$syncWindowToCamera(final class_4076 cameraCenter) {
        if (!this.dynamicheight$isRangeReady()) {
            return;
        }

        final class_4076 repositionedCenter = class_4076.method_18676(
                cameraCenter.method_18674(),
                this.dynamicheight$clampSectionY(cameraCenter.method_18683()),
                cameraCenter.method_18687());
        final class_4076 oldCamera = this.field_53952;
        final int oldBase = this.dynamicheight$baseSectionY;

        // The camera section's Y passes through method_32205 with offset 8 to give the block Y
        // used only when neither the player nor the view entity is in this level.
        final int centerSectionY =
                this.dynamicheight$resolveCenterSectionY(class_4076.method_32205(repositionedCenter.method_18683(), 8));
        final int levelMin = this.field_4151.method_32891();
        final int levelMax = this.field_4151.method_31597();
        final int minSectionY = Math.max(centerSectionY - VerticalStreaming.SECTION_RADIUS, levelMin);
        final int maxSectionY = Math.min(centerSectionY + VerticalStreaming.SECTION_RADIUS, levelMax);
        // An inverted window is logged and skipped before any field is written, so the previous
        // layout stays in place.
        if (maxSectionY < minSectionY) {
            MixinDebug.log(
                "viewarea",
                "syncWindowSkipInvalidBounds",
                "camera=(%d,%d,%d) centerY=%d min=%d max=%d start=%d end=%d",
                cameraCenter.method_18674(),
                cameraCenter.method_18683(),
                cameraCenter.method_18687(),
                centerSectionY,
                levelMin,
                levelMax,
                minSectionY,
                maxSectionY
            );
            return;
        }

        // Base starts at the window bottom but is pulled down so the grid's top row reaches the
        // window top. Example: with 17 rows, level -4..19, radius 8 and center 16, the window is
        // 8..19 and the base becomes clamp(8, -4, 19+1-17=3) = 3. With center 10 the window is
        // 2..18 and the base stays at 2.
        this.dynamicheight$baseSectionY = class_3532.method_15340(minSectionY, levelMin, Math.max(levelMin, maxSectionY + 1 - this.field_4149));
        this.dynamicheight$windowMinSectionY = minSectionY;
        this.dynamicheight$windowMaxSectionY = maxSectionY;
        this.dynamicheight$centerSectionY = centerSectionY;

        // The window and center fields are already updated at this point, so a call that changes
        // neither base nor camera still records the new window.
        final boolean baseChanged = oldBase != this.dynamicheight$baseSectionY;
        final boolean cameraChanged = oldCamera == null || !oldCamera.equals(repositionedCenter);
        if (!baseChanged && !cameraChanged) {
            return;
        }

        MixinDebug.log("viewarea",
            "syncWindow",
            "camera=(%d,%d,%d) centerY=%d base=%d->%d window=[%d,%d] gridY=%d",
            repositionedCenter.method_18674(),
            repositionedCenter.method_18683(),
            repositionedCenter.method_18687(),
            centerSectionY,
            oldBase,
            this.dynamicheight$baseSectionY,
            minSectionY,
            maxSectionY,
            this.field_4149
        );

        // Low corner of the horizontal square the grid covers around the new camera.
        final int startX = repositionedCenter.method_18674() - this.field_45629;
        final int startZ = repositionedCenter.method_18687() - this.field_45629;

        for (int gridX = 0; gridX < this.field_4148; ++gridX) {
            // Picks the one X in [startX, startX+width) whose floorMod by the width equals gridX,
            // matching the wrap used by the lookups. With width 17 and startX -3, gridX 15 maps to
            // -3 + floorMod(18,17) = -2.
            final int sectionX = startX + Math.floorMod(gridX - startX, this.field_4148);
            for (int gridZ = 0; gridZ < this.field_4147; ++gridZ) {
                final int sectionZ = startZ + Math.floorMod(gridZ - startZ, this.field_4147);
                for (int gridY = 0; gridY < this.field_4149; ++gridY) {
                    final int sectionIndex = this.dynamicheight$getSectionIndex(gridX, gridY, gridZ);
                    final class_846.class_851 section = this.field_4150[sectionIndex];
                    if (section == null) {
                        continue;
                    }

                    final long sectionNode = class_4076.method_18685(sectionX, this.dynamicheight$baseSectionY + gridY, sectionZ);
                    // A slot already at the right node keeps its built state; only slots whose
                    // position moved have their tasks cancelled, are given the new node and are
                    // reset.
                    if (section.method_62975() != sectionNode) {
                        final RenderSectionAccessor accessor = (RenderSectionAccessor) section;
                        accessor.dynamicheight$invokeCancelTasks();
                        section.method_62973(sectionNode);
                        accessor.dynamicheight$invokeReset();
                    }
                }
            }
        }

        // Stored only after the loop; the old value was captured earlier for the cameraChanged
        // comparison.
        this.field_53952 = repositionedCenter;

        // A base shift passes this grid to method_52826 on the renderer's method_62221 object,
        // while a purely horizontal move calls method_52817 instead.
        if (baseChanged) {
            this.field_4146.method_62221().method_52826((class_769) (Object) this);
        } else if (cameraChanged) {
            this.field_4146.method_62221().method_52817();
        }

        if (baseChanged) {
            // A vertical shift invalidates every section's content, so rebuild them all
            for (final class_846.class_851 section : this.field_4150) {
                if (section != null) {
                    final RenderSectionAccessor accessor = (RenderSectionAccessor) section;
                    accessor.dynamicheight$invokeCancelTasks();
                    accessor.dynamicheight$invokeReset();
                    section.method_3654(true);
                }
            }
            MixinDebug.log(
                "viewarea",
                "baseShiftRebuild",
                "camera=(%d,%d,%d) base=%d->%d",
                repositionedCenter.method_18674(),
                repositionedCenter.method_18683(),
                repositionedCenter.method_18687(),
                oldBase,
                this.dynamicheight$baseSectionY
            );
        }
    }

    @Unique
    private int dynamicheight$resolveCenterSectionY(final double fallbackBlockY) {
        final class_310 minecraft = class_310.method_1551();
        final int levelMin = this.field_4151.method_32891();
        final int levelMax = this.field_4151.method_31597();

        final class_746 localPlayer = minecraft != null ? minecraft.field_1724 : null;
        if (localPlayer != null && localPlayer.method_73183() == this.field_4151) {
            return VerticalStreaming.stabilizedCenterSectionYClamped(
                class_4076.method_18675(localPlayer.method_31478()),
                this.dynamicheight$centerSectionY,
                levelMin,
                levelMax);
        }

        final class_1297 renderViewEntity = minecraft != null ? minecraft.method_1560() : null;
        if (renderViewEntity != null && renderViewEntity.method_73183() == this.field_4151) {
            return VerticalStreaming.stabilizedCenterSectionYClamped(
                VerticalStreaming.sectionYFromBlockY(renderViewEntity.method_23318()),
                this.dynamicheight$centerSectionY,
                levelMin,
                levelMax);
        }

        return VerticalStreaming.stabilizedCenterSectionYClamped(
            VerticalStreaming.sectionYFromBlockY(fallbackBlockY),
            this.dynamicheight$centerSectionY,
            levelMin,
            levelMax);
    }

    @Inject(method = "<init>(Lnet/minecraft/class_846;Lnet/minecraft/class_1937;ILnet/minecraft/class_761;)V", at = @At("TAIL"))
    private void dynamicheight$initBaseSectionY(final class_846 dispatcher, final class_1937 level, final int viewDistance, final class_761 levelRenderer, final CallbackInfo ci) {
        this.dynamicheight$baseSectionY = level.method_32891();
        this.dynamicheight$windowMinSectionY = level.method_32891();
        this.dynamicheight$windowMaxSectionY = Math.min(level.method_31597(), this.dynamicheight$baseSectionY + this.field_4149 - 1);
    }

    // The vertical grid only spans the streaming window, not the whole level height
    @Redirect(method = "method_3325(I)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1937;method_32890()I"))
    private int dynamicheight$windowedSectionsCountSetViewDistance(final class_1937 instance) {
        return VerticalStreaming.WINDOW_SECTION_COUNT;
    }

    @Inject(method = "method_16040(IIIZ)V", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$setDirtyWindowed(final int x, final int y, final int z, final boolean includeNeighbours, final CallbackInfo ci) {
        if (!this.dynamicheight$isRangeReady()) {
            return;
        }

        if (!this.dynamicheight$isWithinHorizontalView(x, z)) {
            this.dynamicheight$tryEmergencySync();
            if (!this.dynamicheight$isWithinHorizontalView(x, z)) {
                ci.cancel();
                return;
            }
        }

        if (!this.dynamicheight$isWithinActiveWindow(y)) {
            this.dynamicheight$tryEmergencySync();
            if (!this.dynamicheight$isWithinActiveWindow(y)) {
                ci.cancel();
                return;
            }
        }

        // Recomputed after a resync because the base may have moved. The window can hold more rows
        // than the grid, so passing the window check does not guarantee a valid row.
        int relativeSectionY = y - this.dynamicheight$baseSectionY;

        if (relativeSectionY < 0 || relativeSectionY >= this.field_4149) {
            this.dynamicheight$tryEmergencySync();
            relativeSectionY = y - this.dynamicheight$baseSectionY;
            if (relativeSectionY < 0 || relativeSectionY >= this.field_4149) {
                MixinDebug.log(
                    "viewarea",
                    "setDirtyDrop",
                    "drop dirty at (%d,%d,%d) baseY=%d gridY=%d",
                    x,
                    y,
                    z,
                    this.dynamicheight$baseSectionY,
                    this.field_4149
                );
                ci.cancel();
                return;
            }
        }

        // floorMod keeps negative coordinates in range: x = -1 with 17 columns gives slot 16, the
        // same slot the sync loop assigned to x = -1.
        final int wrappedX = Math.floorMod(x, this.field_4148);
        final int wrappedZ = Math.floorMod(z, this.field_4147);
        final int sectionIndex = this.dynamicheight$getSectionIndex(wrappedX, relativeSectionY, wrappedZ);
        final class_846.class_851 section = this.field_4150[sectionIndex];

        if (section != null) {
            section.method_3654(includeNeighbours);
        }

        ci.cancel();
    }

    @Inject(method = "method_3330(Lnet/minecraft/class_4076;)V", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$repositionCameraWithVerticalWindow(final class_4076 camera, final CallbackInfo ci) {
        if (!this.dynamicheight$isRangeReady()) {
            return;
        }

        this.dynamicheight$syncWindowToCamera(camera);
        ci.cancel();
    }

    @Inject(method = "method_3323(Lnet/minecraft/class_2338;)Lnet/minecraft/class_846$class_851;", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$getRenderSectionAtWindowed(final class_2338 pos, final CallbackInfoReturnable<@Nullable class_846.class_851> cir) {
        if (!this.dynamicheight$isRangeReady()) {
            return;
        }

        final int sectionX = class_3532.method_48116(pos.method_10263(), 16);
        final int sectionZ = class_3532.method_48116(pos.method_10260(), 16);

        int sectionY = class_4076.method_18675(pos.method_10264());
        if (!this.dynamicheight$isWithinActiveWindow(sectionY)) {
            this.dynamicheight$tryEmergencySync();
            if (!this.dynamicheight$isWithinActiveWindow(sectionY)) {
                cir.setReturnValue(null);
                return;
            }
        }

        int relativeSectionY = sectionY - this.dynamicheight$baseSectionY;
        if (relativeSectionY < 0 || relativeSectionY >= this.field_4149) {
            this.dynamicheight$tryEmergencySync();
            relativeSectionY = sectionY - this.dynamicheight$baseSectionY;
            if (relativeSectionY < 0 || relativeSectionY >= this.field_4149) {
                MixinDebug.log(
                    "viewarea",
                    "getRenderSectionAtNull",
                    "null section for block=(%d,%d,%d) sectionY=%d baseY=%d gridY=%d",
                    pos.method_10263(),
                    pos.method_10264(),
                    pos.method_10260(),
                    sectionY,
                    this.dynamicheight$baseSectionY,
                    this.field_4149
                );
                cir.setReturnValue(null);
                return;
            }
        }

        final int gridSectionX = class_3532.method_15387(sectionX, this.field_4148);
        final int gridSectionZ = class_3532.method_15387(sectionZ, this.field_4147);
        final int sectionIndex = this.dynamicheight$getSectionIndex(gridSectionX, relativeSectionY, gridSectionZ);
        cir.setReturnValue(this.field_4150[sectionIndex]);
    }

    @Inject(method = "method_62964(III)Lnet/minecraft/class_846$class_851;", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$getRenderSectionWindowed(final int x, final int y, final int z, final CallbackInfoReturnable<@Nullable class_846.class_851> cir) {
        if (!this.dynamicheight$isRangeReady()) {
            return;
        }

        if (!this.dynamicheight$isWithinHorizontalView(x, z)) {
            this.dynamicheight$tryEmergencySync();
            if (!this.dynamicheight$isWithinHorizontalView(x, z)) {
                cir.setReturnValue(null);
                return;
            }
        }

        if (!this.dynamicheight$isWithinActiveWindow(y)) {
            this.dynamicheight$tryEmergencySync();
            if (!this.dynamicheight$isWithinActiveWindow(y)) {
                cir.setReturnValue(null);
                return;
            }
        }

        int relativeSectionY = y - this.dynamicheight$baseSectionY;

        if (relativeSectionY < 0 || relativeSectionY >= this.field_4149) {
            this.dynamicheight$tryEmergencySync();
            relativeSectionY = y - this.dynamicheight$baseSectionY;
            if (relativeSectionY < 0 || relativeSectionY >= this.field_4149) {
                cir.setReturnValue(null);
                return;
            }
        }
        final int gridSectionX = class_3532.method_15387(x, this.field_4148);
        final int gridSectionZ = class_3532.method_15387(z, this.field_4147);
        final int sectionIndex = this.dynamicheight$getSectionIndex(gridSectionX, relativeSectionY, gridSectionZ);
        cir.setReturnValue(this.field_4150[sectionIndex]);
    }

    @Inject(method = "method_62965(III)Z", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$containsSectionWindowed(final int x, final int y, final int z, final CallbackInfoReturnable<Boolean> cir) {
        if (!this.dynamicheight$isRangeReady()) {
            return;
        }

        if (!this.dynamicheight$isWithinHorizontalView(x, z)) {
            this.dynamicheight$tryEmergencySync();
            if (!this.dynamicheight$isWithinHorizontalView(x, z)) {
                MixinDebug.log("viewarea", "containsFalseHorizontal", "section=(%d,%d,%d) camera=%s viewDistance=%d", x, y, z, String.valueOf(this.field_53952), this.field_45629);
                cir.setReturnValue(false);
                return;
            }
        }

        if (!this.dynamicheight$isWithinActiveWindow(y)) {
            this.dynamicheight$tryEmergencySync();
            if (!this.dynamicheight$isWithinActiveWindow(y)) {
                MixinDebug.log("viewarea", "containsFalseActiveWindow", "section=(%d,%d,%d) window=[%d,%d] baseY=%d", x, y, z, this.dynamicheight$windowMinSectionY, this.dynamicheight$windowMaxSectionY, this.dynamicheight$baseSectionY);
                cir.setReturnValue(false);
                return;
            }
        }

        int relativeSectionY = y - this.dynamicheight$baseSectionY;

        if (relativeSectionY < 0 || relativeSectionY >= this.field_4149) {
            this.dynamicheight$tryEmergencySync();
            relativeSectionY = y - this.dynamicheight$baseSectionY;
            if (relativeSectionY < 0 || relativeSectionY >= this.field_4149) {
                MixinDebug.log("viewarea", "containsFalseVertical", "section=(%d,%d,%d) baseY=%d gridY=%d", x, y, z, this.dynamicheight$baseSectionY, this.field_4149);
                cir.setReturnValue(false);
                return;
            }
        }

        cir.setReturnValue(true);
    }

    /**
     * When the HEAD hook above falls through because the range isn't ready, the original body
     * still runs. This makes its read of method_32891 return baseSectionY, so its row arithmetic
     * counts from grid row 0.
     */
    @Redirect(method = "method_62964(III)Lnet/minecraft/class_846$class_851;", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1937;method_32891()I"))
    private int dynamicheight$windowBaseForRenderSection(final class_1937 instance) {
        return this.dynamicheight$baseSectionY;
    }

    @Override
    public int dynamicheight$getWindowMinSectionY() {
        return this.dynamicheight$windowMinSectionY;
    }

    @Override
    public int dynamicheight$getWindowMaxSectionY() {
        return this.dynamicheight$windowMaxSectionY;
    }
}
