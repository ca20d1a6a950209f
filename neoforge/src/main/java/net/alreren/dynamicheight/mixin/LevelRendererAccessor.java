/*
 * Mixin accessor interface that exposes LevelRenderer's private viewArea field through a generated
 * getter method.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelRenderer.class)
public interface LevelRendererAccessor {
    @Accessor("viewArea")
    ViewArea dynamicheight$getViewArea();
}
