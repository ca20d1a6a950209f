/*
 * Exposes class_761's private field_4112 (a class_769) through a generated getter, so other code
 * can read it without reflection.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_761;
import net.minecraft.class_769;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_761.class)
public interface LevelRendererAccessor {

    @Accessor("field_4112")
    class_769 dynamicheight$getViewArea();
}
