/*
 * Turns the client render grid's Y axis into a sliding window of fixed height in place of the
 * world's full height. dynamicheight$baseSectionY records which world section sits in grid row 0;
 * repositionCamera recomputes it from the player or camera and moves every render section's
 * origin, with X and Z slots wrapped by modulo and Y slots offset linearly from the base. setDirty
 * and getRenderSectionAt translate world section coordinates through that same base and modulo
 * rule, so all three must agree on the slot layout. When a lookup falls outside the window, one
 * resync per game tick is forced before giving up.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.alreren.dynamicheight.vertical.VerticalStreaming;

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

@Mixin(ViewArea.class)
public abstract class ViewAreaMixin {

    @Shadow
    @Final
    protected Level level;

    @Shadow
    protected int sectionGridSizeY;

    @Shadow
    protected int sectionGridSizeX;

    @Shadow
    protected int sectionGridSizeZ;

    @Shadow
    public SectionRenderDispatcher.RenderSection[] sections;

    /**
     * World section Y held in grid row 0; grid row r shows world section base + r.
     */
    @Unique
    private int dynamicheight$baseSectionY;

    /**
     * Game tick of the last forced resync. Its starting value equals the tick used when level is
     * null, so no forced resync runs without a level.
     */
    @Unique
    private long dynamicheight$lastEmergencySyncTick = Long.MIN_VALUE;

    @Unique
    private int dynamicheight$getSectionIndex(int sectionX, int sectionY, int sectionZ) {
        // Z-major layout with X varying fastest. With X size 4 and Y size 8, slot (1,2,3) is
        // (3*8+2)*4+1 = 105.
        return ((sectionZ * this.sectionGridSizeY + sectionY) * this.sectionGridSizeX) + sectionX;
    }

    /**
     * Returns false, leaving the window unchanged, when no main camera or camera position is
     * available.
     */
    @Unique
    private boolean dynamicheight$syncWindowToCurrentCamera() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.gameRenderer == null || minecraft.gameRenderer.getMainCamera() == null) {
            return false;
        }
        Vec3 cameraPosition = minecraft.gameRenderer.getMainCamera().getPosition();
        if (cameraPosition == null) {
            return false;
        }
        dynamicheight$syncWindowToCamera(cameraPosition.x, cameraPosition.y, cameraPosition.z);
        return true;
    }

    @Unique
    private boolean dynamicheight$tryEmergencySync() {
        long currentGameTick = this.level != null ? this.level.getGameTime() : Long.MIN_VALUE;
        // Caps forced resyncs at one per game tick, so repeated out-of-window requests in the same
        // tick do not each re-origin the whole grid.
        if (currentGameTick == this.dynamicheight$lastEmergencySyncTick) {
            return false;
        }
        this.dynamicheight$lastEmergencySyncTick = currentGameTick;
        return dynamicheight$syncWindowToCurrentCamera();
    }

    @Unique
    private void dynamicheight$syncWindowToCamera(double cameraX, double cameraY, double cameraZ) {
        int blockX = Mth.ceil(cameraX);
        int blockZ = Mth.ceil(cameraZ);

        // Picks the vertical centre from the player, then the camera entity, then the raw camera
        // Y.
        int centerSectionY = dynamicheight$resolveCenterSectionY(cameraY);
        int minChunkSectionY = this.level.getMinSection();
        int maxChunkSectionY = this.level.getMaxSection() - 1;

        // Center the render window vertically on the player.
        int desiredBaseY = centerSectionY - VerticalStreaming.SECTION_RADIUS;
        desiredBaseY = Math.max(desiredBaseY, minChunkSectionY);
        int maxWindowTop = Math.min(centerSectionY + VerticalStreaming.SECTION_RADIUS, maxChunkSectionY);
        // Clamps the base so the window neither starts below the world's lowest section nor
        // extends past its top. Example: min -4, top 19, grid height 8, centre 18, radius 4 gives
        // desired 14, window top 19, both caps 19+1-8 = 12, so base 12 covers sections 12..19.
        int maxBaseYByCenter = maxWindowTop + 1 - this.sectionGridSizeY;
        int maxClampYByWorld = Math.max(minChunkSectionY, maxChunkSectionY + 1 - this.sectionGridSizeY);

        desiredBaseY = Math.max(desiredBaseY, minChunkSectionY);
        desiredBaseY = Math.min(desiredBaseY, maxBaseYByCenter);
        desiredBaseY = Math.min(desiredBaseY, maxClampYByWorld);
        desiredBaseY = Math.max(desiredBaseY, minChunkSectionY);
        this.dynamicheight$baseSectionY = desiredBaseY;

        for (int sectionX = 0; sectionX < this.sectionGridSizeX; ++sectionX) {
            int spanX = this.sectionGridSizeX * 16;
            int chunkStartX = blockX - 8 - spanX / 2;
            // Chooses the block X inside [chunkStartX, chunkStartX + spanX) that is congruent to
            // sectionX*16, so slot sectionX always holds chunks with chunkX mod gridX == sectionX.
            // Example: grid 4, blockX 100 gives start 60; slot 1 gets 60 + floorMod(16-60, 64) =
            // 80, chunk 5, and 5 mod 4 = 1.
            int laneBlockX = chunkStartX + Math.floorMod(sectionX * 16 - chunkStartX, spanX);

            for (int sectionZ = 0; sectionZ < this.sectionGridSizeZ; ++sectionZ) {
                int spanZ = this.sectionGridSizeZ * 16;
                int chunkStartZ = blockZ - 8 - spanZ / 2;
                int laneBlockZ = chunkStartZ + Math.floorMod(sectionZ * 16 - chunkStartZ, spanZ);

                for (int sectionY = 0; sectionY < this.sectionGridSizeY; ++sectionY) {
                    int slotIndex = this.dynamicheight$getSectionIndex(sectionX, sectionY, sectionZ);
                    SectionRenderDispatcher.RenderSection renderSection = this.sections[slotIndex];
                    if (renderSection == null) {
                        continue;
                    }

                    // Y is not wrapped like X and Z: row sectionY maps directly to base +
                    // sectionY.
                    int chunkSectionY = this.dynamicheight$baseSectionY + sectionY;
                    int laneBlockY = SectionPos.sectionToBlockCoord(chunkSectionY);
                    BlockPos origin = renderSection.getOrigin();
                    // Only moves sections whose origin actually changes, leaving the others
                    // untouched.
                    if (origin.getX() != laneBlockX || origin.getY() != laneBlockY || origin.getZ() != laneBlockZ) {
                        renderSection.setOrigin(laneBlockX, laneBlockY, laneBlockZ);
                    }
                }
            }
        }
    }

    @Unique
    private int dynamicheight$resolveCenterSectionY(double cameraY) {
        Minecraft minecraft = Minecraft.getInstance();
        // The player's position is used only when the player is in this same level, and the camera
        // entity likewise, so a camera in another level never steers this grid.
        if (minecraft != null && minecraft.player != null && minecraft.player.level() == this.level) {
            return VerticalStreaming.snappedCenterSectionY(SectionPos.blockToSectionCoord(minecraft.player.getBlockY()));
        }

        if (minecraft != null && minecraft.getCameraEntity() != null && minecraft.getCameraEntity().level() == this.level) {
            return VerticalStreaming.snappedCenterSectionY(
                    VerticalStreaming.sectionYFromBlockY(minecraft.getCameraEntity().getY())
            );
        }

        return VerticalStreaming.snappedCenterSectionY(VerticalStreaming.sectionYFromBlockY(cameraY));
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void dynamicheight$initBaseSectionY(SectionRenderDispatcher dispatcher, Level level, int viewDistance, LevelRenderer levelRenderer, CallbackInfo ci) {
        // Until the first reposition, the window starts at the world's lowest section.
        this.dynamicheight$baseSectionY = level.getMinSection();
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getSectionsCount()I"))
    private int dynamicheight$windowedSectionsCountInit(Level level) {
        // The section count that both the constructor and setViewDistance read becomes the fixed
        // window size instead of the world's section count.
        return VerticalStreaming.WINDOW_SECTION_COUNT;
    }

    @Redirect(method = "setViewDistance", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getSectionsCount()I"))
    private int dynamicheight$windowedSectionsCountSetViewDistance(Level level) {
        return VerticalStreaming.WINDOW_SECTION_COUNT;
    }

    /**
     * The original method receives only X and Z, so Y is read from the main camera and falls back
     * to 0.0 when none is available; the original layout is then cancelled.
     */
    @Inject(method = "repositionCamera", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$repositionCameraWithVerticalWindow(double cameraX, double cameraZ, CallbackInfo ci) {
        double cameraYBlocks = 0.0d;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.gameRenderer != null && minecraft.gameRenderer.getMainCamera() != null && minecraft.gameRenderer.getMainCamera().getPosition() != null) {
            cameraYBlocks = minecraft.gameRenderer.getMainCamera().getPosition().y;
        }

        this.dynamicheight$syncWindowToCamera(cameraX, cameraYBlocks, cameraZ);
        ci.cancel();
    }

    @Inject(method = "setDirty", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$setDirtyWindowed(int sectionX, int sectionY, int sectionZ, boolean dirty, CallbackInfo ci) {
        // Converts the world section Y into a window row; an out-of-window row triggers one resync
        // attempt and is then recomputed against the possibly new base.
        int gridSectionY = sectionY - this.dynamicheight$baseSectionY;
        if (gridSectionY < 0 || gridSectionY >= this.sectionGridSizeY) {
            dynamicheight$tryEmergencySync();
            gridSectionY = sectionY - this.dynamicheight$baseSectionY;
            if (gridSectionY < 0 || gridSectionY >= this.sectionGridSizeY) {
                ci.cancel();
                return;
            }
        }

        // floorMod matches the wrap used when origins are assigned, so negative chunk coordinates
        // map to the same slot.
        int gridSectionX = Math.floorMod(sectionX, this.sectionGridSizeX);
        int gridSectionZ = Math.floorMod(sectionZ, this.sectionGridSizeZ);

        int sectionIndex = this.dynamicheight$getSectionIndex(gridSectionX, gridSectionY, gridSectionZ);
        SectionRenderDispatcher.RenderSection renderSection = this.sections[sectionIndex];
        if (renderSection != null) {
            renderSection.setDirty(dirty);
        }
        // Always cancels the original, which would index the grid by full world height.
        ci.cancel();
    }

    @Inject(method = "getRenderSectionAt", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$getRenderSectionAtWindowed(BlockPos pos, CallbackInfoReturnable<@Nullable SectionRenderDispatcher.RenderSection> cir) {
        // floorDiv rounds toward negative infinity, so block -1 lies in chunk -1 and not chunk 0.
        int chunkX = Mth.floorDiv(pos.getX(), 16);
        int chunkZ = Mth.floorDiv(pos.getZ(), 16);
        int chunkSectionY = SectionPos.blockToSectionCoord(pos.getY());

        int gridSectionY = chunkSectionY - this.dynamicheight$baseSectionY;
        if (gridSectionY < 0 || gridSectionY >= this.sectionGridSizeY) {
            dynamicheight$tryEmergencySync();
            gridSectionY = chunkSectionY - this.dynamicheight$baseSectionY;
            // Still outside after the resync, so no render section covers this height and null is
            // returned.
            if (gridSectionY < 0 || gridSectionY >= this.sectionGridSizeY) {
                cir.setReturnValue(null);
                return;
            }
        }

        // positiveModulo gives the same slot as floorMod in setDirty and the lane assignment in
        // the sync method.
        int gridSectionX = Mth.positiveModulo(chunkX, this.sectionGridSizeX);
        int gridSectionZ = Mth.positiveModulo(chunkZ, this.sectionGridSizeZ);

        cir.setReturnValue(this.sections[this.dynamicheight$getSectionIndex(gridSectionX, gridSectionY, gridSectionZ)]);
    }
}
